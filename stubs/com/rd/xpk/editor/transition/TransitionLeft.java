// Stand-in for the RD SDK transition TransitionLeft: the incoming copy slides in from the right. It sets the
// overlap copies up for the engine (no engine here: nothing is drawn).
package com.rd.xpk.editor.transition;

import android.graphics.RectF;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.Transition;
import com.rd.xpk.editor.modal.VisualMediaObject;

public class TransitionLeft extends BaseTransition {
    public TransitionLeft(VisualMediaObject in, VisualMediaObject out, int duration) {
        super(in, out, duration, false);
    }

    @Override
    public Transition clone(VisualMediaObject in, VisualMediaObject out) {
        return new TransitionLeft(in, out, m_nTransitionTime);
    }

    @Override
    protected boolean onApply(EnhanceVideoEditor editor) {
        return applySlide(new RectF(1f, 0f, 2f, 1f));
    }
}
