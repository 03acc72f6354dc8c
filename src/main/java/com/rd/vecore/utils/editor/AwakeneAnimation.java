/*
 * Builds the awakening animation: one static effect spanning the whole range, plus a moving
 * sub-effect starting every 500 ms. Each sub-effect lasts half a segment, clipped to the range
 * end. It crops from the full frame to a centred two-thirds region and fades.
 */
package com.rd.vecore.utils.editor;

import android.graphics.RectF;

import com.rd.vecore.models.EffectResourceStore;
import com.rd.xpk.editor.modal.AnimationEffects;
import com.rd.xpk.editor.modal.MediaObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 唤醒动画
 */
class AwakeneAnimation implements AnimationDispatcher.AnimationCreator {
    /**
     * Milliseconds between sub-effect starts; half of it is each sub-effect's length.
     */
    private int segmentLength = 500;

    public AwakeneAnimation() {}

    @Override
    public List<AnimationEffects> create(float timeStart, float timeEnd,
                                         EffectResourceStore store) {
        List<AnimationEffects> animationEffectses = new ArrayList<AnimationEffects>();
        //主动画
        AnimationEffects eff = new AnimationEffects(MediaObject.AnimationType.MO_ANIMATION_TYPE_STATIC,
                (int) (timeStart * 1000),
                (int) (timeEnd * 1000));
        animationEffectses.add(eff);

        //子动画
        int to = (int) (timeEnd * 1000);
        int from = (int) (timeStart * 1000);


        // For a range of 1.0 to 2.2 seconds, sub-effects start at 1000, 1500 and 2000 ms and end
        // at 1250, 1750 and 2200; Math.min clips the last one to the range end.
        for (int time = from; time < to; time += segmentLength) {
            int _to = Math.min(to, segmentLength / 2 + time);
            eff = new AnimationEffects(segmentLength / 2,
                    MediaObject.AnimationType.MO_ANIMATION_TYPE_MOVE, time, _to);
            RectF rect1 = new RectF(0f, 0f, 1f, 1f);
            RectF rect2 = new RectF(rect1);
            // Reset first because the matrix is shared with the other builders.
            AnimationDispatcher.matrix.reset();
            // Scaling the unit rectangle by 0.666 about its centre gives about (0.167, 0.167,
            // 0.833, 0.833), which is the crop target.
            AnimationDispatcher.matrix.setScale(0.666f, 0.666f, 0.5f, 0.5f);
            AnimationDispatcher.matrix.mapRect(rect2, rect1);
            eff.setClipRectangle(rect1, rect2);
            eff.setFadeInOut(0, segmentLength / 2);
            eff.setFadeInOutMax(100, 100, 20);

            animationEffectses.add(eff);
        }
        return animationEffectses;
    }

}
