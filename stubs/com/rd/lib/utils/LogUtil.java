// Stand-in for the RD SDK LogUtil: logs through android.util.Log.
package com.rd.lib.utils;

public class LogUtil {
}
