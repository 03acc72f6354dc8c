// Stand-in for the RD SDK MiscUtils.
package com.rd.vecore.utils;

public class MiscUtils {
}
