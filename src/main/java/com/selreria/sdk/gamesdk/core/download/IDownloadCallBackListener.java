/*
 * Callbacks a download reports through. Start, progress, load errors and completion carry the task
 * id and key, while onFailure carries only an IOException.
 */
package com.selreria.sdk.gamesdk.core.download;

import java.io.File;
import java.io.IOException;

public interface IDownloadCallBackListener {

    public void onStart(int taskId, String key, String url);

    public void onProgress(int taskId, String key, float currentTaskLength, float totalTaskLength);

    public void onFailure(IOException err);

    public void onLoadError(int taskId, String key, String url, String err);

    public void onComplete(int taskId, String key, File file);
}
