/*
 * Copies a bundled asset into the app's private files so it can be handled as a normal file.
 */
package com.selreria.sdk.gamesdk.core.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Tools {

    /**
     * Copies the asset of that name into files/download/ under the same name.
     */
    public static boolean copyAssetAndWrite(Context context, String fileName) {
        File dir = new File(context.getFilesDir(), "download");
        // Creates the folder when it is missing; an existing folder is left as it is.
        dir.mkdirs();
        try (InputStream in = context.getAssets().open(fileName);
             FileOutputStream out = new FileOutputStream(new File(dir, fileName))) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Returns true only after every byte is written; try-with-resources closes both
            // streams even when the copy fails.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
