/*
 * Maps effect types to animation builders and turns an effect resource into a list of animation
 * effects. A static block registers one builder per type when the class loads. createAnimations
 * looks up the builder for the resource's type and calls it with the resource's start and end
 * times. The static matrix is scratch space shared by the builders.
 */
package com.rd.vecore.utils.editor;

import android.graphics.Matrix;

import com.rd.vecore.models.EffectResource;
import com.rd.vecore.models.EffectResourceStore;
import com.rd.vecore.models.EffectType;
import com.rd.xpk.editor.modal.AnimationEffects;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 动画处理器分发类
 **/

public class AnimationDispatcher {
    /**
     * Shared scratch matrix; the Awakene, Heartbeat and Tremble builders reset it before scaling,
     * so earlier state never carries over.
     */
    static Matrix matrix = new Matrix();
    private static Map<EffectType, AnimationCreator> animationCreatorMap = new HashMap<EffectType, AnimationCreator>();

    private static void register(EffectType eff, AnimationCreator animator) {
        animationCreatorMap.put(eff, animator);
    }

    /**
     * 添加动画处理器
     */
    static {
        register(EffectType.AWAKENE, new AwakeneAnimation());
        register(EffectType.HEARTBEAT, new HeartbeatAnimation());
        register(EffectType.TREMBLE, new TrembleAnimation());
        register(EffectType.SPOTLIGHT, new SpotlightAnimation());

    }

    /**
     * 分发动画事件
     */
    public static List<AnimationEffects> createAnimations(EffectResource store) {
        AnimationCreator animationCreator = animationCreatorMap.get(store
                .getEffectType());
        // Returns null when the span is empty or reversed (for example start 2.0 and end 2.0) or
        // when no builder is registered for the type.
        return store.getTimeStart() < store.getTimeEnd()
                && animationCreator != null ? animationCreator.create(
                store.getTimeStart(), store.getTimeEnd(), store) : null;
    }

    public static interface AnimationCreator {
        /**
         * @param timeStart 开始时间
         * @param timeEnd   结束时间
         * @param resource  资源对象
         */
        List<AnimationEffects> create(float timeStart, float timeEnd,
                                      EffectResourceStore resource);
    }
}
