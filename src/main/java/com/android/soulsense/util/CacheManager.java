/*
 * Reports and clears the image disk cache kept in the "image_catch" folder under the app's cache
 * directory. A lazily created singleton hands out one shared instance. getCacheSize walks the
 * folder recursively with sizeOf and formats the byte total. clearDiskCache deletes only top-level
 * files whose names don't start with "journal".
 */
package com.android.soulsense.util;

import com.android.soulsense.SSApplication;

import java.io.File;

/**
 * 图片磁盘缓存("image_catch", 见 GlideConfiguration)的大小与清理
 */
public class CacheManager {

    private static CacheManager sInstance;

    /**
     * synchronized so that two threads calling it first at the same time still build only one
     * instance.
     */
    public static synchronized CacheManager getInstance() {
        if (sInstance == null) {
            sInstance = new CacheManager();
        }
        return sInstance;
    }

    private File getCacheDir() {
        return new File(SSApplication.getAppContext().getCacheDir(), "image_catch");
    }

    /**
     * 缓存大小, 例如 "1.50KB"
     */
    public String getCacheSize() {
        return TextFormatUtils.formatFileSize(sizeOf(getCacheDir()));
    }

    /**
     * 删除缓存的图片文件(保留缓存日志)
     */
    public void clearDiskCache() {
        File[] files = getCacheDir().listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Files starting with "journal" are kept and subfolders are skipped, so the size
            // reported afterwards need not drop to zero.
            if (file.isFile() && !file.getName().startsWith("journal")) {
                file.delete();
            }
        }
    }

    private static long sizeOf(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                size += sizeOf(child);
            }
        }
        return size;
    }
}
