// Stand-in for the RD SDK caption FrameInfo: one frame image of a caption's background
// (path, and the time in ms from which it shows).
package com.rd.vecore.models.caption;

import android.os.Parcel;
import android.os.Parcelable;

public class FrameInfo implements Parcelable {
    public static final Parcelable.Creator<FrameInfo> CREATOR = new Parcelable.Creator<FrameInfo>() {
        @Override
        public FrameInfo createFromParcel(Parcel in) {
            FrameInfo f = new FrameInfo();
            f.path = in.readString();
            f.time = in.readInt();
            return f;
        }

        @Override
        public FrameInfo[] newArray(int size) {
            return new FrameInfo[size];
        }
    };

    public String path;
    public int time;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeInt(time);
    }
}
