/*
 * Connects to the download service and gives it a listener that turns download events into updates
 * on the splash activity. Each callback that does anything posts its work to the activity's UI
 * thread with runOnUiThread. Errors and failures show an alert, and progress moves the progress
 * bar and its size label. On completion the downloaded file goes to the HotupdateController from
 * the Factory, which starts unzipping it.
 */
package com.selreria.sdk.gamesdk.core.download;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.selreria.sdk.gamesdk.SelreriaSplashActivity;
import com.selreria.sdk.gamesdk.R;
import com.selreria.sdk.gamesdk.core.mvc.Factory;
import com.selreria.sdk.gamesdk.core.utils.ZipFileUtil;
import com.selreria.sdk.gamesdk.module.hotupdate.HotupdateConst;
import com.selreria.sdk.gamesdk.module.hotupdate.HotupdateController;

import java.io.File;
import java.io.IOException;

public class DownloadServiceConnection implements ServiceConnection {


    /**
     * Activity that every callback below updates; it is set once in the constructor.
     */
    protected SelreriaSplashActivity activity;

    public DownloadServiceConnection(SelreriaSplashActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
       // The binder is cast to DownloadService.Binder, so a binder of any other type throws
       // ClassCastException here.
       DownloadService downloadService = ((DownloadService.Binder) service).getService();
       downloadService.setListner(new IDownloadCallBackListener() {

                @Override
                public void onStart(int taskId, String key, String url) {

                }

                @Override
                public void onLoadError(int taskId, String key, String url, final String err) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The message joins the task id and the error text, so task 3 with
                            // "timeout" shows "[id]3 timeout".
                            activity.showErrAlert(
                                    activity.getResources().getString(R.string.download_error),
                                    "[id]"+taskId + " " + err
                            );
                        }
                    });
                }

                @Override
                public void onFailure(final IOException err) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // This failure carries no task id or key, so only the exception's
                            // toString is shown.
                            activity.showErrAlert(
                                    activity.getResources().getString(R.string.download_exception),
                                    err.toString()
                            );
                        }
                    });

                }

                @Override
                public void onProgress(int taskId, String key, final float currentTaskLength, final float totalTaskLength) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Rounds up to a whole percent: 1.5 of 4 units is 37.5, shown as 38.
                            // If the total is 0, the division gives NaN (cast to 0) or Infinity
                            // (cast to Integer.MAX_VALUE).
                            int value = (int) Math.ceil((currentTaskLength/totalTaskLength) * 100);
                            activity.setProgressValue(value, true);
                            // Divides bytes by 1024 twice and keeps two decimals, so 5242880 bytes
                            // shows as "5.00". String.format uses the default locale, so the
                            // decimal separator can be a comma.
                            String currentLengthTxt = String.format("%.2f",(currentTaskLength/1024/1024 )) ;
                            String totalLengthTxt =  String.format("%.2f",(totalTaskLength/1024/1024 )) ;
                            activity.progressTxt.setText(currentLengthTxt+"Mb"+" / "+totalLengthTxt+"Mb");
                        }
                    });
                }

                @Override
                public void onComplete(int taskId, String key, final File file) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.msgTxt.setText(
                                    activity.getResources().getString(R.string.download_complete)
                            );
                            // Sets the bar to exactly 100, because rounded progress may not have
                            // reached it.
                            activity.setProgressValue(100, true);
                            activity.progressTxt.setText("");
                            // The controller is looked up by HotupdateConst.ID and cast, so a
                            // controller of another type under that id throws ClassCastException.
                            HotupdateController hc =
                                    (HotupdateController) Factory.getInstance().getController(HotupdateConst.ID);
                            Log.w("开始下载","文件大小"+ZipFileUtil.getZipFileSize(file));
                            // The task id and key are passed on unchanged, so the unzip step can
                            // be linked back to this download.
                            hc.startUnzip(file,taskId,key);
                        }
                    });

                }
        });
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
