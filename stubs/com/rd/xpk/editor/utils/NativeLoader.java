// Stand-in for the RD SDK NativeLoader: there is no engine library here, so it loads nothing
// (the in-tree native methods stay unbound).
package com.rd.xpk.editor.utils;

public class NativeLoader {

    public static void loadLibrary() {
    }
}
