/*
 * Parcelable effect entry with a type and start and end times, which also acts as the
 * EffectResourceStore holding an arbitrary data object. Only the type and the times travel through
 * a Parcel. The data object lives in memory only and is null after a restore.
 */
package com.android.soulsense.mixvideo.mix;

import android.os.Parcel;
import android.os.Parcelable;

import com.rd.vecore.models.EffectResourceStore;
import com.rd.vecore.models.EffectType;

public class EffectInfo implements Parcelable, EffectResourceStore {
    private EffectType effectType = EffectType.NONE;
    private float startTime, endTime;
    private Object data;

    public EffectInfo() {
    }

    protected EffectInfo(Parcel in) {
        // The type is stored by ordinal, so restoring depends on EffectType keeping the same
        // constant order; an ordinal past the end throws ArrayIndexOutOfBoundsException.
        effectType = EffectType.values()[in.readInt()];
        startTime = in.readFloat();
        endTime = in.readFloat();
    }

    public static final Creator<EffectInfo> CREATOR = new Creator<EffectInfo>() {
        @Override
        public EffectInfo createFromParcel(Parcel in) {
            return new EffectInfo(in);
        }

        @Override
        public EffectInfo[] newArray(int size) {
            return new EffectInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(effectType.ordinal());
        dest.writeFloat(startTime);
        dest.writeFloat(endTime);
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
