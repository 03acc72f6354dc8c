/*
 * File helpers on plain java.io: writing a stream to a file, and copying and deleting files.
 * copyFile reuses writeStream by opening the source as a FileInputStream.
 */
package com.android.soulsense.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件工具: 写入流, 复制, 删除
 */
public class FileUtils2 {

    /**
     * 把流写入文件, 写完关闭两端
     */
    public static void writeStream(InputStream inputStream, File file) throws IOException {
        // Missing parent folders are created first, so FileOutputStream doesn't fail on a new
        // path.
        if (file.getParentFile() != null && !file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
        } finally {
            if (out != null) {
                out.close();
            }
            inputStream.close();
        }
    }

    /**
     * 复制文件, 失败时只打印异常
     */
    public static void copyFile(String srcPath, String dstPath) {
        try {
            writeStream(new FileInputStream(srcPath), new File(dstPath));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean deleteFile(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        // Returns false both when the file is absent and when delete fails.
        return file.exists() && file.delete();
    }
}
