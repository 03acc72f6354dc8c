/*
 * Returns the screen's width and height in pixels, read from the display metrics of the given
 * context's resources.
 */
package com.android.soulsense.custom.mediapicker.utils;

import android.content.Context;

/**
 * Screen size helpers.
 */
public class ScreenUtils {
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
