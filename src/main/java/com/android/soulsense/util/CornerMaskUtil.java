/*
 * Makes a rounded-corner copy of a bitmap. It draws an anti-aliased rounded rectangle into a new
 * ARGB_8888 bitmap of the same size, then draws the source over it with SRC_IN, so only pixels
 * inside the rectangle survive.
 */
package com.android.soulsense.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * 圆角图片
 */
public class CornerMaskUtil {

    /**
     * 用圆角矩形遮罩裁出圆角图片
     *
     * @param color  遮罩颜色(不透明处理)
     * @param radius 圆角半径, 像素
     */
    public static Bitmap roundCorners(int color, Bitmap bitmap, int radius) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Alpha is forced to 0xFF so the mask is fully opaque; under SRC_IN only the mask's alpha
        // matters, and its colour is replaced by the bitmap's.
        paint.setColor(0xFF000000 | color);
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }
}
