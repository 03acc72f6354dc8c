/*
 * Turns a media URI into a filesystem path, and saves bitmaps through BitmapUtil to two fixed
 * paths from StoragePaths. Each save uses the same path for its kind, and the method returns that
 * path to the caller.
 */
package com.android.soulsense.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * 分享用图片的本地保存, 以及媒体库地址转文件路径
 */
public class ImageStorage {

    /**
     * content:// 地址转为文件路径, 其它地址返回其路径部分
     */
    public static String getRealPathFromUri(Context context, Uri uri) {
        if ("content".equals(uri.getScheme())) {
            // Queries the content resolver for the DATA column. null is returned when the query
            // yields no cursor or no rows, and the cursor is closed in either case.
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                    }
                } finally {
                    cursor.close();
                }
            }
            return null;
        }
        return uri.getPath();
    }

    /**
     * 存为 launch.png, 返回路径
     */
    public static String savePng(Bitmap bitmap) {
        BitmapUtil.saveBitmap(bitmap, StoragePaths.launchImagePath);
        return StoragePaths.launchImagePath;
    }

    /**
     * 存为 battle.jpg, 返回路径
     */
    public static String saveJpg(Bitmap bitmap) {
        BitmapUtil.saveBitmap(bitmap, StoragePaths.battleImagePath);
        return StoragePaths.battleImagePath;
    }
}
