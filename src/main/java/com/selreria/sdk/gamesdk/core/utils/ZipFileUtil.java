/*
 * Unpacks an archive on a background thread and reports to an IUnZipListener as it goes. The
 * listener hears onStartUnZip, then onProgressUnZip after each entry, then onEndUnZip, or
 * onUnZipError if an IOException stops the work. All of these calls come from the new thread, so a
 * listener that touches the UI must move that work to the main thread itself.
 */
package com.selreria.sdk.gamesdk.core.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipFileUtil {

    /**
     * Unpacks every entry of zip under destDir, replacing what is there, on a thread of its own;
     * the listener hears the start, the progress in entries and the end, or the error.
     */
    public static void unZip(final File zip, final String destDir, final IUnZipListener listener) {
        // A new thread is started for every call, and unZip itself returns at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // If the archive cannot be opened, the IOException leads to onUnZipError without
                // onStartUnZip ever being called.
                try (ZipFile zipFile = new ZipFile(zip)) {
                    listener.onStartUnZip(zip);
                    // The total counts every entry, folders included, so three files and one
                    // folder end at progress 4 of 4.
                    int total = zipFile.size();
                    int current = 0;
                    // One buffer is reused for all entries, because each entry is written fully
                    // before the next one starts.
                    byte[] buffer = new byte[8192];
                    Enumeration<? extends ZipEntry> entries = zipFile.entries();
                    while (entries.hasMoreElements()) {
                        ZipEntry entry = entries.nextElement();
                        // An entry name that contains folders becomes a nested path under destDir.
                        File target = new File(destDir, entry.getName());
                        if (entry.isDirectory()) {
                            target.mkdirs();
                        } else {
                            // An archive can list a file before the entry for its folder, so the
                            // parent folders are created here.
                            target.getParentFile().mkdirs();
                            try (InputStream in = zipFile.getInputStream(entry);
                                 FileOutputStream out = new FileOutputStream(target)) {
                                int read;
                                while ((read = in.read(buffer)) != -1) {
                                    out.write(buffer, 0, read);
                                }
                            }
                        }
                        // Counted after the entry has been written, so the current value passed to
                        // the listener counts finished entries.
                        current++;
                        listener.onProgressUnZip(current, total);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    listener.onUnZipError("Unzip error", zip.getName() + ": " + e);
                    // The return stops an error from also being reported as an end.
                    return;
                }
                // Reached after the try block has closed the ZipFile.
                listener.onEndUnZip(zip);
            }
        }).start();
    }

    public static long getZipFileSize(File file) {
        // The archive's size on disk in bytes, which File.length reports as 0 for a missing file.
        return file.length();
    }
}
