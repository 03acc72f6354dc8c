/*
 * Chooses a per-type cache directory, on external storage when it is mounted and in the app's
 * private cache directory otherwise, and reports how much free space a path's filesystem has.
 */
package com.android.soulsense.util;

import android.content.Context;
import android.os.StatFs;

import java.io.File;

public class CacheFiles {
    static File getCacheFile(Context context, String type) {
        // StorageUtils is asked on every call, so the base path can change between calls as
        // storage is mounted or removed.
        String basePath = StorageUtils.isExternalStorageMounted() ? StorageUtils.getExternalPath(".soulsensecw/" + context.getPackageName()) : context.getCacheDir().getPath();
        return new File(basePath + File.separator + type);
    }

    public static long getAvailableSize(File cacheFile) {
        StatFs statFs = new StatFs(cacheFile.getPath());
        long blockSize = statFs.getBlockSize();
        long availableBlocks = statFs.getAvailableBlocks();
        // Free bytes are block size times available blocks; for example, 4096 × 1000 gives
        // 4,096,000. Both factors are longs.
        return blockSize * availableBlocks;
    }
}
