/*
 * Runs the update sequence behind the splash screen and reports progress through the splash
 * activity's text and progress fields. startHotupdate must be called first, because it stores the
 * activity, listener and download connection that every other method uses. On first launch the
 * bundled game.zip is copied from assets and unpacked, and optionally an OBB archive after it;
 * later launches go straight to the server version request. After that response the download
 * service is bound, and a newer remote version id leads to a version archive download; otherwise
 * checkPatchs picks patches one at a time. startUnzip records each unpacked archive by its type
 * and re-enters checkPatchs, which unbinds the service and calls the listener once no patch is
 * left.
 */
package com.selreria.sdk.gamesdk.module.hotupdate;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.selreria.sdk.gamesdk.SelreriaSplashActivity;
import com.selreria.sdk.gamesdk.R;
import com.selreria.sdk.gamesdk.core.download.DownloadService;
import com.selreria.sdk.gamesdk.core.download.DownloadServiceConnection;
import com.selreria.sdk.gamesdk.core.mvc.BaseController;
import com.selreria.sdk.gamesdk.core.utils.IUnZipListener;
import com.selreria.sdk.gamesdk.core.utils.Tools;
import com.selreria.sdk.gamesdk.core.utils.ZipFileUtil;
import com.selreria.sdk.gamesdk.module.hotupdate.data.PatchData;
import com.selreria.sdk.gamesdk.module.hotupdate.data.VersionData;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Wires its own HotupdateModel and HotupdateService through BaseController, so the service reads
 * the same model this controller writes.
 */
public class HotupdateController extends BaseController {

    /**
     * 跟热更新相关的model
     */
    public HotupdateModel mod = null;

    /**
     * 跟热更新相关的service
     */
    public HotupdateService service = null;

    /**
     * 下载服务的连接
     */
    public DownloadServiceConnection downloadServiceConnection = null;

    /**
     * 下载更新服务会被bind到这个intent上
     */
    protected Intent downloadServiceIntent;

    /**
     * 热更新更新完成后会触发这个listener
     */
    protected IHotUpdateListener hotUpdateListener = null;

    /**
     * 热更新时候会修改引导页内的UI
     */
    protected SelreriaSplashActivity splashActivity = null;

    /**
     * 小游戏id
     */
    protected int mini_id = 0;

    /**
     * True only between a successful bindService and unbindDownloadService, so an unbind happens
     * at most once per bind.
     */
    private boolean isBind = false;

    public HotupdateController(){
        super();
        // setModel hands back the model it was given, typed as the base type, hence the cast; the
        // typed reference is kept for direct field access.
        mod = (HotupdateModel) setModel(new HotupdateModel());
        service = (HotupdateService) setService(new HotupdateService());
    }

    /**
     * The activity and listener are kept for the whole run; a new connection object is made on
     * each call, so an earlier connection is not reused.
     */
    public void startHotupdate(SelreriaSplashActivity splashActivity, IHotUpdateListener hotUpdateListener) {
        this.hotUpdateListener = hotUpdateListener;
        this.splashActivity = splashActivity;
        downloadServiceConnection = new DownloadServiceConnection(splashActivity);
        // The "firstStart" preference is cleared only after the first unpack completes, so an
        // interrupted first unpack is redone on the next launch.
        if (mod.isFirstStart(splashActivity)) {
            startFirstUnzip();
        } else {
            startCheckVersion();
        }
    }

    /**
     * 首次启动游戏的工作
     * 启动游戏自身携带的game.zip解压缩操作，
     * 如果 useObb=true 表示游戏内会携带一个obb数据包，解压缩完成game之后进行obb解压缩
     */
    protected void startFirstUnzip() {

        /* assets中的game.zip复制到内存储后进行解压缩 */
        File downloadedFile = new File(splashActivity.getFilesDir().getAbsolutePath() + "/download/");
        // copyAssetAndWrite writes into files/download/, so the directory is created first.
        if (!downloadedFile.exists()) {
            downloadedFile.mkdirs();
        }
        Tools.copyAssetAndWrite(splashActivity, "game.zip");
        File gameFile = new File(new File(splashActivity.getFilesDir().getAbsolutePath() + "/download/"), "game.zip");
        // firstUnzipVerId must hold a decimal integer, since parseInt throws on anything else;
        // that number becomes the recorded local version.
        startFirestUnzip(gameFile, Integer.parseInt(mod.firstUnzipVerId));
    }

