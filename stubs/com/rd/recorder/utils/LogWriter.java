// Stand-in for the RD SDK recorder LogWriter: writes the recorder log to android.util.Log.
package com.rd.recorder.utils;

import android.util.Log;

public class LogWriter {
    private static final String TAG = "RecorderLog";

    public static void writeLog(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void writeThrowable(Throwable throwable) {
        Log.w(TAG, String.valueOf(throwable), throwable);
    }
}
