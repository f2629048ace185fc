/*
 * Android service that downloads one zip package per start request and reports its progress to an
 * IDownloadCallBackListener. A client binds to reach the service through Binder, sets the listener
 * with setListner, then starts it with downloadUrl, resId and type extras. On Android O and later,
 * onStartCommand briefly enters the foreground before passing the URL to downloadFile. OkHttp runs
 * the request on its own thread, and onResponse checks status, length and free space before
 * streaming the body to resId.zip under SAVE_PATH. The resId, type and downloadUrl fields are
 * shared, so a newer start request replaces the values that an earlier, still running download
 * reports.
 */
package com.selreria.sdk.gamesdk.core.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import com.selreria.sdk.gamesdk.R;
import com.selreria.sdk.gamesdk.core.utils.SystemUtil;
import com.selreria.sdk.gamesdk.module.hotupdate.HotupdateConst;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.TlsVersion;
import okhttp3.internal.Util;

public class DownloadService extends Service {
    public String downloadUrl;
    public String type;
    public int resId;
    public IDownloadCallBackListener listener;
    /**
     * Target directory shared statically; the write in onResponse and the completion callback both
     * build the file path from it.
     */
    public static String SAVE_PATH = "";
    public static String SAVE_FILE_NAME = "game.zip";

    /**
     * Notification channel id used for the foreground notification on Android O and later.
     */
    public static final String CHANNEL_ID_STRING = "japan001";
    /**
     * Handler on a background HandlerThread, created on the first start and used to drop the
     * foreground state after a delay.
     */
    public Handler handler = null;

    public DownloadService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Quitting the looper ends the HandlerThread created in onStartCommand.
        if (handler != null) {
            handler.getLooper().quit();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        if(intent==null){
            stopSelf();
        }
        return new Binder();
    }

