/*
 * Builds the trembling animation as pairs of effects starting every 500 ms across the range. Both
 * effects in a pair cover the same half-segment interval, clipped to the range end. The first
 * fades in over that interval. The second crops from the full frame to a centred two-thirds region
 * with decelerating interpolation. The shared matrix is reset before each scaling.
 */
package com.rd.vecore.utils.editor;

import android.graphics.RectF;

import com.rd.vecore.models.EffectResourceStore;
import com.rd.xpk.editor.modal.AnimationEffects;
import com.rd.xpk.editor.modal.MediaObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 心颤动画
 */
class TrembleAnimation implements AnimationDispatcher.AnimationCreator {
    private int segmentLength = 500;

    public TrembleAnimation() {}

    @Override
    public List<AnimationEffects> create(float timeStart, float timeEnd,
                                         EffectResourceStore store) {
        List<AnimationEffects> animationEffectses = new ArrayList<AnimationEffects>();
        //子动画
        int to = (int) (timeEnd * 1000);
        int from = (int) (timeStart * 1000);
        // For a range of 0 to 0.8 s, pairs cover 0 to 250 and 500 to 750 ms; with an end of 0.6 s,
        // the second pair ends at 600.
        for (int time = from; time < to; time += segmentLength) {
            int _to = Math.min(to, segmentLength / 2 + time);

            AnimationEffects eff = new AnimationEffects(65540, time,
                    _to);
            // The fade-in lasts 250 ms, half a segment; it matches the interval unless the range
            // end clips that interval.
            eff.setFadeInOut(segmentLength / 2, 0);
            animationEffectses.add(eff);

            eff = new AnimationEffects(segmentLength / 2,
                    MediaObject.AnimationType.MO_ANIMATION_TYPE_MOVE, time, _to
            );
            eff.setAnimationType(MediaObject.AnimationType.MO_ANIMATION_TYPE_MOVE,
                    MediaObject.Interpolation.DECELERATE);
            RectF rect1 = new RectF(0f, 0f, 1f, 1f);
            RectF rect2 = new RectF(rect1);
            // Reset because the matrix is static and shared, so scaling left by another builder
            // must not leak in.
            AnimationDispatcher.matrix.reset();
            AnimationDispatcher.matrix.setScale(0.666f, 0.666f, 0.5f, 0.5f);
            AnimationDispatcher.matrix.mapRect(rect2, rect1);
            eff.setClipRectangle(rect1, rect2);
            animationEffectses.add(eff);
        }

        return animationEffectses;
    }

}
