/*
 * Installs itself as the process-wide handler for uncaught exceptions and keeps the handler that
 * was there before. When a throwable arrives, handlerCrash builds a text report from the package
 * version, every static field of Build and the stack traces. It writes the report to crash.log in
 * an interprenter folder, then reports the throwable through HotupdateConst's service with the
 * model's mini_id and channel_id. init must run with a Context before any crash, because both the
 * report and the storage path read mContext.
 */
package com.selreria.sdk.gamesdk.core.crash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.content.pm.PackageInfoCompat;

import com.selreria.sdk.gamesdk.module.hotupdate.HotupdateConst;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler INSTANCE;
    private static String PATH_LOGCAT="";
    private Context mContext;
    /**
     * Holds the handler that was installed before init, so a crash can still be passed on to it.
     */
    private Thread.UncaughtExceptionHandler mDefautHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        if (INSTANCE == null) {
            synchronized(CrashHandler.class) {
                if (INSTANCE == null) {
                    INSTANCE = new CrashHandler();
                }
            }
        }
        return INSTANCE;
    }

    public void init(Context context) {
        this.mContext = context;
        // Reads the current default before replacing it, so the earlier handler is kept rather
        // than lost.
        this.mDefautHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        // handlerCrash returns false only for a null throwable, and only then does the saved
        // handler take over, if one exists. Every other path, including a null throwable with no
        // saved handler, kills this process and exits with status 1.
        if (!this.handlerCrash(e) && this.mDefautHandler != null) {
            this.mDefautHandler.uncaughtException(thread, e);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }

    }

    private boolean handlerCrash(Throwable e) {
        if (e == null) {
            return false;
        } else {
            String deviceInfo=collectDeviceInfo(mContext,e);
            saveInfo(deviceInfo);

            // The remote report runs after the local file is written, so crash.log exists even if
            // this call throws.
            int channelType=HotupdateConst.getModel().mini_id;
            String defChannelID=HotupdateConst.getModel().channel_id;
            HotupdateConst.getService().reportApkError(e,channelType,defChannelID);
            return true;
        }
    }


    private String collectDeviceInfo(Context context,Throwable ex) {
        Map<String, String> infos = new HashMap<>();
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                long versionCode = PackageInfoCompat.getLongVersionCode(pi);
                // An empty or missing versionName is replaced by a fixed placeholder text, so the
                // versionName key is always present when package info is found.
                String versionName = TextUtils.isEmpty(pi.versionName) ? "没有版本名称"
                        : pi.versionName;
                infos.put("versionCode", versionCode + "");
                infos.put("versionName", versionName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Reads every static field of Build by reflection. A field whose value is null or cannot
        // be read throws, and the empty catch skips it.
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                String name = field.getName();
                String value = field.get(null).toString();
                infos.put(name, value);
            } catch (Exception e) {
            }
        }

        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);

        ex.printStackTrace(printWriter);

        // Prints each cause's trace again on its own after the main trace.
        Throwable throwable = ex.getCause();
        while (throwable != null) {
            throwable.printStackTrace(printWriter);
            throwable = throwable.getCause();
        }
        printWriter.close();
        String content = writer.toString();

        StringBuffer sb = new StringBuffer();

        // The entries come from a HashMap, so the key=value lines have no fixed order; the stack
        // traces follow after all of them.
        for (Map.Entry<String, String> entry : infos.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            sb.append(key + "=" + value + "\n");
        }
        sb.append(content);

        return sb.toString();
    }


    private void saveInfo(String s) {
        String state= Environment.getExternalStorageState();//获取存储卡状态
        // Uses the app's external files directory when storage is mounted, and the internal files
        // directory otherwise.
        if (state.equals(Environment.MEDIA_MOUNTED)){
            PATH_LOGCAT= mContext.getExternalFilesDir(null).getAbsolutePath()+File.separator+"interprenter";
        }else{
            PATH_LOGCAT=mContext.getFilesDir().getAbsolutePath()+File.separator+"interprenter";
        }
        File interprenterFile=new File(PATH_LOGCAT);//创建保存文件夹和文件
        if(!interprenterFile.exists()){
            interprenterFile.mkdirs();
        }

        FileOutputStream fos = null;
        try {
            // The stream opens without append, so each crash replaces the earlier crash.log and
            // only the latest report is kept.
            fos = new FileOutputStream(interprenterFile.getPath()+"/crash.log");
            fos.write(s.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

}
