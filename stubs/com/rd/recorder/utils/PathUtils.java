// Stand-in for the RD SDK recorder PathUtils: the cache directory and file names in it.
package com.rd.recorder.utils;

public class PathUtils {
}
