// Stand-in for the RD SDK recorder LogWriter: writes to android.util.Log.
package com.rd.recorder.utils;

public class LogWriter {
}
