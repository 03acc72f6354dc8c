// Stand-in for the RD SDK MiscUtils: value alignment and a file/asset existence check.
package com.rd.vecore.utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class MiscUtils {
    private static final String ASSET_PREFIX = "asset://";

    /** Rounds value up to a multiple of align (align > 0). */
    public static int alignValue(int value, int align) {
        if (align <= 0) {
            return value;
        }
        return (value + align - 1) / align * align;
    }

    /** A plain path must be an existing file; an "asset://" path must open from the assets. */
    public static boolean existsFile(Context context, String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        if (path.startsWith(ASSET_PREFIX)) {
            if (context == null) {
                return false;
            }
            try {
                String asset = path.substring(ASSET_PREFIX.length());
                InputStream in = context.getAssets().open(asset.startsWith("/") ? asset.substring(1) : asset);
                in.close();
                return true;
            } catch (IOException e) {
                return false;
            }
        }
        return new File(path).isFile();
    }
}
