// Stand-in for the RD SDK CaptionAnimation: how a caption comes in and goes out (fade, zoom,
// push between two points, expand) with its durations in seconds.
package com.rd.vecore.models.caption;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

public class CaptionAnimation implements Parcelable {
    public static final Parcelable.Creator<CaptionAnimation> CREATOR = new Parcelable.Creator<CaptionAnimation>() {
        @Override
        public CaptionAnimation createFromParcel(Parcel in) {
            return new CaptionAnimation(in);
        }

        @Override
        public CaptionAnimation[] newArray(int size) {
            return new CaptionAnimation[size];
        }
    };

    public enum CaptionAnimationType {
        MO_ANIMATION_TYPE_FADE, MO_ANIMATION_TYPE_ZOOM, MO_ANIMATION_TYPE_MOVE, MO_ANIMATION_TYPE_EXPAND
    }

    private CaptionAnimationType animationType;
    private boolean fade;
    private float fadeIn;
    private float fadeOut;
    private float inDuration;
    private float outDuration;
    private float zoomIn = 1f;
    private float zoomOut = 1f;
    private PointF pushStartPointF;
    private PointF pushEndPointF;

    public CaptionAnimation(CaptionAnimation other) {
        this.animationType = other.animationType;
        this.fade = other.fade;
        this.fadeIn = other.fadeIn;
        this.fadeOut = other.fadeOut;
        this.inDuration = other.inDuration;
        this.outDuration = other.outDuration;
        this.zoomIn = other.zoomIn;
        this.zoomOut = other.zoomOut;
        this.pushStartPointF = other.pushStartPointF == null ? null : new PointF(other.pushStartPointF.x, other.pushStartPointF.y);
        this.pushEndPointF = other.pushEndPointF == null ? null : new PointF(other.pushEndPointF.x, other.pushEndPointF.y);
    }

    protected CaptionAnimation(Parcel in) {
        int t = in.readInt();
        this.animationType = t == -1 ? null : CaptionAnimationType.values()[t];
        this.fade = in.readByte() != 0;
        this.fadeIn = in.readFloat();
        this.fadeOut = in.readFloat();
        this.inDuration = in.readFloat();
        this.outDuration = in.readFloat();
        this.zoomIn = in.readFloat();
        this.zoomOut = in.readFloat();
        this.pushStartPointF = in.readParcelable(PointF.class.getClassLoader());
        this.pushEndPointF = in.readParcelable(PointF.class.getClassLoader());
    }

    public CaptionAnimationType getAnimationType() {
        return animationType;
    }

    public boolean isFade() {
        return fade;
    }

    public float getFadeIn() {
        return fadeIn;
    }

    public float getFadeOut() {
        return fadeOut;
    }

    public float getInDuration() {
        return inDuration;
    }

    public float getOutDuration() {
        return outDuration;
    }

    public float getZoomIn() {
        return zoomIn;
    }

    public float getZoomOut() {
        return zoomOut;
    }

    public PointF getPushStartPointF() {
        return pushStartPointF;
    }

    public PointF getPushEndPointF() {
        return pushEndPointF;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(animationType == null ? -1 : animationType.ordinal());
        dest.writeByte(fade ? (byte) 1 : (byte) 0);
        dest.writeFloat(fadeIn);
        dest.writeFloat(fadeOut);
        dest.writeFloat(inDuration);
        dest.writeFloat(outDuration);
        dest.writeFloat(zoomIn);
        dest.writeFloat(zoomOut);
        dest.writeParcelable(pushStartPointF, flags);
        dest.writeParcelable(pushEndPointF, flags);
    }
}
