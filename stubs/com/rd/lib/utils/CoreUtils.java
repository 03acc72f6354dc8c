// Stand-in for the RD SDK CoreUtils: display metrics, API-level and network checks.
package com.rd.lib.utils;

public class CoreUtils {
}
