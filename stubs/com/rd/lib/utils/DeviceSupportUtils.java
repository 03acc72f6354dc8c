// Stand-in for the RD SDK DeviceSupportUtils.
package com.rd.lib.utils;

public class DeviceSupportUtils {
}
