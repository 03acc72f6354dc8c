// Stand-in for the RD SDK transitions: the part every transition here shares (setting the overlap copies up for
// the engine, copying, the transition time, and the slide and blink set-ups). No engine here: nothing is drawn.
package com.rd.xpk.editor.transition;

import android.graphics.RectF;
import com.rd.xpk.editor.modal.Transition;
import com.rd.xpk.editor.modal.VisualMediaObject;

abstract class BaseTransition extends Transition {
    private static final int INDEX_COLOR = 3;

    BaseTransition(VisualMediaObject in, VisualMediaObject out, int duration, boolean createImageInstance) {
        super(in, out);
        setTransitionTime(duration);
        createOverlapObjects(in, out, createImageInstance);
        setTransitionInputObjectsStatus(in, out);
    }

    @Override
    public void setTransitionTime(int time) {
        this.m_nTransitionTime = Math.max(0, time);
    }

    boolean applySlide(RectF from) {
        VisualMediaObject out = getOverlapOut();
        if (out == null) {
            return false;
        }
        out.setShowRectangle(from, new RectF(0f, 0f, 1f, 1f));
        return true;
    }

    boolean applyBlink(int color) {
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
