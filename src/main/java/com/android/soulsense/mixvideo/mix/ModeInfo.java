/*
 * Parcelable layout description: two lists of rectangles, a name, a description and a list of
 * MaskInfo entries. The only constructor reads from a Parcel, so whatever writeToParcel wrote,
 * read back in the same order, replaces the field initializers.
 */
package com.android.soulsense.mixvideo.mix;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ModeInfo implements Parcelable {
    private ArrayList<RectF> primaryRects = new ArrayList<>();
    private ArrayList<RectF> secondaryRects = new ArrayList<>();
    private String name = "";
    private String description = "";
    private ArrayList<MaskInfo> masks = new ArrayList<>();

    public static final Creator<ModeInfo> CREATOR = new Creator<ModeInfo>() {
        @Override
        public ModeInfo createFromParcel(Parcel in) {
            return new ModeInfo(in);
        }

        @Override
        public ModeInfo[] newArray(int size) {
            return new ModeInfo[size];
        }
    };

    protected ModeInfo(Parcel in) {
        primaryRects = in.createTypedArrayList(RectF.CREATOR);
        secondaryRects = in.createTypedArrayList(RectF.CREATOR);
        name = in.readString();
        description = in.readString();
        masks = in.createTypedArrayList(MaskInfo.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeTypedList flattens each RectF and MaskInfo in place without a class name, so the
        // reader must use the matching CREATOR in the same order.
        dest.writeTypedList(primaryRects);
        dest.writeTypedList(secondaryRects);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeTypedList(masks);
    }
}
