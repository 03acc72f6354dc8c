// Stand-in for the RD SDK AspectSource interface: a source that reports its display aspect ratio.
package com.rd.xpk.editor.modal;

public interface AspectSource {
    float getDisAspectRatio(float ratio);
}
