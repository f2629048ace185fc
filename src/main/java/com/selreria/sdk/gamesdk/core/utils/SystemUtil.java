/*
 * Reads the free space on the data partition and the app's own version name and code from
 * PackageManager. Both version readers catch any exception, print the stack trace and return their
 * default value.
 */
package com.selreria.sdk.gamesdk.core.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.File;

public class SystemUtil {

    /**
     * Get free space
     * */
    public static long getSystemSize(){
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        // Free bytes are the block size times the number of blocks available to apps, so 4096 ×
        // 1,000,000 gives 4,096,000,000.
        return blockSize * availableBlocks;
    }

    /**
     * 获取应用版本名称
     * @param context
     * @return
     */
    public static String getAppVersionName(Context context) {
        // This empty default is returned when the package lookup throws.
        String versionName = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pkgInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pkgInfo.versionName;
            // A null or empty versionName also comes back as "".
            if(TextUtils.isEmpty(versionName)){
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 获取应用的版本号
     * @param context
     * @return
     */
    public static long getAppVersionCode(Context context) {
        // Stays 0 when the package lookup throws.
        long appVersionCode = 0;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(),
                    0);
            // getLongVersionCode needs API 28; below it the int versionCode is read.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The long code keeps versionCodeMajor in its upper 32 bits.
                appVersionCode = packageInfo.getLongVersionCode();
            } else {
                // The int versionCode is widened to long, so its value is unchanged.
                appVersionCode = packageInfo.versionCode;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appVersionCode;
    }
}