    /**
     * 解压第一个压缩档game.zip的操作
     *
     * @param file  game.zip的文件对象
     * @param resId 本地game.zip资源号
     */
    public void startFirestUnzip(final File file, final int resId) {
        // The unzip call is posted to the UI thread, and each listener callback posts again, so UI
        // updates also work when ZipFileUtil reports from another thread.
        splashActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ZipFileUtil.unZip(file, HotupdateConst.GAME_ROOT_PATH, new IUnZipListener() {
                        @Override
                        public void onStartUnZip(File file) {
                            splashActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    splashActivity.msgTxt.setText(splashActivity.getResources().getString(R.string.decompressing_version_package));
                                    splashActivity.progressBar.setVisibility(View.VISIBLE);
                                    splashActivity.progressBar.setProgress(0);
                                }
                            });
                        }

                        @Override
                        public void onProgressUnZip(final int current, final int total) {
                            DecimalFormat df = new DecimalFormat("#");
                            splashActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The bar rounds up while the text rounds to nearest: current
                                    // 1 of total 3 gives 33.33, so the bar shows 34 and
                                    // DecimalFormat("#") prints "33%".
                                    int p = (int) Math.ceil((float) current / (float) total * 100);
                                    splashActivity.progressBar.setProgress(p);
                                    splashActivity.progressTxt.setText(df.format((float) current / (float) total * 100) + "%");
                                }
                            });
                        }

                        @Override
                        public void onEndUnZip(File file) {
                            Log.w("解压完成", "patch " + resId);
                            splashActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    splashActivity.msgTxt.setText("");
                                    splashActivity.progressBar.setProgress(100);
                                    splashActivity.progressTxt.setText("100%");
                                    // useObb is a string resource compared against "true"; any
                                    // other value skips the OBB step.
                                    if (splashActivity.getString(R.string.useObb).equals("true")) {
                                        String obbFilePath = OBBUtil.getObbFilePath(splashActivity);
                                        File obbFile = new File(obbFilePath);
                                        // Without the OBB file the flow stops at the alert, and
                                        // the first-start flag and version stay unset.
                                        if (!obbFile.exists()) {
                                            splashActivity.showErrAlert("warnning", "no obb file in " + obbFile.getAbsolutePath());
                                            return;
                                        }
                                        // The OBB archive is unpacked with type "first", so
                                        // startUnzip does the first-start bookkeeping once the OBB
                                        // is also in place.
                                        startUnzip(obbFile, Integer.parseInt(mod.firstUnzipVerId), "first");
                                    } else {
                                        mod.setFirstStartFlag(splashActivity);
                                        // Marks first start done and records the bundled id as the
                                        // local version before asking the server, so checkVersion
                                        // compares against it.
                                        mod.setLocalVersion(splashActivity, resId);
                                        startCheckVersion();
                                    }

                                }
                            });
                        }

                        @Override
                        public void onUnZipError(String title, String message) {
                            splashActivity.showErrAlert(title, message);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    splashActivity.showErrAlert(splashActivity.getResources().getString(R.string.error_decompressing), e.toString());
                }
            }
        });
    }


    /**
     * 解压缩文件并提示的处理逻辑
     *
     * @param file  目标文件
     * @param resId 本地资源档
     * @param type  解压缩文件类型，如果是版本档需要更新制定文件并写入本地版本资源档
     */
    public void startUnzip(File file, final int resId, final String type) {
        // Shared by the OBB, version and patch archives; only the bookkeeping in onEndUnZip
        // differs by type.
        splashActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.w("开始解压", type + " " + resId);
                try {
                    ZipFileUtil.unZip(file, HotupdateConst.GAME_ROOT_PATH, new IUnZipListener() {
                        @Override
                        public void onStartUnZip(File file) {
                            splashActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    splashActivity.msgTxt.setText(splashActivity.getResources().getString(R.string.decompressing_version_package));
                                    splashActivity.progressBar.setVisibility(View.VISIBLE);
                                    splashActivity.progressBar.setProgress(0);
                                }
                            });
                        }

                        @Override
                        public void onProgressUnZip(final int current, final int total) {
                            DecimalFormat df = new DecimalFormat("#");
                            splashActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    int p = (int) Math.ceil((float) current / (float) total * 100);
                                    splashActivity.progressBar.setProgress(p);
                                    splashActivity.progressTxt.setText(df.format((float) current / (float) total * 100) + "%");
                                }
                            });

                        }

                        @Override
                        public void onEndUnZip(File file) {
                            Log.w("解压完成", "patch " + resId);
                            splashActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    splashActivity.msgTxt.setText("");
                                    splashActivity.progressBar.setProgress(100);
                                    splashActivity.progressTxt.setText("100%");
                                    // The type strings match the "type" extras put on the download
                                    // intent; any other value records nothing and the sequence
                                    // stops here.
                                    switch (type) {
                                        case "first":
                                            mod.setFirstStartFlag(splashActivity);
                                            mod.setLocalVersion(splashActivity, resId);
                                            startCheckVersion();
                                            break;
                                        case "version":
                                            // A new version goes back through checkPatchs, because
                                            // patches are matched against the version just
                                            // recorded.
                                            mod.setLocalVersion(splashActivity, resId);
                                            checkPatchs();
                                            break;
                                        case "patch":
                                            // Recording the patch id before calling checkPatchs
                                            // again keeps the same patch from being picked twice.
                                            mod.addLocalPatchID(splashActivity, resId);
                                            checkPatchs();
                                            break;
                                    }
                                }
                            });
                        }

                        @Override
                        public void onUnZipError(String title, String message) {
                            splashActivity.showErrAlert(title, message);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    splashActivity.showErrAlert(splashActivity.getResources().getString(R.string.error_decompressing), e.toString());
                }
            }
        });
    }

    /**
     * 请求更新档的版本数据
     */
    protected void startCheckVersion() {
        splashActivity.msgTxt.setText(splashActivity.getResources().getString(R.string.requesting_version_data));
        splashActivity.progressTxt.setText("");
        splashActivity.progressBar.setVisibility(View.INVISIBLE);

        // Uses the model's mini_id, not this controller's own mini_id field.
        service.getGameVersion(mod.mini_id, new IHotupdateServiceResponse() {
            @Override
            public void onSuccessReponse(JSONObject res) {
                // The service stores the parsed version_data on the model before it calls
                // onSuccessReponse, so the field is set here.
                Log.d("debug:", mod.version_data.toString());
                // Service callbacks come from the HTTP client's thread, so all UI work is posted
                // to the UI thread.
                splashActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Binding comes first because it creates downloadServiceIntent, which both
                        // download methods reuse.
                        startDownloadService(); // start download service
                        checkVersion(); // when done local version less than remote, startDownloadVersionZIP
                    }
                });

            }

            @Override
            public void onErrorCode(final int code, final String msg) {
                splashActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        splashActivity.showErrAlert(splashActivity.getResources().getString(R.string.error_code) + code, msg);
                    }
                });
            }

            @Override
            public void onRequestFailure(final IOException e) {
                splashActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        splashActivity.showErrAlert(splashActivity.getResources().getString(R.string.network_request_error), e.toString());
                    }
                });
            }
        });
    }

    /**
     * 开始更新下载服务
     */
    protected void startDownloadService() {
        splashActivity.msgTxt.setText(splashActivity.getResources().getString(R.string.starting_download_server));
        downloadServiceIntent = new Intent(splashActivity, DownloadService.class);
        // The service is started only after a successful bind; a failed bind leaves just the
        // message and no download can follow.
        isBind = splashActivity.bindService(downloadServiceIntent, downloadServiceConnection, Service.BIND_AUTO_CREATE);
        if (isBind) {
            // From Android O on, startForegroundService is needed to start a service that must
            // keep running in the foreground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                splashActivity.startForegroundService(downloadServiceIntent);
            } else {
                splashActivity.startService(downloadServiceIntent);
            }
        } else {
            splashActivity.msgTxt.setText("bindService error!");
        }

    }

    /**
     * The flag guards against unbinding twice, which would make unbindService throw.
     */
    protected void unbindDownloadService() {
        if (isBind) {
            splashActivity.unbindService(downloadServiceConnection);
            isBind = false;
        }
    }

    /**
     * 对比version资源档，决定是否更新本地
     * 还是获取patch数据
     */
    protected void checkVersion() {
        splashActivity.msgTxt.setText(splashActivity.getResources().getString(R.string.checking_version));
        int localVersion = mod.getLocalVersion(splashActivity);
        // The remote id must be strictly greater: remote 5 against local 3 downloads version 5,
        // while equal ids go to patching.
        if (mod.version_data.id > localVersion) {
            startDownloadVersionZIP(mod.version_data);
        } else {
            checkPatchs();
        }
    }

    /**
     * 补丁包对比
     */
    protected void checkPatchs() {
        splashActivity.msgTxt.setText(splashActivity.getResources().getString(R.string.checking_patches));
        String[] localPatchIds = mod.getLocalPatchIds(splashActivity);
        int localVersion = mod.getLocalVersion(splashActivity);
        for (PatchData p : mod.version_data.patchs) {
            // Each patch's parent is version_data itself, so patches apply only once the local
            // version equals the remote id. With local version 5 and local ids "0,7", patches 7
            // and 8 of version 5 give 7 skipped and 8 downloaded.
            if (!Arrays.asList(localPatchIds).contains("" + p.id) && p.parent.id == localVersion) {
                Log.w("开始下载", "patch " + p.id);
                startDownloadPatchZIP(p);
                // Only one patch is started per call; the next is chosen when startUnzip calls
                // back in after this one is unpacked.
                return;
            }
        }

        /* 完全更新完本地资源后停止下载服务并回调hotUpdateListener */
        splashActivity.msgTxt.setText("");
        splashActivity.progressTxt.setText("");
        splashActivity.progressBar.setVisibility(View.INVISIBLE);
        unbindDownloadService();
        if (this.hotUpdateListener != null) {
            this.hotUpdateListener.onUpdateComplete();
        }
    }


    /**
     * 调起下载服务开始下载版本档
     *
     * @param data 版本档数据
     */
    private void startDownloadVersionZIP(final VersionData data) {
        splashActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                splashActivity.msgTxt.setText(splashActivity.getResources().getString(R.string.downloading)
                        + "[" + data.id + "]"
                        + splashActivity.getResources().getString(R.string.version_pack) + "...");
                splashActivity.progressBar.setVisibility(View.VISIBLE);
                splashActivity.progressTxt.setText("");
            }
        });

        // The same intent object is reused for every download, so these extras overwrite those of
        // any earlier request.
        downloadServiceIntent.putExtra("downloadUrl", data.path); // 下载zip包的远端地址
        downloadServiceIntent.putExtra("type", "version"); // 下载的类型（version/patch）
        downloadServiceIntent.putExtra("resId", data.id); // 下载的资源档id
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            splashActivity.startForegroundService(downloadServiceIntent);
        } else {
            splashActivity.startService(downloadServiceIntent);
        }
    }


    /**
     * 调起下载服务开始下载补丁包
     *
     * @param data 补丁包数据
     */
    private void startDownloadPatchZIP(final PatchData data) {
        splashActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                splashActivity.msgTxt.setText(splashActivity.getResources().getString(R.string.downloading)
                        + "[" + data.id + "]"
                        + splashActivity.getResources().getString(R.string.patch_pack) + "...");
                splashActivity.progressBar.setVisibility(View.VISIBLE);
                splashActivity.progressTxt.setText("");
            }
        });
        // Same intent reuse as the version download; "patch" makes startUnzip record the id in the
        // patch list rather than as the version.
        downloadServiceIntent.putExtra("downloadUrl", data.path);
        downloadServiceIntent.putExtra("type", "patch");
        downloadServiceIntent.putExtra("resId", data.id);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            splashActivity.startForegroundService(downloadServiceIntent);
        } else {
            splashActivity.startService(downloadServiceIntent);
        }
    }


}
