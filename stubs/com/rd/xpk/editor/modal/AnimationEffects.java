// Stand-in for the RD SDK xpk AnimationEffects: a timed effect (type or period, clip keyframes)
// for the engine; its values are kept by the Java MediaObject base (no engine here).
package com.rd.xpk.editor.modal;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

public class AnimationEffects extends MediaObject {
    public static final Parcelable.Creator<AnimationEffects> CREATOR = new Parcelable.Creator<AnimationEffects>() {
        @Override
        public AnimationEffects createFromParcel(Parcel in) {
            AnimationEffects effects = new AnimationEffects();
            effects.readFromParcel(in);
            return effects;
        }

        @Override
        public AnimationEffects[] newArray(int size) {
            return new AnimationEffects[size];
        }
    };

    private static final int INDEX_EFFECT_TYPE = 1;
    private static final int INDEX_PERIOD = 2;
    private static final int INDEX_ANIMATION = 13;
    private static final int INDEX_CLIP_START = 16;
    private static final int INDEX_CLIP_END = 17;
    private static final int ARRAY_CLIP_RECT = 0;
    private static final int ARRAY_CLIP_TIME = 1;

    private AnimationEffects() {
    }

    public AnimationEffects(AnimationEffects copy) {
        super(copy);
    }

    /** An effect of the given type over the timeline range [from, to] in ms. */
    public AnimationEffects(int effectType, int from, int to) {
        native_setData(INDEX_EFFECT_TYPE, effectType);
        setTimelineRange(from, to);
        setIntrinsicDuration(Math.max(0, to - from));
    }

    /** A clip animation of the given type over the timeline range [from, to] in ms. */
    public AnimationEffects(AnimationType animationType, int from, int to) {
        this(0, from, to);
        setAnimationType(animationType, Interpolation.LINER);
    }

    /** A repeating clip animation of the given period over the timeline range [from, to] in ms. */
    public AnimationEffects(int period, AnimationType animationType, int from, int to) {
        this(0, from, to);
        native_setData(INDEX_PERIOD, period);
        setAnimationType(animationType, Interpolation.LINER);
    }

    @Override
    public MediaObject clone() {
        return new AnimationEffects(this);
    }

    @Override
    protected int getMediaObjectType() {
        setId(hashCode());
        return 6;
    }

    public void setAnimationType(AnimationType at, Interpolation interpolation) {
        native_setData(INDEX_ANIMATION, (long) interpolation.ordinal() << 32 | at.ordinal());
    }

    public void setClipRectangle(RectF start, RectF end) {
        native_setData(INDEX_CLIP_START, start != null ? rectToLong(start) : 0);
        native_setData(INDEX_CLIP_END, end != null ? rectToLong(end) : 0);
    }

    /** Adds a clip keyframe at time ms within one period. */
    public void addClipTime(RectF rect, int time) {
        native_setArrayData(ARRAY_CLIP_RECT, -1, rectToLong(rect));
        native_setArrayData(ARRAY_CLIP_TIME, -1, time);
    }
}
