// Stand-in for the RD SDK SubtitleObject: a rendered caption image (path, size in video pixels,
// the size of the layout it was made on) placed on the timeline (seconds) in a relative rectangle.
package com.rd.vecore.models;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.rd.vecore.models.caption.CaptionAnimation;
import com.rd.xpk.editor.modal.SubtitleEffectsObject;

public class SubtitleObject implements Parcelable {
    public static final Parcelable.Creator<SubtitleObject> CREATOR = new Parcelable.Creator<SubtitleObject>() {
        @Override
        public SubtitleObject createFromParcel(Parcel in) {
            return new SubtitleObject(in);
        }

        @Override
        public SubtitleObject[] newArray(int size) {
            return new SubtitleObject[size];
        }
    };

    private String path;
    private int width;
    private int height;
    private int parentWidth;
    private int parentHeight;
    private float timelineStart;
    private float timelineEnd;
    private float fadeInTime;
    private float fadeOutTime;
    private RectF showRectF;
    private CaptionAnimation captionAnimation;
    private SubtitleEffectsObject tag;

    public SubtitleObject(String path, int width, int height, int parentWidth, int parentHeight) {
        this.path = path;
        this.width = width;
        this.height = height;
        this.parentWidth = parentWidth;
        this.parentHeight = parentHeight;
    }

    protected SubtitleObject(Parcel in) {
        this.path = in.readString();
        this.width = in.readInt();
        this.height = in.readInt();
        this.parentWidth = in.readInt();
        this.parentHeight = in.readInt();
        this.timelineStart = in.readFloat();
        this.timelineEnd = in.readFloat();
        this.fadeInTime = in.readFloat();
        this.fadeOutTime = in.readFloat();
        this.showRectF = in.readParcelable(RectF.class.getClassLoader());
        this.captionAnimation = in.readParcelable(CaptionAnimation.class.getClassLoader());
    }

    public String getPath() {
        return path;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getParentWidth() {
        return parentWidth;
    }

    public int getParentHeight() {
        return parentHeight;
    }

    public void setTimelineRange(float start, float end) {
        this.timelineStart = start;
        this.timelineEnd = end;
    }

    public float getTimelineStart() {
        return timelineStart;
    }

    public float getTimelineEnd() {
        return timelineEnd;
    }

    public void setFadeInOut(float fadeIn, float fadeOut) {
        this.fadeInTime = fadeIn;
        this.fadeOutTime = fadeOut;
    }

    public float getFadeInTime() {
        return fadeInTime;
    }

    public float getFadeOutTime() {
        return fadeOutTime;
    }

    public void setShowRectangle(RectF rectF) {
        this.showRectF = rectF == null ? null : new RectF(rectF);
    }

    public RectF getShowRectF() {
        return showRectF;
    }

    public void setCaptionAnimation(CaptionAnimation captionAnimation) {
        this.captionAnimation = captionAnimation;
    }

    public CaptionAnimation getCaptionAnimation() {
        return captionAnimation;
    }

    public void setTag(SubtitleEffectsObject tag) {
        this.tag = tag;
    }

    public SubtitleEffectsObject getTag() {
        return tag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(parentWidth);
        dest.writeInt(parentHeight);
        dest.writeFloat(timelineStart);
        dest.writeFloat(timelineEnd);
        dest.writeFloat(fadeInTime);
        dest.writeFloat(fadeOutTime);
        dest.writeParcelable(showRectF, flags);
        dest.writeParcelable(captionAnimation, flags);
    }
}
