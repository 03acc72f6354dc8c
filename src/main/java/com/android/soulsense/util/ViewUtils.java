/*
 * Converts dp to pixels, reads screen size and status-bar height, edits view layout params, pads
 * numbers to two digits, and sizes image views to fit a 230dp box. The dp conversions multiply by
 * display density and add 0.5 before truncating, which rounds non-negative results to the nearest
 * pixel. The margin and size setters act only on views whose params are MarginLayoutParams, then
 * request layout. The image-sizing methods write the params directly and request nothing.
 */
package com.android.soulsense.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class ViewUtils {
    public static int dp2px(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // For example, 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px.
        return (int)((float)dp * density + 0.5F);
    }

    public static int dp2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int)(dp * density + 0.5F);
    }

    /**
     * Reads the default display's metrics through the WindowManager system service; the height
     * method works the same way.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    public static void setMargins(View view, int left, int top, int right, int bottom) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view with no params, or with params of another type, is left unchanged with no error.
        if(params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
            marginParams.setMargins(left, top, right, bottom);
            view.requestLayout();
        }

    }

    /**
     * Height comes before width in the arguments, the reverse of the usual order.
     */
    public static void setSize(View view, int height, int width) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if(params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
            marginParams.height = height;
            marginParams.width = width;
            view.requestLayout();
        }

    }

    public static void setMarginsAndSize(View view, int left, int top, int right, int bottom, int height, int width) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if(params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
            marginParams.setMargins(left, top, right, bottom);
            // Zero means "keep the current value", so this method can't set a size to 0; margins
            // are always applied.
            if(height != 0) {
                marginParams.height = height;
            }

            if(width != 0) {
                marginParams.width = width;
            }

            view.requestLayout();
        }

    }

    public static int dp2pxOrZero(Context context, float dp) {
        // Non-positive dp returns 0 without touching the context.
        if(dp <= 0.0F) {
            return 0;
        } else {
            float density = context.getResources().getDisplayMetrics().density;
            return (int)(dp * density + 0.5F);
        }
    }

    public static String padTwoDigits(int value) {
        // Negative values are also prefixed: -5 becomes "0-5".
        return value < 10?"0" + value:String.valueOf(value);
    }

    public static String clampTwoDigits(int value) {
        // Above 99 the last digit is dropped, so 123 gives "12" and 1000 gives "100"; 7 gives
        // "07".
        return value > 99?String.valueOf(value / 10):(value <= 9?"0" + value:String.valueOf(value));
    }

    public static int getStatusBarHeight(Context context) {
        try {
            // Looks up the framework's status_bar_height dimension by name; id 0 or any exception
            // falls back to 25 dp.
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            return resourceId > 0?context.getResources().getDimensionPixelSize(resourceId):dp2px(context, 25);
        } catch (Exception e) {
            e.printStackTrace();
            return dp2px(context, 25);
        }
    }

    // Fits the image into a 230dp box, keeping the short side at least 0.382 of the long side
    public static void adjustViewSize(Context context, int imageWidth, int imageHeight, View view) {
        int width = dp2px(context, 230);
        int height = dp2px(context, 230);
        // For a 400x100 image at density 2 the box is 460 px; 0.25 is not above 0.382, so height
        // becomes (int)(460 × 0.382) = 175.
        if(imageWidth > imageHeight) {
            if(imageHeight * 1.0 / imageWidth > 0.382) {
                height = (int)(width * imageHeight * 1.0 / imageWidth);
            } else {
                height = (int)(width * 0.382);
            }
        } else if(imageWidth * 1.0 / imageHeight > 0.382) {
            width = (int)(height * imageWidth * 1.0 / imageHeight);
        } else {
            width = (int)(height * 0.382);
        }

        // The params must be non-null; the new size takes effect only at the next layout pass,
        // since nothing requests one here.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        params.width = width;
    }

    public static void loadAdaptedImage(Context context, RelativeLayout layout, ImageView imageView, ArrayList<String> imageUrls, int imageWidth, int imageHeight) {
        int width = dp2px(context, 230);
        int height = dp2px(context, 230);
        // For a 100x300 image at density 2 the ratio is 0.333, so width becomes (int)(460 × 0.382)
        // = 175 and height stays 460.
        if(imageWidth > imageHeight) {
            if(imageHeight * 1.0 / imageWidth > 0.382) {
                height = (int)(width * imageHeight * 1.0 / imageWidth);
            } else {
                height = (int)(width * 0.382);
            }
        } else if(imageWidth * 1.0 / imageHeight > 0.382) {
            width = (int)(height * imageWidth * 1.0 / imageHeight);
        } else {
            width = (int)(height * 0.382);
        }

        ViewGroup.LayoutParams imageParams = imageView.getLayoutParams();
        ViewGroup.LayoutParams layoutParams = null;
        // A null container is skipped and only the image view is sized.
        if(layout != null) {
            layoutParams = layout.getLayoutParams();
            layoutParams.height = height;
            layoutParams.width = width;
        }

        imageParams.height = height;
        imageParams.width = width;
        // Only the first URL is loaded, at the computed pixel size; imageUrls must have at least
        // one entry, or get(0) throws.
        GlideUtils.loadImageResized(context, imageUrls.get(0), width, height, imageView);
    }
}
