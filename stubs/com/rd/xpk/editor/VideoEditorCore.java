// Stand-in for the RD SDK VideoEditorCore interface.
package com.rd.xpk.editor;

public interface VideoEditorCore {
}
