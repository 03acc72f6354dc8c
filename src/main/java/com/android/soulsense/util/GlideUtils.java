/*
 * Loads images into ImageView targets through Glide, each public method applying one fixed preset:
 * scaling, thumbnail fraction, placeholder or error drawable, disk-cache strategy and, for some, a
 * cache-key signature or a circular transformation. Every Context-taking method first drops the
 * request when the Context is null or is an Activity already destroyed, while the Fragment variant
 * checks the fragment instead. The nested CircleCrop transformation is built fresh for each circle
 * request. It turns each decoded bitmap into a square one holding a circle, with an optional
 * stroked border.
 */
package com.android.soulsense.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.android.soulsense.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.signature.StringSignature;

import java.lang.ref.WeakReference;

/**
 *   Glide加载图片容错处理的工具类
 */
public class GlideUtils {

    public static void loadImage(Context context, String img, ImageView picture) {
        // Because && binds tighter than ||, this reads as a null context, or an Activity that is
        // destroyed on API 17 and later. isDestroyed only exists from API 17, so on older devices
        // a finished Activity is not caught here. Every Context-taking loader below repeats this
        // guard, and returning early leaves the ImageView unchanged.
        if (context == null || Build.VERSION.SDK_INT >= 17 && context instanceof Activity && ((Activity) context).isDestroyed()) {
            return;
        }
        // centerCrop scales the image to fill the view and trims the overflow. thumbnail(0.5f)
        // also requests a half-size version, which is shown until the full image arrives, and
        // crossFade animates the change.
        Glide.with(context)
                .load(img)
                .centerCrop()
                .crossFade()
                .thumbnail(0.5f)
                .into(picture);
    }

    public static void loadImageSource(Context context, String img, ImageView picture) {
        if (context == null || Build.VERSION.SDK_INT >= 17 && context instanceof Activity && ((Activity) context).isDestroyed()) {
            return;
        }
        // DiskCacheStrategy.SOURCE keeps only the original downloaded data on disk, so each later
        // use decodes and transforms again from that data.
        Glide.with(context)
                .load(img)
                .centerCrop()
                .crossFade()
                .thumbnail(0.5f)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(picture);
    }

    public static void loadBitmap(Context context, String img, ImageView picture) {
        if (context == null || Build.VERSION.SDK_INT >= 17 && context instanceof Activity && ((Activity) context).isDestroyed()) {
            return;
        }
        // fitCenter scales the whole image to fit inside the view without cropping, so empty bands
        // may remain on two sides.
        Glide.with(context)
                .load(img)
                .fitCenter()
                .crossFade()
                .thumbnail(0.5f)
                .into(picture);
    }

    public static void loadThumbnail(Context context, String img, ImageView picture) {
        if (context == null || Build.VERSION.SDK_INT >= 17 && context instanceof Activity && ((Activity) context).isDestroyed()) {
            return;
        }
        // A 0.2 thumbnail is sized at one fifth of the target, so for a 500 px wide view the
        // thumbnail is decoded about 100 px wide.
        Glide.with(context)
                .load(img)
                .centerCrop()
                .crossFade()
                .thumbnail(0.2f)
                .into(picture);
    }

    public static void loadResourceImage(Context context, int img, ImageView picture) {
        if (context == null || Build.VERSION.SDK_INT >= 17 && context instanceof Activity && ((Activity) context).isDestroyed()) {
            return;
        }
        // img is an Android resource id here, and the same drawable serves as the placeholder
        // while loading and as the error image if loading fails.
        Glide.with(context)
                .load(img)
                .centerCrop()
                .crossFade()
                .thumbnail(0.2f)
                .placeholder(R.mipmap.ic_album_none)
                .error(R.mipmap.ic_album_none)
                .into(picture);
    }

