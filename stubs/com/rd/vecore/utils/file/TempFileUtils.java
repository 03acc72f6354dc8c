// Stand-in for the RD SDK TempFileUtils: a new file name in the editor's temp directory.
package com.rd.vecore.utils.file;

import com.rd.vecore.utils.editor.FilePaths;

public class TempFileUtils {

    public static String getTempFilePath(String prefix, String suffix) {
        return FilePaths.tempFileName(prefix, suffix);
    }
}
