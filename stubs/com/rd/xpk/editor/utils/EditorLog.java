// Stand-in for the RD SDK EditorLog: logs through android.util.Log.
package com.rd.xpk.editor.utils;

public class EditorLog {
}