    public static void loadImageWithPlaceholder(Context context, String coverUrl, ImageView imageView, int drawableId) {
        if (context == null || Build.VERSION.SDK_INT >= 17 && context instanceof Activity && ((Activity) context).isDestroyed()) {
            return;
        }
        // The caller supplies the placeholder drawable, and only the original source data is
        // written to the disk cache.
        Glide.with(context)
                .load(coverUrl)
                .centerCrop()
                .crossFade()
                .placeholder(drawableId)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(imageView);
    }

    public static void loadBitmapWithPlaceholder(Context context, String coverUrl, ImageView imageView, int drawableId) {
        if (context == null || Build.VERSION.SDK_INT >= 17 && context instanceof Activity && ((Activity) context).isDestroyed()) {
            return;
        }
        // This is the fitCenter counterpart of loadImageWithPlaceholder, so the whole image stays
        // visible inside the view.
        Glide.with(context)
                .load(coverUrl)
                .fitCenter()
                .crossFade()
                .placeholder(drawableId)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(imageView);
    }

    public static void loadImageWithTimestampKey(Context context, String coverUrl, ImageView imageView, int drawableId) {
        if (context == null || Build.VERSION.SDK_INT >= 17 && context instanceof Activity && ((Activity) context).isDestroyed()) {
            return;
        }
        // Using currentTimeMillis as the signature gives a new cache key to each call made in a
        // different millisecond. Cached copies from earlier calls are then not reused, and the
        // image is fetched again.
        Glide.with(context)
                .load(coverUrl)
                .centerCrop()
                .crossFade()
                .placeholder(drawableId)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .signature(new StringSignature(
                        String.valueOf(System.currentTimeMillis())))
                .into(imageView);
    }

    public static void loadDefaultImage(Context context, String img, ImageView picture) {
        if (context == null || Build.VERSION.SDK_INT >= 17 && context instanceof Activity && ((Activity) context).isDestroyed()) {
            return;
        }
        // ic_default_new is used both while loading and on failure.
        Glide.with(context)
                .load(img)
                .centerCrop()
                .crossFade()
                .placeholder(R.mipmap.ic_default_new)
                .error(R.mipmap.ic_default_new)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(picture);
    }

    public static void loadMidImage(Context context, String img, ImageView picture) {
        if (context == null || Build.VERSION.SDK_INT >= 17 && context instanceof Activity && ((Activity) context).isDestroyed()) {
            return;
        }
        Glide.with(context)
                .load(img)
                .centerCrop()
                .crossFade()
                .placeholder(R.mipmap.ic_default_mid)
                .into(picture);
    }

    public static void loadBackgroundImage(Context context, String img, String fileName, ImageView picture) {
        if (context == null || Build.VERSION.SDK_INT >= 17 && context instanceof Activity && ((Activity) context).isDestroyed()) {
            return;
        }
        // This combines fitCenter, a half-size thumbnail and source caching, with ic_default_bg as
        // both placeholder and error image.
        Glide.with(context)
                .load(img)
                .fitCenter()
                .crossFade()
                .placeholder(R.mipmap.ic_default_bg)
                .error(R.mipmap.ic_default_bg)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .thumbnail(0.5f)
                .into(picture);
    }

    public static void loadBitmapThumbnail(Context context, String img, ImageView picture) {
        if (context == null || Build.VERSION.SDK_INT >= 17 && context instanceof Activity && ((Activity) context).isDestroyed()) {
            return;
        }
        // This is the fitCenter form of loadThumbnail, with a one-fifth thumbnail and source-only
        // disk caching.
        Glide.with(context)
                .load(img)
                .fitCenter()
                .crossFade()
                .thumbnail(0.2f)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(picture);
    }

    public static void loadB2cImage(Context context, String img, ImageView picture) {
        if (context == null || Build.VERSION.SDK_INT >= 17 && context instanceof Activity && ((Activity) context).isDestroyed()) {
            return;
        }
        // The placeholder is set before crossFade, but Glide applies both regardless of call
        // order.
        Glide.with(context)
                .load(img)
                .centerCrop()
                .placeholder(R.mipmap.ic_b2c_load_00)
                .crossFade()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(picture);
    }

