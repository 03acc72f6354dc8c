// Stand-in for the RD SDK TempFileUtils.
package com.rd.vecore.utils.file;

public class TempFileUtils {
}
