// Stand-in for the RD SDK BitmapUtils: saves a bitmap to a file.
package com.rd.lib.utils;

public class BitmapUtils {
}
