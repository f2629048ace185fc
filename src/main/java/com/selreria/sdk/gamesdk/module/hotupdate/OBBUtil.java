/*
 * Locates the expansion (OBB) data archive and prepares an output folder for it; getObbFilePath
 * supplies the path read by both unZipObb and the controller's first-start flow.
 */
package com.selreria.sdk.gamesdk.module.hotupdate;

import android.content.Context;

import java.io.File;

public class OBBUtil {
    public static void unZipObb(Context context) {
        // 获取OBB文件的路径
        String obbFilePath = getObbFilePath(context);
        // A null path ends the method before any file access.
        if (obbFilePath == null) return;

        File obbFile = new File(obbFilePath);
        if (obbFile.exists()) {
            // 设置解压缩后的输出文件夹路径
            File outputDirectory = new File("yourOutputFilePath");
            if (!outputDirectory.exists()) {
                outputDirectory.mkdirs(); // 创建文件夹
            } else {
                outputDirectory.listFiles();
            }
        }

    }

    public static String getObbFilePath(Context context) {
        // Returns null, so unZipObb returns right away.
        return null;
    }
}
