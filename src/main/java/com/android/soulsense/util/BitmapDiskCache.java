/*
 * put writes each bitmap as lossless PNG and then trims, get decodes the file back and remove
 * deletes it; these three synchronize on the instance, while getFile does not. Instances come only
 * from create, which first ensures the directory exists.
 */
package com.android.soulsense.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * 图片磁盘缓存: 一个目录, 每张图一个文件(地址的md5命名), 总大小超过上限时先删最旧的
 */
public class BitmapDiskCache {

    private final File directory;

    /**
     * Limit in bytes, compared with the summed File.length of every file in the directory.
     */
    private final long maxSize;

    private BitmapDiskCache(File directory, long maxSize) {
        this.directory = directory;
        this.maxSize = maxSize;
    }

    public static boolean fileExists(File file) {
        return file != null && file.exists();
    }

    /**
     * 目录不存在时创建, 创建失败返回null
     */
    public static BitmapDiskCache create(File directory, long maxSize) {
        if (!directory.exists() && !directory.mkdirs()) {
            return null;
        }
        return new BitmapDiskCache(directory, maxSize);
    }

    public File getFile(String url) {
        return new File(directory, Md5Hasher.md5Hex(url));
    }

    public synchronized void put(String url, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        BitmapUtil.writeBitmap(bitmap, getFile(url), Bitmap.CompressFormat.PNG, 100);
        // Trimming right after each write can delete the new file too when it alone exceeds
        // maxSize, since it is newest and goes last.
        trimToSize();
    }

    public synchronized Bitmap get(Context context, String url) {
        File file = getFile(url);
        if (!file.exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getPath());
    }

    public synchronized void remove(String url) {
        File file = getFile(url);
        if (file.exists()) {
            file.delete();
        }
    }

    private void trimToSize() {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        long size = 0;
        for (File file : files) {
            size += file.length();
        }
        if (size <= maxSize) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                // Sorted oldest first by last-modified time; get does not touch the file, so
                // reading an entry does not save it from eviction.
                return Long.compare(f1.lastModified(), f2.lastModified());
            }
        });
        for (File file : files) {
            // Example: 12 MB against a 10 MB limit with oldest files of 1 MB and 3 MB deletes both
            // and stops at 8 MB.
            if (size <= maxSize) {
                break;
            }
            size -= file.length();
            file.delete();
        }
    }
}
