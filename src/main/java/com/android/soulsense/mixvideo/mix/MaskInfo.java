/*
 * Parcelable mask reference made of a name and a position point. The only constructor reads from a
 * Parcel, so both fields are set solely by restoring what writeToParcel wrote.
 */
package com.android.soulsense.mixvideo.mix;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

public class MaskInfo implements Parcelable {
    public String getMaskName() {
        return maskName;
    }

    public static final Creator<MaskInfo> CREATOR = new Creator<MaskInfo>() {
        @Override
        public MaskInfo createFromParcel(Parcel in) {
            return new MaskInfo(in);
        }

        @Override
        public MaskInfo[] newArray(int size) {
            return new MaskInfo[size];
        }
    };

    public PointF getPosition() {
        return position;
    }

    private String maskName;
    private PointF position;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(maskName);
        // A null position is written as a null marker, and readParcelable returns null for it.
        dest.writeParcelable(position, flags);
    }

    protected MaskInfo(Parcel in) {
        maskName = in.readString();
        position = in.readParcelable(PointF.class.getClassLoader());
    }

}
