// Stand-in for the RD SDK recorder DisplayUtils.
package com.rd.recorder.utils;

public class DisplayUtils {
}