    public static void loadResourceImageWithPlaceholder(Context context, int img, ImageView picture, int drawableId) {
        if (context == null || Build.VERSION.SDK_INT >= 17 && context instanceof Activity && ((Activity) context).isDestroyed()) {
            return;
        }
        // This is the resource-id form of loadImageWithPlaceholder, with the placeholder chosen by
        // the caller.
        Glide.with(context)
                .load(img)
                .centerCrop()
                .crossFade()
                .placeholder(drawableId)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(picture);
    }

    /**
     * This overload guards on the Fragment instead of a Context: it does nothing when the fragment
     * is null, detached or has no activity.
     */
    public static void loadImageForFragment(Fragment fragment, String img, ImageView picture, int drawableId) {
        // getActivity is checked as well as isDetached, so a fragment that is not attached to an
        // activity gets no request.
        if (fragment == null || fragment.isDetached() || fragment.getActivity() == null) {
            return;
        }
        WeakReference<ImageView> imageViewWeakReference = new WeakReference<ImageView>(picture);
        ImageView iv = imageViewWeakReference.get();
        // iv can be null only when picture itself is null, because the parameter keeps a strong
        // reference for the whole call. This therefore returns early for a null view.
        if (iv == null) {
            return;
        }
        // Glide.with(fragment) ties the request to the fragment's lifecycle. Integer.MIN_VALUE is
        // Glide's Target.SIZE_ORIGINAL, so the image is decoded at its full size rather than at
        // the view's size.
        Glide.with(fragment)
                .load(img)
                .crossFade()
                .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
                .placeholder(drawableId)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(picture);
    }

    public static void loadImageResized(Context context, String img, int width, int height, ImageView picture) {
        if (context == null || Build.VERSION.SDK_INT >= 17 && context instanceof Activity && ((Activity) context).isDestroyed()) {
            return;
        }
        // override makes the decode target width by height pixels instead of the view size. For
        // example, 200 and 200 give a 200x200 center-cropped bitmap whatever the view measures.
        Glide.with(context)
                .load(img)
                .centerCrop()
                .placeholder(R.mipmap.ic_default_new)
                .error(R.mipmap.ic_default_new)
                .override(width, height)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(picture);
    }

    public static void loadImageById(Context context, final Integer img, ImageView picture) {
        if (context == null || Build.VERSION.SDK_INT >= 17 && context instanceof Activity && ((Activity) context).isDestroyed()) {
            return;
        }
        // Glide treats an Integer passed to load as a resource id, and this call sets no crop or
        // fit preset.
        Glide.with(context)
                .load(img)
                .crossFade()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(picture);
    }

    /**
     * 带描边的圆形图加载
     */
    public static void loadRoundedImage(Context context, String img, ImageView picture, int drawableId) {
        if (context == null || Build.VERSION.SDK_INT >= 17 && context instanceof Activity && ((Activity) context).isDestroyed()) {
            return;
        }
        // CircleCrop gets a 2 dp border drawn in color_000000, whose value is resolved from
        // resources here.
        Glide.with(context)
                .load(img)
                .centerCrop()
                .crossFade()
                .placeholder(drawableId)
                .transform(new CircleCrop(context, 2, context.getResources().getColor(
                        R.color.color_000000)))
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(picture);
    }

    /**
     * 圆形图加载
     */
    public static void loadCircleImage(Context context, String img, ImageView picture, int drawableId) {
        if (context == null || Build.VERSION.SDK_INT >= 17 && context instanceof Activity && ((Activity) context).isDestroyed()) {
            return;
        }
        // A border width of 0 makes CircleCrop skip the stroke, so only the filled circle is
        // drawn.
        Glide.with(context)
                .load(img)
                .centerCrop()
                .crossFade()
                .placeholder(drawableId)
                .transform(new CircleCrop(context, 0, context.getResources().getColor(R.color.color_000000)))
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(picture);
    }

