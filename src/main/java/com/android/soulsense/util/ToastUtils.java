/*
 * Shows messages through one shared Toast object. The first call creates it from the application
 * context with that method's duration; later calls change only its text and show it again.
 * showLongToast also switches its duration to long, and all but showShortToast(int) re-center it
 * each time. clearCurrentToast drops the reference so the next call builds a fresh Toast, and any
 * exception during creation or display is swallowed.
 */
package com.android.soulsense.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtils {
    /**
     * Public and shared by every method here, so a duration set by one call carries over to later
     * calls until it is cleared.
     */
    public static Toast currentToast = null;

    public static void showToast(Context context, String message) {
        try {
            if(currentToast == null) {
                // Only a new toast gets LENGTH_SHORT; later calls here keep the shared toast's
                // current duration, which showLongToast may have set to long.
                currentToast = Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT);
            } else {
                currentToast.setText(message);
            }
            currentToast.setGravity(Gravity.CENTER, 0, 0);
            currentToast.show();
        } catch (Exception e) {
        }

    }

    public static void showShortToast(Context context, String message) {
        try {
            if(currentToast == null) {
                // As with showToast(String), a reused toast is not reset to LENGTH_SHORT.
                currentToast = Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT);
            } else {
                currentToast.setText(message);
            }
            currentToast.setGravity(Gravity.CENTER, 0, 0);
            currentToast.show();
        } catch (Exception e) {
        }

    }

    public static void showLongToast(Context context, String message) {
        try {
            if(currentToast == null) {
                currentToast = Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG);
            } else {
                currentToast.setText(message);
                // From here the shared toast stays long for later showToast and showShortToast
                // calls, until the reference is cleared.
                currentToast.setDuration(Toast.LENGTH_LONG);
            }
            currentToast.setGravity(Gravity.CENTER, 0, 0);
            currentToast.show();
        } catch (Exception e) {
        }

    }

    public static void showToast(Context context, int messageId) {
        try {
            if(currentToast == null) {
                // A toast first created by this overload starts as LENGTH_LONG, unlike the String
                // overload, and later short calls keep it long.
                currentToast = Toast.makeText(context.getApplicationContext(), messageId, Toast.LENGTH_LONG);
            } else {
                currentToast.setText(messageId);
            }
            currentToast.setGravity(Gravity.CENTER, 0, 0);
            currentToast.show();
        } catch (Exception e) {
        }

    }

    public static void showShortToast(Context context, int messageId) {
        try {
            if(currentToast == null) {
                currentToast = Toast.makeText(context.getApplicationContext(), messageId, Toast.LENGTH_SHORT);
            } else {
                currentToast.setText(messageId);
            }
            // No setGravity here: a toast created by this overload has the default position, while
            // a reused one stays centered from earlier calls.
            currentToast.show();
        } catch (Exception e) {
        }

    }

    public static void clearCurrentToast() {
        // Forces the next show call to create a new Toast with that method's duration and gravity.
        currentToast = null;
    }
}
