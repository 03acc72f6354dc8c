/*
 * Static helpers around Bitmap for decoding, scaling and cropping, joining two bitmaps, fitting
 * into bounds and writing to disk. saveBitmap and BitmapDiskCache.put both end in writeBitmap,
 * which compresses into a stream closed in finally.
 */
package com.android.soulsense.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片工具: 读取, 缩放裁剪, 拼接, 保存
 */
public class BitmapUtil {

    public static Bitmap loadBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * 按scale缩放后裁出 (left, top) - (right, bottom) 区域
     */
    public static Bitmap cropBitmap(Bitmap bitmap, float scale, int right, int bottom, int top, int left) {
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        int x = Math.max(0, Math.min(left, scaled.getWidth() - 1));
        int y = Math.max(0, Math.min(top, scaled.getHeight() - 1));
        // right and bottom are absolute edges, not sizes. Example: 400x300 at scale 0.5 becomes
        // 200x150; left 50, top 20, right 300, bottom 100 give x 50, y 20, width 200-50=150,
        // height 100-20=80.
        int width = Math.min(right, scaled.getWidth()) - x;
        int height = Math.min(bottom, scaled.getHeight()) - y;
        // With the origin clamped inside the image and sizes at least 1, an empty or inverted box
        // yields a 1-pixel strip instead of an exception.
        return Bitmap.createBitmap(scaled, x, y, Math.max(1, width), Math.max(1, height));
    }

    /**
     * 左右拼接
     *
     * @param recycle 拼接后是否回收原图
     */
    public static Bitmap mergeBitmapsHorizontally(Bitmap left, Bitmap right, boolean recycle) {
        // Width is the sum and height the taller one; in the new ARGB_8888 bitmap the shorter
        // image leaves a transparent strip below it.
        Bitmap result = Bitmap.createBitmap(left.getWidth() + right.getWidth(),
                Math.max(left.getHeight(), right.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(left, 0, 0, null);
        canvas.drawBitmap(right, left.getWidth(), 0, null);
        // Recycling waits until both draws are done, since drawing a recycled bitmap throws.
        if (recycle) {
            left.recycle();
            right.recycle();
        }
        return result;
    }

    /**
     * 上下拼接
     *
     * @param recycle 拼接后是否回收原图
     */
    public static Bitmap mergeBitmapsVertically(Bitmap top, Bitmap bottom, boolean recycle) {
        // Height is the sum and width the wider one, so the narrower image leaves a transparent
        // strip to its right.
        Bitmap result = Bitmap.createBitmap(Math.max(top.getWidth(), bottom.getWidth()),
                top.getHeight() + bottom.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(top, 0, 0, null);
        canvas.drawBitmap(bottom, 0, top.getHeight(), null);
        if (recycle) {
            top.recycle();
            bottom.recycle();
        }
        return result;
    }

    /**
     * 保存到path, ".png" 存为PNG, 其余存为JPEG
     */
    public static void saveBitmap(Bitmap bitmap, String path) {
        File file = new File(path);
        if (file.getParentFile() != null && !file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        // The check is case-insensitive, so "A.PNG" saves as PNG; every other name gets JPEG at
        // quality 90.
        Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        writeBitmap(bitmap, file, format, 90);
    }

    /**
     * 以format/quality写入file (目录须已存在), 出错只打印
     */
    static void writeBitmap(Bitmap bitmap, File file, Bitmap.CompressFormat format, int quality) {
        FileOutputStream out = null;
        // An IOException from opening, flushing or closing is printed and swallowed; the method
        // returns normally either way.
        try {
            out = new FileOutputStream(file);
            bitmap.compress(format, quality, out);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 等比缩放到 width x height 之内
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        // The smaller ratio makes both sides fit, and small images are enlarged too. Example:
        // 800x400 into 200x200 gives min(0.25, 0.5)=0.25, so 200x100.
        float scale = Math.min(width * 1f / bitmap.getWidth(), height * 1f / bitmap.getHeight());
        // Each side is at least 1, so a very thin image never rounds to a zero dimension.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }
}
