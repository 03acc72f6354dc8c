// Stand-in for the RD SDK transition TransitionDown: the incoming copy slides in from the top. It sets the
// overlap copies up for the engine (no engine here: nothing is drawn).
package com.rd.xpk.editor.transition;

import android.graphics.RectF;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.Transition;
import com.rd.xpk.editor.modal.VisualMediaObject;

public class TransitionDown extends BaseTransition {
    public TransitionDown(VisualMediaObject in, VisualMediaObject out, int duration) {
        super(in, out, duration, false);
    }

    @Override
    public Transition clone(VisualMediaObject in, VisualMediaObject out) {
        return new TransitionDown(in, out, m_nTransitionTime);
    }

    @Override
    protected boolean onApply(EnhanceVideoEditor editor) {
        return applySlide(new RectF(0f, -1f, 1f, 0f));
    }
}
