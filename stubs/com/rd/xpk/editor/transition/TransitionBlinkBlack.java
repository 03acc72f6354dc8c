// Stand-in for the RD SDK transition TransitionBlinkBlack: a blink through black: the outgoing copy fades out, the incoming one fades in. It sets the
// overlap copies up for the engine (no engine here: nothing is drawn).
package com.rd.xpk.editor.transition;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.Transition;
import com.rd.xpk.editor.modal.VisualMediaObject;

public class TransitionBlinkBlack extends BaseTransition {
    public TransitionBlinkBlack(VisualMediaObject in, VisualMediaObject out, int duration) {
        super(in, out, duration, true);
    }

    @Override
    public Transition clone(VisualMediaObject in, VisualMediaObject out) {
        return new TransitionBlinkBlack(in, out, m_nTransitionTime);
    }

    @Override
    protected boolean onApply(EnhanceVideoEditor editor) {
        return applyBlink(0xFF000000);
    }
}
