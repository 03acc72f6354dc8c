// Stand-in for the RD SDK caption TimeArray: a time span (ms) of a caption's frame animation.
package com.rd.vecore.models.caption;

import android.os.Parcel;
import android.os.Parcelable;

public class TimeArray implements Parcelable {
    public static final Parcelable.Creator<TimeArray> CREATOR = new Parcelable.Creator<TimeArray>() {
        @Override
        public TimeArray createFromParcel(Parcel in) {
            return new TimeArray(in.readInt(), in.readInt());
        }

        @Override
        public TimeArray[] newArray(int size) {
            return new TimeArray[size];
        }
    };

    private final int begin;
    private final int end;

    public TimeArray(int begin, int end) {
        this.begin = begin;
        this.end = end;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(begin);
        dest.writeInt(end);
    }
}
