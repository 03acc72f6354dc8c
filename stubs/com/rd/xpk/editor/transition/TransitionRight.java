// Stand-in for the RD SDK transition TransitionRight: the incoming copy slides in from the left. It sets the
// overlap copies up for the engine (no engine here: nothing is drawn).
package com.rd.xpk.editor.transition;

import android.graphics.RectF;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.Transition;
import com.rd.xpk.editor.modal.VisualMediaObject;

public class TransitionRight extends Transition {
    public TransitionRight(VisualMediaObject in, VisualMediaObject out, int duration) {
        super(in, out);
        setTransitionTime(duration);
        createOverlapObjects(in, out, false);
        setTransitionInputObjectsStatus(in, out);
    }

    public TransitionRight(TransitionRight t) {
        super(t);
        this.m_nTransitionTime = t.m_nTransitionTime;
    }

    @Override
    public Transition clone(VisualMediaObject in, VisualMediaObject out) {
        return new TransitionRight(in, out, m_nTransitionTime);
    }

    @Override
    public void setTransitionTime(int time) {
        this.m_nTransitionTime = Math.max(0, time);
    }

    @Override
    protected boolean onApply(EnhanceVideoEditor editor) {
        return applySlide(new RectF(-1f, 0f, 0f, 1f));
    }

    private boolean applySlide(RectF from) {
        VisualMediaObject out = getOverlapOut();
        if (out == null) {
            return false;
        }
        out.setShowRectangle(from, new RectF(0f, 0f, 1f, 1f));
        return true;
    }
}