    /**
     * 圆形图加载，每次使用新的签名以刷新缓存
     */
    public static void loadCircleImageWithTimestamp(Context context, String img, ImageView picture, int drawableId) {
        if (context == null || Build.VERSION.SDK_INT >= 17 && context instanceof Activity && ((Activity) context).isDestroyed()) {
            return;
        }
        // The timestamp signature gives each call its own cache key.
        Glide.with(context)
                .load(img)
                .centerCrop()
                .crossFade()
                .placeholder(drawableId)
                .transform(new CircleCrop(context, 0, context.getResources().getColor(R.color.color_000000)))
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .signature(new StringSignature(String.valueOf(
                        System.currentTimeMillis())))
                .into(picture);
    }

    /**
     * 裁剪成圆形并可绘制描边的变换
     */
    static class CircleCrop extends BitmapTransformation {

        // 描边的paint
        private Paint borderPaint;
        // 描边的宽度，px
        private float borderWidth;

        /**
         * borderWidthDp is multiplied by the system display density, not the context's, so 2 dp at
         * density 3.0 gives a 6 px stroke. The border Paint is built once here and reused by each
         * cropCircle call on this instance.
         */
        public CircleCrop(Context context, int borderWidthDp, int borderColorRes) {
            super(context);
            float density = Resources.getSystem().getDisplayMetrics().density;
            borderWidth = borderWidthDp * density;
            borderPaint = new Paint();
            borderPaint.setDither(true);
            borderPaint.setAntiAlias(true);
            borderPaint.setColor(borderColorRes);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(borderWidth);
        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            // outWidth and outHeight are not used, so the output size depends on the source alone.
            return cropCircle(pool, toTransform);
        }

        /**
         * A null source returns null. Otherwise the result is a size-by-size ARGB_8888 bitmap,
         * where size is the shorter source side minus half the border width, truncated to int. For
         * a 100x80 source with a 4 px border: size = (int)(80 - 2) = 78, x = 11, y = 1, squared is
         * the 74x74 region at (11,1), the filled circle has radius 39 centered at (39,39), and the
         * border is stroked at radius 37.
         */
        private Bitmap cropCircle(BitmapPool pool, Bitmap source) {
            if (source == null) {
                return null;
            }
            // 最小边
            int size = (int) (Math.min(source.getWidth(), source.getHeight()) - borderWidth / 2);
            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;
            // 剪切成正方形
            Bitmap squared = Bitmap.createBitmap(source, x, y, (int) (size - borderWidth), (int) (size - borderWidth));
            //计算图片缩放比
            float scale = (float) (size * 1.0 / source.getWidth());
            // pool.get reuses a pooled bitmap of matching size and config, and a null return means
            // none was available, so a new one is allocated.
            Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);
            if (result == null) {
                result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            }
            // 创建画布
            Canvas canvas = new Canvas(result);
            // The shader paints squared from the canvas origin without scaling, and CLAMP repeats
            // its edge pixels wherever the circle reaches past the bitmap's sides.
            Paint paint = new Paint();
            // 创建着色器
            BitmapShader shader = new BitmapShader(squared, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
            // 画笔着色器
            paint.setShader(shader);
            paint.setAntiAlias(true);
            // pl is both the center coordinate and the radius, so the circle touches all four
            // edges of result.
            float pl = size / 2f;
            // 绘制圆
            canvas.drawCircle(pl, pl, pl, paint);
            // The constructor always sets borderPaint, so this effectively tests borderWidth, and
            // a border width of 0 draws no stroke.
            if (borderPaint != null && borderWidth > 0) {
                // A stroke is centered on its path, so radius size/2 - borderWidth/2 puts its
                // outer edge at the bitmap edge; in the example, a 4 px stroke at radius 37 spans
                // 35 to 39.
                float rF = size / 2f - borderWidth / 2;
                // 减去border宽度的一半
                canvas.drawCircle(pl, pl, rF, borderPaint);
            }
            return result;
        }

        @Override
        public String getId() {
            // The id includes the border width and color, so instances with different borders
            // report different ids.
            return getClass().getName() + "." + borderWidth + "." + borderPaint.getColor();
        }
    }
}
