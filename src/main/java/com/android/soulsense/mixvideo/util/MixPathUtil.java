/*
 * Builds file paths for multi-grid video work under a file_cache folder on external storage.
 * getMixDir and getExportDir create their folders when first asked, and the new-path methods add a
 * timestamped file name to a given folder.
 */
package com.android.soulsense.mixvideo.util;

import android.os.Environment;

import java.io.File;

/**
 * 多格视频的文件位置: 录制片段(r开头), 缩略图(v开头), 导出文件 export.mp4
 */
public class MixPathUtil {

    /**
     * Makes the folder and any missing parents when absent, then returns the path as File
     * normalized it.
     */
    private static String ensureDir(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getPath();
    }

    private static String getRootDir() {
        return Environment.getExternalStorageDirectory().getPath() + "/file_cache";
    }

    public static String getMixDir() {
        return ensureDir(getRootDir() + "/Mix");
    }

    /**
     * Recordings share the Mix folder, so this also creates it.
     */
    public static String getRecordDir() {
        return getMixDir();
    }

    public static String getExportDir() {
        return ensureDir(getRootDir() + "/Videos");
    }

    /**
     * Gives, for example, dir + "/r1500000000000.mp4"; this method does not create the folder.
     */
    public static String newVideoPath(String dir) {
        return dir + "/r" + System.currentTimeMillis() + ".mp4";
    }

    public static String newAudioPath(String dir) {
        return dir + "/r" + System.currentTimeMillis() + ".m4a";
    }

    /**
     * 混合目录下的新文件, 例如 video_thumb_1500000000000.png
     */
    public static String createFilePath(String prefix, String extension) {
        // Calls getMixDir first, so the Mix folder exists before the name is built.
        return getMixDir() + "/" + prefix + "_" + System.currentTimeMillis() + "." + extension;
    }
}
