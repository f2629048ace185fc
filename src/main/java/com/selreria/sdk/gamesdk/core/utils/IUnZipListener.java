/*
 * Callbacks for ZipFileUtil.unZip, all made on its worker thread.
 */
package com.selreria.sdk.gamesdk.core.utils;

import java.io.File;

public interface IUnZipListener {
    void onStartUnZip(File file);

    void onProgressUnZip(int current, int total);

    void onEndUnZip(File file);

    void onUnZipError(String title, String message);
}
