// Stand-in for the RD SDK EditorUtils.
package com.rd.xpk.editor.utils;

public class EditorUtils {
}
