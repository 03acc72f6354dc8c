/*
 * Builds the heartbeat animation as a single moving effect across the whole range, passing the 500
 * ms segment length to it. Keyframed crops alternate between the full frame and a centred region
 * scaled by 0.7, giving two pulses followed by a rest. The shared matrix is reset before scaling.
 */
package com.rd.vecore.utils.editor;

import android.graphics.RectF;

import com.rd.vecore.models.EffectResourceStore;
import com.rd.xpk.editor.modal.AnimationEffects;
import com.rd.xpk.editor.modal.MediaObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 心跳动画
 */
class HeartbeatAnimation implements AnimationDispatcher.AnimationCreator {
    private int segmentLength = 500;

    public HeartbeatAnimation() {}

    @Override
    public List<AnimationEffects> create(float timeStart, float timeEnd,
                                         EffectResourceStore store) {
        List<AnimationEffects> animationEffectses = new ArrayList<AnimationEffects>();
        AnimationEffects eff = new AnimationEffects(segmentLength,
                MediaObject.AnimationType.MO_ANIMATION_TYPE_MOVE, (int) (timeStart * 1000),
                (int) (timeEnd * 1000));
        RectF rect1 = new RectF(0f, 0f, 1f, 1f);
        RectF rect2 = new RectF(rect1);
        AnimationDispatcher.matrix.reset();
        // Scaling the unit rectangle by 0.7 about its centre gives (0.15, 0.15, 0.85, 0.85).
        AnimationDispatcher.matrix.setScale(0.7f, 0.7f,
                0.5f, 0.5f);
        AnimationDispatcher.matrix.mapRect(rect2, rect1);
        // Keyframe times are milliseconds within the segment, in this order: full at 0; scaled at
        // 100, then full at 100; scaled at 200, then full at 200; full again at 500.
        eff.addClipTime(rect1, 0);
        eff.addClipTime(rect2, 100);
        eff.addClipTime(rect1, 100);
        eff.addClipTime(rect2, 200);
        eff.addClipTime(rect1, 200);
        eff.addClipTime(rect1, 500);

        animationEffectses.add(eff);
        return animationEffectses;
    }
}
