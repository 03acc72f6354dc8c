// Stand-in for the RD SDK recorder PathUtils: the recorder's cache directory and new file names in it.
package com.rd.recorder.utils;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

public class PathUtils {
    private static final AtomicLong COUNTER = new AtomicLong();
    private static String cachePath;

    /** A null or empty path keeps the system temp directory. */
    public static void setCachePath(String path) {
        cachePath = path == null || path.isEmpty() ? null : path;
        if (cachePath != null) {
            new File(cachePath).mkdirs();
        }
    }

    private static String getCachePath() {
        return cachePath != null ? cachePath : System.getProperty("java.io.tmpdir");
    }

    /** A new file in the cache directory with the given extension. */
    public static String createFilePath(String extension) {
        String name = "rec_" + System.currentTimeMillis() + "_" + COUNTER.incrementAndGet();
        if (extension != null && !extension.isEmpty()) {
            name += "." + extension;
        }
        return new File(getCachePath(), name).getAbsolutePath();
    }
}
