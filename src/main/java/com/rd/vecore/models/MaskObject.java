/*
 * Describes a media-based mask through its media type and path, scale, alpha, crop rectangle, mask
 * type, blend mode and rotation. It can be copied with clone() or passed through a Parcel; both
 * paths carry the same eight fields, and clone() duplicates the crop rectangle instead of sharing
 * it.
 */
package com.rd.vecore.models;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

public class MaskObject implements Parcelable {
    /**
     * 媒体类型
     */
    private MediaType mediaType;
    /**
     * 媒体地址
     */
    private String mediaPath;
    /**
     * 媒体缩放
     */
    private float scale;
    /**
     * 媒体透明度
     */
    private float alpha;
    /**
     * 媒体裁剪
     */
    private RectF cropRect = new RectF();
    /**
     * 媒体遮罩类型
     */
    private int maskType;
    /**
     * 媒体遮罩模式
     */
    private int blendMode;
    /**
     * 媒体遮罩旋转
     */
    private float rotate = 0f;

    public void setMediaPath(String mediaPath) {
        this.mediaPath=mediaPath;
    }

    public String getMediaPath() {
       return mediaPath;
    }

    public MaskObject() {
    }

    @Override
    public MaskObject clone() {
        // Builds the copy through the no-argument constructor rather than super.clone(); it uses a
        // new RectF, so editing the copy's crop does not change the original.
        MaskObject rtnMarkObject = new MaskObject();
        rtnMarkObject.setMediaPath(this.getMediaPath());
        rtnMarkObject.mediaType = this.mediaType;
        rtnMarkObject.scale = this.scale;
        rtnMarkObject.alpha = this.alpha;
        rtnMarkObject.cropRect = this.cropRect == null ? null : new RectF(this.cropRect);
        rtnMarkObject.maskType = this.maskType;
        rtnMarkObject.blendMode = this.blendMode;
        rtnMarkObject.rotate = this.rotate;
        return rtnMarkObject;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match MaskObject(Parcel); mediaType is written as its ordinal, with -1
        // meaning null.
        dest.writeInt(this.mediaType == null ? -1 : this.mediaType.ordinal());
        dest.writeString(this.mediaPath);
        dest.writeFloat(this.scale);
        dest.writeFloat(this.alpha);
        dest.writeParcelable(this.cropRect, flags);
        dest.writeInt(this.maskType);
        dest.writeInt(this.blendMode);
        dest.writeFloat(this.rotate);
    }

    /**
     * cropRect starts as an empty RectF in the default constructor, but after unparceling it holds
     * whatever was written, which is null if the source held null.
     */
    protected MaskObject(Parcel in) {
        int tmpMediaType = in.readInt();
        this.mediaType = tmpMediaType == -1 ? null : MediaType.values()[tmpMediaType];
        this.mediaPath = in.readString();
        this.scale = in.readFloat();
        this.alpha = in.readFloat();
        this.cropRect = in.readParcelable(RectF.class.getClassLoader());
        this.maskType = in.readInt();
        this.blendMode = in.readInt();
        this.rotate = in.readFloat();
    }

    public static final Creator<MaskObject> CREATOR = new Creator<MaskObject>() {
        @Override
        public MaskObject createFromParcel(Parcel source) {
            return new MaskObject(source);
        }

        @Override
        public MaskObject[] newArray(int size) {
            return new MaskObject[size];
        }
    };
}
