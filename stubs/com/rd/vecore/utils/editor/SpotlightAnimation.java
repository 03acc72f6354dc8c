// Stand-in for the RD SDK SpotlightAnimation: one effect over the range that narrows the clip to
// the centre and back, once a second.
package com.rd.vecore.utils.editor;

import android.graphics.RectF;

import com.rd.vecore.models.EffectResourceStore;
import com.rd.xpk.editor.modal.AnimationEffects;
import com.rd.xpk.editor.modal.MediaObject;

import java.util.ArrayList;
import java.util.List;

public class SpotlightAnimation implements AnimationDispatcher.AnimationCreator {
    private static final int PERIOD = 1000;

    @Override
    public List<AnimationEffects> create(float timeStart, float timeEnd, EffectResourceStore resource) {
        List<AnimationEffects> list = new ArrayList<AnimationEffects>();
        AnimationEffects eff = new AnimationEffects(PERIOD, MediaObject.AnimationType.MO_ANIMATION_TYPE_MOVE,
                (int) (timeStart * 1000), (int) (timeEnd * 1000));
        RectF full = new RectF(0f, 0f, 1f, 1f);
        RectF spot = new RectF(0.25f, 0.25f, 0.75f, 0.75f);
        eff.addClipTime(full, 0);
        eff.addClipTime(spot, PERIOD / 2);
        eff.addClipTime(full, PERIOD);
        list.add(eff);
        return list;
    }
}
