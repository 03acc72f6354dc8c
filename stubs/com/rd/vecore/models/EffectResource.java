// Stand-in for the RD SDK EffectResource: an effect of one type over a time range (seconds) with
// its extra arguments; interval tests and union for merging effects.
package com.rd.vecore.models;

import java.util.List;

public class EffectResource implements EffectResourceStore {
    private final EffectType effectType;
    private float timeStart;
    private float timeEnd;
    private final Object[] extraArgs;
    private Object data;

    public EffectResource(EffectType effectType, float timeStart, float timeEnd, Object... extraArgs) {
        this.effectType = effectType;
        this.timeStart = timeStart;
        this.timeEnd = timeEnd;
        this.extraArgs = extraArgs == null ? new Object[0] : extraArgs.clone();
    }

    public EffectResource(EffectResource other) {
        this(other.effectType, other.timeStart, other.timeEnd, other.extraArgs);
        this.data = other.data;
    }

    public EffectType getEffectType() {
        return effectType;
    }

    public float getTimeStart() {
        return timeStart;
    }

    public void setTimeStart(float timeStart) {
        this.timeStart = timeStart;
    }

    public float getTimeEnd() {
        return timeEnd;
    }

    public void setTimeEnd(float timeEnd) {
        this.timeEnd = timeEnd;
    }

    public Object[] getExtraArgs() {
        return extraArgs;
    }

    /** The first extra argument that is an EffectResourceStore, or null. */
    public EffectResourceStore getResourceStore() {
        for (Object o : extraArgs) {
            if (o instanceof EffectResourceStore) {
                return (EffectResourceStore) o;
            }
        }
        return null;
    }

    public boolean contains(EffectResource other) {
        return timeStart <= other.timeStart && other.timeEnd <= timeEnd;
    }

    public boolean intersects(EffectResource other) {
        return timeStart < other.timeEnd && other.timeStart < timeEnd;
    }

    public boolean intersects(List<EffectResource> others) {
        for (EffectResource other : others) {
            if (intersects(other)) {
                return true;
            }
        }
        return false;
    }

    /** Widens this range to cover every entry of others that it intersects. */
    public void union(List<EffectResource> others) {
        for (EffectResource other : others) {
            if (intersects(other)) {
                timeStart = Math.min(timeStart, other.timeStart);
                timeEnd = Math.max(timeEnd, other.timeEnd);
            }
        }
    }

    @Override
    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public Object getData() {
        return data;
    }
}
