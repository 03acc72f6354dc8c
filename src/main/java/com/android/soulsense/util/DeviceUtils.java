/*
 * Answers device questions from Android system services: whether a network is usable, whether the
 * active network is Wi-Fi, and the screen size. getScreenSize draws on getDisplayMetrics, which
 * replaces the regular width and height with the raw display size when the raw getters can be
 * called by reflection.
 */
package com.android.soulsense.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DeviceUtils {

    private static long lastUpdateTime = -1;

    /**
     * Returns false when the connectivity service is unavailable, when there is no active network,
     * or when the active network is not connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        }
        return false;
    }

    /**
     * Returns {width, height} in pixels, taken from getDisplayMetrics, so the values are the raw
     * size when that lookup succeeds.
     */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics displayMetrics = getDisplayMetrics(context);
        return new int[] { displayMetrics.widthPixels, displayMetrics.heightPixels };
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        Display display = windowManager.getDefaultDisplay();
        int realWidth = displayMetrics.widthPixels;
        int realHeight = displayMetrics.heightPixels;
        // Prefer the raw display size; keep the regular metrics when the getters are unavailable
        try {
            // getRawHeight is looked up before either call runs, so a missing height getter leaves
            // both dimensions at their regular values.
            Method rawHeight = Display.class.getMethod("getRawHeight");
            realWidth = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
            realHeight = (Integer) rawHeight.invoke(display);
        } catch (SecurityException e) {
        } catch (NoSuchMethodException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
        // The raw values are written back into the same metrics object, so callers get the density
        // fields from getMetrics together with the raw size.
        displayMetrics.widthPixels = realWidth;
        displayMetrics.heightPixels = realHeight;

        return displayMetrics;
    }

    /**
     * Returns true only when an active network exists and its type is TYPE_WIFI; without a
     * connectivity service or an active network it returns false.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(conn != null) {
            NetworkInfo info = conn.getActiveNetworkInfo();
            if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
                return true;
            }
        }
        return false;
    }

}
