// Stand-in for the RD SDK FilePaths: the editor base, temp, log and assets paths.
package com.rd.vecore.utils.editor;

public class FilePaths {
}
