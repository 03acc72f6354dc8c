// Stand-in for the RD SDK EditorUtils: editor settings (debug flag, temp path), MIME types by
// file extension, bitmap sample sizes and API-level checks.
package com.rd.xpk.editor.utils;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class EditorUtils {

    /** Paths the engine asks the app for. */
    public interface PathCallback {
        String getTempPath();

        String getTempFileNameForSdcard(String prefix, String suffix);

        String getFileLogPath();

        String getAssetsPath();
    }

    private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();

    static {
        String[][] types = {
                {"mp4", "video/mp4"}, {"m4v", "video/mp4"}, {"mov", "video/quicktime"}, {"3gp", "video/3gpp"},
                {"mkv", "video/x-matroska"}, {"webm", "video/webm"}, {"avi", "video/x-msvideo"}, {"ts", "video/mp2t"},
                {"flv", "video/x-flv"}, {"mp3", "audio/mpeg"}, {"aac", "audio/aac"}, {"m4a", "audio/mp4"},
                {"wav", "audio/x-wav"}, {"ogg", "audio/ogg"}, {"amr", "audio/amr"}, {"flac", "audio/flac"},
                {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"png", "image/png"}, {"gif", "image/gif"},
                {"webp", "image/webp"}, {"bmp", "image/bmp"}};
        for (String[] t : types) {
            MIME_TYPES.put(t[0], t[1]);
        }
    }

    private static boolean debuggable;
    private static String tempPath;
    private static Context appContext;

    public static void initialize(Context context, boolean isDebug, String path) {
        appContext = context == null ? null : context.getApplicationContext();
        debuggable = isDebug;
        tempPath = path;
    }

    public static boolean getDebuggable() {
        return debuggable;
    }

    /** The editor log file in the temp path, or null before initialize. */
    public static String getFileLogPath() {
        return tempPath == null ? null : new File(tempPath, "editor.log").getAbsolutePath();
    }

    /** The package name and the size in bytes of the installed APK, e.g. "pkg:1234567". */
    public static String getFormatPackageSizeInfo(Context context) {
        String source = context.getApplicationInfo().sourceDir;
        long size = source == null ? 0 : new File(source).length();
        return context.getPackageName() + ":" + size;
    }

    /** The MIME type for the file extension (also of "asset://" paths), or "" when unknown. */
    public static String getMimeType(String path) {
        if (path == null) {
            return "";
        }
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot == path.length() - 1) {
            return "";
        }
        String type = MIME_TYPES.get(path.substring(dot + 1).toLowerCase(Locale.US));
        return type == null ? "" : type;
    }

    /** The largest power-of-two sample size that keeps both sides at least the requested size. */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (reqWidth <= 0 || reqHeight <= 0) {
            return inSampleSize;
        }
        while (height / (inSampleSize * 2) >= reqHeight && width / (inSampleSize * 2) >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    public static boolean hasJellyBeanMR2() {
        return Build.VERSION.SDK_INT >= 18;
    }
}
