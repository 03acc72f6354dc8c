/*
 * Stores and loads bitmaps by URL in one disk cache per CacheType. Each cache is found or created
 * lazily by getDiskCache. The external and internal caches live in separate maps, chosen by
 * whether external storage is mounted at the time of each call. The public methods fetch the cache
 * for a type and then delegate to it; when no cache can be made they do nothing or return null.
 */
package com.android.soulsense.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ImageCacheManager {

    public enum CacheType {
        LiveCache,
        UserData,
        Local,
        Thumb
    }

    private static ImageCacheManager sInstance;

    public static ImageCacheManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ImageCacheManager(context.getApplicationContext());
        }
        return sInstance;
    }

    private Context appContext;
    /**
     * Keeping a separate map for each storage location means that a change in mount state switches
     * to the other map rather than reusing a cache rooted at the old path.
     */
    private Map<CacheType, BitmapDiskCache> internalCaches;
    private Map<CacheType, BitmapDiskCache> externalCaches;

    private ImageCacheManager(Context context) {
        appContext = context.getApplicationContext();
    }

    public void saveBitmap(CacheType type, String url, Bitmap bitmap) {
        BitmapDiskCache diskCache = getDiskCache(type);
        if (diskCache != null) {
            diskCache.put(url, bitmap);
        }
    }

    public Bitmap loadBitmap(CacheType type, String url) {
        BitmapDiskCache diskCache = getDiskCache(type);
        if (diskCache != null) {
            return diskCache.get(appContext, url);
        }
        return null;
    }

    /**
     * Tries the caches in a fixed order: Local, then UserData, then LiveCache, then Thumb. The
     * first non-null bitmap wins, and null comes back only if all four miss.
     */
    public Bitmap loadBitmap(String url) {
        Bitmap bitmap = loadBitmap(CacheType.Local, url);
        if (bitmap == null) {
            bitmap = loadBitmap(CacheType.UserData, url);
        }
        if (bitmap == null) {
            bitmap = loadBitmap(CacheType.LiveCache, url);
        }
        if (bitmap == null) {
            bitmap = loadBitmap(CacheType.Thumb, url);
        }
        return bitmap;
    }

    public File getFile(CacheType type, String url) {
        BitmapDiskCache diskCache = getDiskCache(type);
        if (diskCache != null) {
            return diskCache.getFile(url);
        }
        return null;
    }

    public void removeBitmap(CacheType type, String url) {
        BitmapDiskCache diskCache = getDiskCache(type);
        if (diskCache != null) {
            diskCache.remove(url);
        }
    }

    /**
     * Synchronized, so concurrent callers cannot create two caches for the same type or race on
     * creating the maps.
     */
    private synchronized BitmapDiskCache getDiskCache(CacheType type) {
        boolean isExternalStorageMounted = StorageUtils.isExternalStorageMounted();
        Map<CacheType, BitmapDiskCache> bitmapDiskCaches = null;
        if (isExternalStorageMounted) {
            if (externalCaches == null) {
                externalCaches = new HashMap<>();
            }
            bitmapDiskCaches = externalCaches;
        } else {
            if (internalCaches == null) {
                internalCaches = new HashMap<>();
            }
            bitmapDiskCaches = internalCaches;
        }
        // The directory name is the lowercased enum name; for example, LiveCache maps to
        // "livecache" under the base path.
        File cacheFile = CacheFiles.getCacheFile(appContext, type.toString().toLowerCase());
        BitmapDiskCache bitmapDiskCache = null;
        // A stored cache is reused only while its directory still exists. If the directory has
        // been deleted, a new cache is created and replaces the old map entry.
        if (bitmapDiskCaches.containsKey(type) && BitmapDiskCache.fileExists(cacheFile)) {
            bitmapDiskCache = bitmapDiskCaches.get(type);
        } else {
            // The limit is 52,428,800 bytes (50 × 1024 × 1024) on external storage and 5,242,880
            // bytes on internal storage.
            long cacheSize = isExternalStorageMounted ? (50 * 1024 * 1024) : (5 * 1024 * 1024);
            bitmapDiskCache = BitmapDiskCache.create(cacheFile, cacheSize);
            // When create returns null, the map is left unchanged and null is returned, so the
            // next call tries to create the cache again.
            if (bitmapDiskCache != null) {
                bitmapDiskCaches.put(type, bitmapDiskCache);
            }
        }
        return bitmapDiskCache;
    }

}
