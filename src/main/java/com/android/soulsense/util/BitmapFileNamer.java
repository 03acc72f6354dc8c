/*
 * Names a bitmap after the SHA-1 digest of its JPEG encoding: the bitmap is compressed into
 * memory, Sha1Utils turns the bytes into lowercase hex, and ".jpg" is appended, so the same
 * encoded bytes always give the same name.
 */
package com.android.soulsense.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public class BitmapFileNamer {
    public static String jpgFileName(Bitmap bitmap) throws NoSuchAlgorithmException, IOException {
        return sha1OfJpeg(bitmap) + ".jpg";
    }

    private static String sha1OfJpeg(Bitmap bitmap) throws NoSuchAlgorithmException, IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The quality value feeds into the hash, so changing 100 changes every name derived here.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        String hash = Sha1Utils.sha1Hex(stream.toByteArray());
        stream.close();
        return hash;
    }
}
