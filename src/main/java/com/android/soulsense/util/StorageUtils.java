/*
 * Checks whether primary external storage is mounted and builds directory paths under its root.
 * getExternalPath always returns a path ending in the platform separator, so callers can append
 * file names directly.
 */
package com.android.soulsense.util;

import android.os.Environment;

import java.io.File;

public class StorageUtils {
    public static boolean isExternalStorageMounted() {
        boolean mounted = false;

        // Any exception from the platform call is swallowed, and the result stays false.
        try {
            String state = Environment.getExternalStorageState();
            if(state != null) {
                // "mounted" is the value of Environment.MEDIA_MOUNTED; every other state counts as
                // not mounted.
                mounted = state.equals("mounted");
            }
        } catch (Exception e) {
        }

        return mounted;
    }

    public static String getExternalPath(String subPath) {
        String path = Environment.getExternalStorageDirectory().getPath();
        path = ensureTrailingSeparator(path);
        if(subPath != null) {
            // Strips one leading separator so it doesn't double with the root's trailing one:
            // "/a/b" becomes "a/b/", giving root + "a/b/".
            if(subPath.length() > 1 && subPath.startsWith(File.separator)) {
                subPath = subPath.substring(1);
            }

            if(!subPath.endsWith(File.separator)) {
                subPath = subPath + File.separator;
            }

            path = path + subPath;
        }

        return path;
    }

    /**
     * Null passes through as null; a separator is appended only when missing, so applying it twice
     * gives the same result.
     */
    public static String ensureTrailingSeparator(String path) {
        if(path == null) {
            path = null;
        } else if(!path.endsWith(File.separator)) {
            path = path + File.separator;
        }

        return path;
    }
}
