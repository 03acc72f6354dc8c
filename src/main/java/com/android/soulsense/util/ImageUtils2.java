/*
 * Identifies an image file's format from its first three bytes. getFileHeader reads them,
 * bytesToHex turns them into a six-character uppercase hex string, and getImageType looks that
 * string up in a two-entry map. The result is null for any other header or an unreadable file.
 */
package com.android.soulsense.util;

import android.content.Context;

import com.android.soulsense.modle.ImageListInfo;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

public class ImageUtils2 {


    public static void showImageList(Context context, ImageListInfo imageListInfo) {
    }

    /**
     * 根据文件头判断图片类型
     */
    public static String getImageType(String filePath) {
        HashMap<String, String> mFileTypes = new HashMap<String, String>();
        mFileTypes.put("FFD8FF", "jpg");
        mFileTypes.put("89504E", "png");
        String fileType = getFileHeader(filePath);
        return mFileTypes.get(fileType);
    }

    public static String getFileHeader(String filePath) {
        FileInputStream is = null;
        String value = null;
        try {
            is = new FileInputStream(filePath);
            // The count returned by read is not checked, so for a file shorter than three bytes
            // the unread slots stay 0 and still produce six hex characters.
            byte[] b = new byte[3];
            // 读取文件的前3个字节
            is.read(b, 0, b.length);
            // Any exception, such as a missing file, skips this line and leaves value null.
            value = bytesToHex(b);
        } catch (Exception e) {
        } finally {
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return value;

    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder();
        if (bytes == null || bytes.length <= 0) {
            return null;
        }
        for (int i = 0; i < bytes.length; i++) {
            // The & 0xFF mask maps a negative byte such as -1 to 255, so toHexString gives FF
            // rather than eight characters.
            int v = bytes[i] & 0xFF;
            String hv = Integer.toHexString(v).toUpperCase();
            // Single-digit values get a leading zero, turning 8 into 08, so every byte takes
            // exactly two characters.
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

}
