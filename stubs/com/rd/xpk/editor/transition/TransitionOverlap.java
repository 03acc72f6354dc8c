// Stand-in for the RD SDK transition TransitionOverlap: a cross-fade: the incoming copy fades in over the outgoing one. It sets the
// overlap copies up for the engine (no engine here: nothing is drawn).
package com.rd.xpk.editor.transition;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.Transition;
import com.rd.xpk.editor.modal.VisualMediaObject;

public class TransitionOverlap extends BaseTransition {
    public TransitionOverlap(VisualMediaObject in, VisualMediaObject out, int duration) {
        super(in, out, duration, false);
    }

    @Override
    public Transition clone(VisualMediaObject in, VisualMediaObject out) {
        return new TransitionOverlap(in, out, m_nTransitionTime);
    }

    @Override
    protected boolean onApply(EnhanceVideoEditor editor) {
        VisualMediaObject out = getOverlapOut();
        if (out == null) {
            return false;
        }
        out.setFadeInOut(m_nTransitionTime, 0);
        return true;
    }
}
