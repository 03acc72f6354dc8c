// Stand-in for the RD SDK OutputRectTarget interface: told the output size before rendering.
package com.rd.xpk.editor.modal;

import com.rd.xpk.editor.EnhanceVideoEditor;

public interface OutputRectTarget {
    void applyOutputRectangle(int width, int height, EnhanceVideoEditor editor);
}
