// Stand-in for the RD SDK DeviceSupportUtils: whether the encoder can make every frame a key
// frame. There is no device encoder here, so it cannot.
package com.rd.lib.utils;

public class DeviceSupportUtils {

    public static boolean checkSupportAllKeyFrame() {
        return false;
    }
}
