// Stand-in for the RD SDK Transition model: the transition between two scenes (type, duration in
// seconds, grey-scale mask path for TRANSITION_GRAY).
package com.rd.vecore.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Transition implements Parcelable {
    public static final Parcelable.Creator<Transition> CREATOR = new Parcelable.Creator<Transition>() {
        @Override
        public Transition createFromParcel(Parcel in) {
            return new Transition(in);
        }

        @Override
        public Transition[] newArray(int size) {
            return new Transition[size];
        }
    };

    private TransitionType type;
    private String grayAlphaPath;
    private float duration = 1.0f;

    public Transition(TransitionType type, String grayAlphaPath) {
        this.type = type;
        this.grayAlphaPath = grayAlphaPath;
    }

    protected Transition(Parcel in) {
        int t = in.readInt();
        this.type = t == -1 ? null : TransitionType.values()[t];
        this.grayAlphaPath = in.readString();
        this.duration = in.readFloat();
    }

    public TransitionType getType() {
        return type;
    }

    public void setType(TransitionType type) {
        this.type = type;
    }

    public String getGrayAlphaPath() {
        return grayAlphaPath;
    }

    public void setGrayAlphaPath(String grayAlphaPath) {
        this.grayAlphaPath = grayAlphaPath;
    }

    /** Seconds. */
    public float getDuration() {
        return duration;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type == null ? -1 : type.ordinal());
        dest.writeString(grayAlphaPath);
        dest.writeFloat(duration);
    }
}
