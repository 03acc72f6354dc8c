// Stand-in for the RD SDK FilePaths: the editor's base directory (given, or the app's external or
// internal files dir) with its temp, log and assets folders, and temp file names in it.
package com.rd.vecore.utils.editor;

import android.content.Context;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

public class FilePaths {
    private static final AtomicLong COUNTER = new AtomicLong();
    private static File base;

    public static void init(Context context, File baseDir) {
        File dir = baseDir;
        if (dir == null) {
            dir = context.getExternalFilesDir("rdve");
            if (dir == null) {
                dir = new File(context.getFilesDir(), "rdve");
            }
        }
        base = dir;
        mkdirs(base);
        mkdirs(new File(base, "temp"));
        mkdirs(new File(base, "log"));
        mkdirs(new File(base, "assets"));
    }

    private static void mkdirs(File f) {
        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }

    private static File base() {
        if (base == null) {
            base = new File(System.getProperty("java.io.tmpdir"), "rdve");
            mkdirs(base);
        }
        return base;
    }

    public static String basePath() {
        return base().getAbsolutePath();
    }

    public static String tempDir() {
        File f = new File(base(), "temp");
        mkdirs(f);
        return f.getAbsolutePath();
    }

    public static String logPath() {
        File f = new File(base(), "log");
        mkdirs(f);
        return f.getAbsolutePath();
    }

    public static String fileLogPath() {
        return new File(logPath(), "editor.log").getAbsolutePath();
    }

    public static String assetsPath() {
        File f = new File(base(), "assets");
        mkdirs(f);
        return f.getAbsolutePath();
    }

    /** A new file name in the temp directory: prefix, a unique number, "." and suffix. */
    public static String tempFileName(String prefix, String suffix) {
        String name = (prefix == null ? "" : prefix) + "_" + System.currentTimeMillis() + "_"
                + COUNTER.incrementAndGet();
        if (suffix != null && !suffix.isEmpty()) {
            name += suffix.startsWith(".") ? suffix : "." + suffix;
        }
        return new File(tempDir(), name).getAbsolutePath();
    }

    /** Deletes the temp files whose names start with prefix. */
    public static void resetPrefix(String prefix) {
        File[] files = new File(tempDir()).listFiles();
        if (files == null || prefix == null) {
            return;
        }
        for (File f : files) {
            if (f.isFile() && f.getName().startsWith(prefix)) {
                f.delete();
            }
        }
    }
}
