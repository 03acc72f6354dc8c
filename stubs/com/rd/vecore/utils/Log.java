// Stand-in for the RD SDK Log: logs through android.util.Log.
package com.rd.vecore.utils;

public class Log {
}
