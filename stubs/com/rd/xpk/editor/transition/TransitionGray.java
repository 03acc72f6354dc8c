// Stand-in for the RD SDK transition TransitionGray: a wipe along a grey-scale mask image. It sets the
// overlap copies up for the engine (no engine here: nothing is drawn).
package com.rd.xpk.editor.transition;

import android.graphics.Rect;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.Transition;
import com.rd.xpk.editor.modal.VisualMediaObject;

public class TransitionGray extends BaseTransition {
    private String grayAlphaPath;

    public TransitionGray(VisualMediaObject in, VisualMediaObject out, String grayAlphaPath, int duration) {
        super(in, out, duration, false);
        this.grayAlphaPath = grayAlphaPath;
    }

    @Override
    public Transition clone(VisualMediaObject in, VisualMediaObject out) {
        return new TransitionGray(in, out, grayAlphaPath, m_nTransitionTime);
    }

    @Override
    protected boolean onApply(EnhanceVideoEditor editor) {
        VisualMediaObject out = getOverlapOut();
        if (out == null || grayAlphaPath == null) {
            return false;
        }
        out.setGrayMediaFilePath(grayAlphaPath, 256, 0, new Rect());
        return true;
    }
}
