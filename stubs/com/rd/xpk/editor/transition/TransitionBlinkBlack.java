// Stand-in for the RD SDK transition TransitionBlinkBlack: a blink through black: the outgoing copy fades out, the incoming one fades in. It sets the
// overlap copies up for the engine (no engine here: nothing is drawn).
package com.rd.xpk.editor.transition;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.Transition;
import com.rd.xpk.editor.modal.VisualMediaObject;

public class TransitionBlinkBlack extends Transition {
    private static final int INDEX_COLOR = 3;

    public TransitionBlinkBlack(VisualMediaObject in, VisualMediaObject out, int duration) {
        super(in, out);
        setTransitionTime(duration);
        createOverlapObjects(in, out, true);
        setTransitionInputObjectsStatus(in, out);
    }

    public TransitionBlinkBlack(TransitionBlinkBlack t) {
        super(t);
        this.m_nTransitionTime = t.m_nTransitionTime;
    }

    @Override
    public Transition clone(VisualMediaObject in, VisualMediaObject out) {
        return new TransitionBlinkBlack(in, out, m_nTransitionTime);
    }

    @Override
    public void setTransitionTime(int time) {
        this.m_nTransitionTime = Math.max(0, time);
    }

    @Override
    protected boolean onApply(EnhanceVideoEditor editor) {
        return applyBlink(0xFF000000);
    }

    private boolean applyBlink(int color) {
        VisualMediaObject in = getOverlapIn();
        VisualMediaObject out = getOverlapOut();
        if (in == null || out == null) {
            return false;
        }
        native_setData(INDEX_COLOR, color & 0xFFFFFFFFL);
        in.setFadeInOut(0, m_nTransitionTime / 2);
        out.setFadeInOut(m_nTransitionTime / 2, 0);
        return true;
    }
}
