package com.android.soulsense.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    /**
     * One toast is reused, so a new message replaces the visible one instead of queuing another.
     */
    public static Toast currentToast = null;

    public static void showToast(Context context, String message) {
        // Any failure is swallowed, and the caller gets no error.
        try {
            if(currentToast == null) {
                // 0 is LENGTH_SHORT. Only a new toast gets it; later calls here keep the shared
                // toast's current duration, which showLongToast may have set to long.
                currentToast = Toast.makeText(context.getApplicationContext(), message, 0);
            } else {
                currentToast.setText(message);
            }
            // 17 is Gravity.CENTER.
            currentToast.setGravity(17, 0, 0);
            currentToast.show();
        } catch (Exception e) {
        }

    }

    public static void showShortToast(Context context, String message) {
        try {
            if(currentToast == null) {
                currentToast = Toast.makeText(context.getApplicationContext(), message, 0);
            } else {
                currentToast.setText(message);
            }
            currentToast.setGravity(17, 0, 0);
            currentToast.show();
        } catch (Exception e) {
        }

    }

    public static void showLongToast(Context context, String message) {
        try {
            if(currentToast == null) {
                // 1 is LENGTH_LONG.
                currentToast = Toast.makeText(context.getApplicationContext(), message, 1);
            } else {
                currentToast.setText(message);
                currentToast.setDuration(1);
            }
            currentToast.setGravity(17, 0, 0);
            currentToast.show();
        } catch (Exception e) {
        }

    }

    public static void showToast(Context context, int messageId) {
        try {
            if(currentToast == null) {
                currentToast = Toast.makeText(context.getApplicationContext(), messageId, 1);
            } else {
                currentToast.setText(messageId);
            }
            currentToast.setGravity(17, 0, 0);
            currentToast.show();
        } catch (Exception e) {
        }

    }

    public static void showShortToast(Context context, int messageId) {
        try {
            if(currentToast == null) {
                currentToast = Toast.makeText(context.getApplicationContext(), messageId, 0);
            } else {
                currentToast.setText(messageId);
            }
            // Gravity is not set here, so this keeps whatever the previous caller set.
            currentToast.show();
        } catch (Exception e) {
        }

    }

    public static void clearCurrentToast() {
        // The next call then builds a fresh toast with its own duration.
        currentToast = null;
    }
}