    /**
     * Lets a bound client reach this instance directly, for example to call setListner before a
     * download starts.
     */
    public class Binder extends android.os.Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    public void setListner(IDownloadCallBackListener listener) {
        this.listener = listener;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no extras, so the service stops itself without downloading.
        if(intent==null){
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        // Calls startForeground with an empty notification on a high-importance channel, then
        // removes it after 1000 ms on the handler thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID_STRING, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(channel);
            Notification notification = new Notification.Builder(getApplicationContext(), CHANNEL_ID_STRING).build();
            startForeground(1, notification);

            // The thread is created once and reused by later start requests.
            if (handler == null) {
                HandlerThread handlerThread = new HandlerThread("handler_thread");
                handlerThread.start();
                handler = new Handler(handlerThread.getLooper());
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopForeground(STOP_FOREGROUND_REMOVE);
                }
            }, 1000L);
        }

        try {
            downloadUrl = intent.getStringExtra("downloadUrl");
            resId = intent.getIntExtra("resId", 0);
            type = intent.getStringExtra("type");
            // The download starts only when the URL and type are present and resId is nonzero; a
            // missing resId reads as 0.
            if (downloadUrl != null & resId != 0 & type != null) {
                downloadFile(downloadUrl);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void downloadFile(final String url) {
        // Limits connections to TLS 1.2 with the three listed AES-128-GCM suites. A server that
        // offers none of them fails the handshake, which ends in onFailure.
        ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .tlsVersions(TlsVersion.TLS_1_2)
                .cipherSuites(
                        CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                        CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                        CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256
                )
                .build();
        // Connects and reads give up after 20 s without progress, and writes after 10 s.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .connectionSpecs(Util.immutableList(spec));
        OkHttpClient client = builder.build();
        Request request = new Request.Builder().url(url).build();
        Call call = client.newCall(request);
        // enqueue returns at once, and both callbacks run on an OkHttp worker thread, so listener
        // methods are called off the main thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call failedCall, IOException e) {
                Log.w("downloadFile onFailure", e.toString());
                if (listener != null) {
                    listener.onFailure(e);
                }

            }

            @Override
            public void onResponse(Call responseCall, Response response) throws IOException {
                byte[] buffer = new byte[4096];
                InputStream inputStream = null;
                FileOutputStream fos = null;
                // onStart fires before any status check, so it is also called for responses that
                // end in onLoadError.
                if (listener != null) {
                    listener.onStart(resId, type, downloadUrl);
                }

                try {
                    inputStream = response.body().byteStream();
                    long contentLength = response.body().contentLength();
                    if (!response.isSuccessful() && listener != null) {
                        listener.onLoadError(resId, type, url, response.toString());
                        return;
                    }
                    // A length of -1 means the server sent no size, so neither the free-space
                    // check nor the progress total can work.
                    if (contentLength == -1L && listener != null) {
                        listener.onLoadError(resId, type, url, getResources().getString(R.string.version_package_detection_error));
                        return;
                    }

                    // Compares the free space from SystemUtil with the body size. For example,
                    // 52,428,800 bytes needed and 31,457,280 free become 50Mb and 30Mb after two
                    // divisions by 1024.
                    long systemSize = SystemUtil.getSystemSize();
                    if (systemSize < contentLength && listener != null) {
                        String needSize = contentLength / 1024L / 1024L + "Mb";
                        String freeSize = systemSize / 1024L / 1024L + "Mb";
                        listener.onLoadError(resId, type, url, getResources().getString(R.string.insufficient_system_capacity) + needSize + "," + getResources().getString(R.string.system_remaining_capacity) + freeSize);
                        return;
                    }

                    // The saved name comes from resId, not from the URL: resId 12 gives 12.zip,
                    // which getNameFromUrl returns unchanged because it has no slash.
                    String fileName = resId + ".zip";
                    File file = new File(DownloadService.SAVE_PATH, getNameFromUrl(fileName));
                    Log.w("开始下载", downloadUrl);
                    fos = new FileOutputStream(file);
                    long downloaded = 0L;
                    long chunkCount = 0L;

                    int read;
                    while ((read = inputStream.read(buffer)) != -1) {
                        fos.write(buffer, 0, read);
                        downloaded += read;
                        chunkCount++;
                        // report progress once every 100 chunks
                        if (chunkCount % 100L == 0L && listener != null) {
                            // Each read fills at most 4096 bytes, so reports come at most every
                            // 409,600 bytes; downloaded is the running byte total.
                            listener.onProgress(resId, type, downloaded, contentLength);
                        }
                    }

                    fos.flush();
                    fos.close();
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (Exception e) {
                    // Any failure while reading or writing is reported remotely and to the
                    // listener, and the method returns before onComplete.
                    e.printStackTrace();
                    HotupdateConst.getService().reportApkError(e, HotupdateConst.getModel().mini_id, HotupdateConst.getModel().channel_id);
                    if (listener != null) {
                        listener.onLoadError(resId, type, url, e.toString());
                    }
                    return;
                } finally {
                    // Closing here again covers the paths that return early or throw before the
                    // normal close.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            HotupdateConst.getService().reportApkError(e, HotupdateConst.getModel().mini_id, HotupdateConst.getModel().channel_id);
                        }
                    }

                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            Log.w("fosClose", e.toString());
                            HotupdateConst.getService().reportApkError(e, HotupdateConst.getModel().mini_id, HotupdateConst.getModel().channel_id);
                        }
                    }

                }

                // Rebuilds the same path used for writing, so the listener receives the file that
                // was just written.
                if (listener != null) {
                    String fileName = resId + ".zip";
                    File file = new File(DownloadService.SAVE_PATH, getNameFromUrl(fileName));
                    listener.onComplete(resId, type, file);
                }

            }
        });
    }

    /**
     * Keeps the text after the last slash; a name without a slash comes back whole.
     */
    private String getNameFromUrl(String name) {
        return name.substring(name.lastIndexOf("/") + 1);
    }


}
