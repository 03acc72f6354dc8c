/*
 * Resolves relative file names against one base directory chosen once, when the class is
 * initialized, and checks whether a resolved file exists.
 */
package com.android.soulsense.helpers;

import android.os.Environment;
import android.util.Log;

import com.android.soulsense.SSApplication;

import java.io.File;

public class FileUtil {
    private static String separator = "/";
    // 外部存储可用时使用外部缓存目录，否则使用内部文件目录
    private static File baseDir = !isExternalStorageMounted()? SSApplication.getAppContext().getFilesDir():SSApplication.getAppContext().getExternalCacheDir();
    /**
     * Plain concatenation with no normalization: "a/b.png" becomes the base path + "/a/b.png".
     * Because the base is fixed at class initialization, later mount changes are not seen.
     */
    public static String resolvePath(String file) {
        return baseDir.getAbsolutePath() + separator + file;
    }

    public static boolean exists(String file) {
        return new File(resolvePath(file)).exists();
    }

    public static boolean isExternalStorageMounted() {
        boolean flag = true;
        if (!Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            Log.e("FileUtil","ExternalStorage not mounted");
            flag = false;
        }
        return flag;
    }
}
