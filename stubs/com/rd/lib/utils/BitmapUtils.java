// Stand-in for the RD SDK BitmapUtils: saves a bitmap to a file as PNG or JPEG.
package com.rd.lib.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

    public static void saveBitmapToFile(Bitmap bitmap, boolean isPng, int quality, String path) throws IOException {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            if (!bitmap.compress(isPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, quality, out)) {
                throw new IOException("Bitmap compress failed: " + path);
            }
            out.flush();
        } finally {
            out.close();
        }
    }
}
