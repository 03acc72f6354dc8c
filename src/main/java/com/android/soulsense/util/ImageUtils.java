/*
 * Captures what an ImageView currently shows as a bitmap and stores it under a key in
 * ImageCacheManager's Local cache. It returns the key so callers can read the image back.
 */
package com.android.soulsense.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * 图片控件内容存入本地缓存
 */
public class ImageUtils {

    /**
     * 把控件当前显示的图片存入 ImageCacheManager 的 Local 缓存, 返回缓存键
     *
     * @param key 缓存键, 为空时按控件生成
     */
    public static String getViewImagePath(Context context, ImageView imageView, String key) {
        if (key == null) {
            // The default key is built from the package name and view id, so views sharing an id
            // share the key.
            key = context.getPackageName() + "_view_image_" + imageView.getId();
        }
        Drawable drawable = imageView.getDrawable();
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable != null) {
            // Non-bitmap drawables are rendered into a new bitmap. Math.max(1, …) covers drawables
            // such as plain colours, whose intrinsic size is -1.
            bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                    Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        } else {
            // With no drawable nothing is saved, but the key is still returned.
            return key;
        }
        ImageCacheManager.getInstance(context).saveBitmap(ImageCacheManager.CacheType.Local, key, bitmap);
        return key;
    }
}
