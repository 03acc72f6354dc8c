// Stand-in for the RD SDK LogUtil: logs through android.util.Log under a settable tag; info
// lines only while debugging is enabled.
package com.rd.lib.utils;

import android.util.Log;

public class LogUtil {
    private static String tag = "RdLog";
    private static boolean debug;

    public static void enableDebug(boolean enable) {
        debug = enable;
    }

    public static void setTag(String newTag) {
        if (newTag != null) {
            tag = newTag;
        }
    }

    public static void i(String subTag, String msg) {
        if (debug) {
            Log.i(tag, subTag + ": " + msg);
        }
    }

    public static void w(String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String subTag, String msg) {
        Log.e(tag, subTag + ": " + msg);
    }
}
