// Stand-in for the RD SDK NativeLoader: there is no engine library, loads nothing.
package com.rd.xpk.editor.utils;

public class NativeLoader {
}
