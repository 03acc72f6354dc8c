// Stand-in for the RD SDK ThreadPoolUtils: runs tasks on thread pools.
package com.rd.lib.utils;

public class ThreadPoolUtils {
}
