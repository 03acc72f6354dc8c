// Stand-in for the RD SDK recorder DisplayUtils: the display rotation in degrees.
package com.rd.recorder.utils;

import android.content.Context;
import android.view.Surface;
import android.view.WindowManager;

public class DisplayUtils {

    public static int getDisplayRotation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm == null ? Surface.ROTATION_0 : wm.getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }
}
