/*
 * Video clip object built on ImageObject. Most settings live in native storage: speed as
 * hundredths in slot 19, mix factor in slot 18, audio type and audio filter type in the upper 32
 * bits of slots 20 and 4, switches as flag bits, and clip points as two parallel native arrays (0
 * for packed rectangles, 1 for start times). The has-audio flag is the only Java field; it and the
 * clip points are parceled after the ImageObject data. Speed also scales the reported duration,
 * which Transition relies on when trimming.
 */
package com.rd.xpk.editor.modal;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * 表示视频对象
 */
public class VideoObject extends ImageObject {
    public static final Parcelable.Creator<VideoObject> CREATOR = new Parcelable.Creator<VideoObject>() {
        @Override
        public VideoObject createFromParcel(Parcel in) {
            VideoObject image = new VideoObject();
            image.readFromParcel(in);
            return image;
        }

        @Override
        public VideoObject[] newArray(int size) {
            return new VideoObject[size];
        }
    };
    /**
     * Kept only in Java; set through the path constructor or setHasAudio and copied by the copy
     * constructor.
     */
    private boolean hasAudio;

    /**
     * 视频对象内部片段裁剪点
     */
    public static class ClipPoint implements Parcelable {
        public static final Parcelable.Creator<ClipPoint> CREATOR = new Parcelable.Creator<ClipPoint>() {
            @Override
            public ClipPoint createFromParcel(Parcel in) {
                return new ClipPoint(in);
            }

            @Override
            public ClipPoint[] newArray(int size) {
                return new ClipPoint[size];
            }
        };
        public final int clipTime;
        public final RectF rectClip;

        public ClipPoint(RectF rect, int time) {
            this.rectClip = rect;
            this.clipTime = time;
        }

        /**
         * Reads the rectangle and then the time, the order writeToParcel writes them.
         */
        protected ClipPoint(Parcel in) {
            this.rectClip = in.readParcelable(Rect.class.getClassLoader());
            this.clipTime = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(this.rectClip, flags);
            dest.writeInt(this.clipTime);
        }
    }

    /**
     * Used by CREATOR, which fills the object from the parcel.
     */
    private VideoObject() {
    }

    /**
     * Defaults: mix factor 100, layout mode 1, audio type 0, no audio.
     */
    public VideoObject(int intriDuration, int intriWidth, int intriHeight) {
        this.hasAudio = false;
        setIntrinsicDuration(intriDuration);
        setWidth(intriWidth);
        setHeight(intriHeight);
        setMixFactor(100);
        setLayoutMode(1);
        setAudioType(0);
    }

    public VideoObject(VideoObject video) {
        super(video);
        this.hasAudio = video.hasAudio;
    }

    public VideoObject(String path, int intriDuration, int intriWidth, int intriHeight, boolean hasAudio) {
        this(intriDuration, intriWidth, intriHeight);
        setMediaFilePath(path);
        setHasAudio(hasAudio);
    }

    /**
     * Appends to both arrays with index -1, so entry i of array 0 and entry i of array 1 together
     * form clip point i.
     */
    public void addClipTime(Rect rc, int timeStart) {
        native_setArrayData(0, -1, rectToLong(rc));
        native_setArrayData(1, -1, (long) timeStart);
    }

    @Override
    public MediaObject clone() {
        return new VideoObject(this);
    }

    /**
     * Flag bits: 8 mute, 16 repeat, 32 force software, 64 preloading.
     */
    public void enableForceSW(boolean enable) {
        if (enable) {
            appendFlag(32);
        } else {
            removeFlag(32);
        }
    }

    public void enablePreloading(boolean enable) {
        if (enable) {
            appendFlag(64);
        } else {
            removeFlag(64);
        }
    }

    public void enableRepeat(boolean enable) {
        if (enable) {
            appendFlag(16);
        } else {
            removeFlag(16);
        }
    }

    /**
     * Does nothing, so the layout mode set in the constructor stays as it is.
     */
    @Override
    protected void ensureLayoutMode() {
    }

    public boolean forceSWEnabled() {
        return existsFlag(32);
    }

    public int getAudioFilterType() {
        // The upper 32 bits of slot 4 hold the filter type; the lower half is kept by
        // setAudioFilterType.
        return (int) (native_getLong(4) >> 32);
    }

    public int getAudioType() {
        return (int) (native_getLong(20) >> 32);
    }

    public int getClipListSize() {
        return native_getArrayDataSize(0);
    }

    /**
     * Unpacks entry idx of both arrays; idx should be below getClipListSize().
     */
    public ClipPoint getClipTime(int idx) {
        return new ClipPoint(new RectF(longToRect(native_getArrayData(0, idx))), (int) native_getArrayData(1, idx));
    }

    @Override
    protected int getDuration(boolean origin) {
        if (origin || getSpeed() == 0.0f) {
            return super.getDuration(origin);
        }
        return (int) (((float) super.getDuration(origin)) / getSpeed());
    }

    @Override
    protected int getMediaObjectType() {
        setId(hashCode());
        return 1;
    }

    public int getMixFactor() {
        return native_getInteger(18);
    }

    public float getSpeed() {
        // Slot 19 holds speed times 100, so 150 reads back as 1.5.
        return ((float) native_getInteger(19)) / 100.0f;
    }

    @Override
    protected Rect getValidClipRectangleStart() {
        Rect startRc = getClipRectangleStart();
        if (startRc.isEmpty() && getClipListSize() > 0) {
            getClipTime(0).rectClip.round(startRc);
        }
        return startRc;
    }

    public boolean isAudioMute() {
        return existsFlag(8);
    }

    public boolean isHasAudio() {
        return this.hasAudio;
    }

    public boolean preloadingEnabled() {
        return existsFlag(64);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        this.hasAudio = in.readByte() == (byte) 1;
        int rectCount = in.readInt();
        for (int i = 0; i < rectCount; i++) {
            native_setArrayData(0, -1, in.readLong());
            native_setArrayData(1, -1, in.readLong());
        }
    }

    /**
     * True only when both arrays report 0 or more; both removals always run.
     */
    public boolean removeAllClipTimeList() {
        boolean removeClipRect = native_removeArrayData(0) >= 0;
        boolean removeClipTime = native_removeArrayData(1) >= 0;
        return removeClipRect && removeClipTime;
    }

    public boolean repeatEnabled() {
        return existsFlag(16);
    }

    @Override
    public void setAngle(int angle) {
        super.setAngle(angle);
    }

    public void setAudioFilterType(int audioFilterType) {
        // Shifts the value into the upper 32 bits and keeps the current lower 32 bits: with a
        // lower half of 7, type 3 stores (3 << 32) | 7.
        native_setData(4, (long) audioFilterType << 32 | (native_getLong(4) & 4294967295L));
    }

    public void setAudioMute(boolean mute) {
        if (mute) {
            appendFlag(8);
        } else {
            removeFlag(8);
        }
    }

    /**
     * Accepts only 0, 1 or 2; any other value returns false and stores nothing.
     */
    public boolean setAudioType(int value) {
        if (value < 0 || value > 2) {
            return false;
        }
        native_setData(20, (long) value << 32 | (native_getLong(20) & 4294967295L));
        return true;
    }

    /**
     * Final and empty, so zoom animation cannot be turned on through this method.
     */
    @Override
    public final void setDefaultZoomAnimation(boolean defaultZoomAnimation) {
    }

    public VideoObject setHasAudio(boolean v) {
        this.hasAudio = v;
        return this;
    }

    /**
     * Final and empty, so byte sources are ignored for videos.
     */
    @Override
    public final void setMediaSourceBytes(byte[] mediaFileData, int startPos, int endPos) {
    }

    public void setMixFactor(int mixFactor) {
        native_setData(18, (long) mixFactor);
    }

    /**
     * Accepts 0.2 to 5.0 inclusive, stored as hundredths with truncation: 1.5 stores 150, 0.333
     * stores 33.
     */
    public boolean setSpeed(float speed) {
        if (((double) speed) < 0.2d || speed > 5.0f) {
            return false;
        }
        native_setData(19, (long) (100.0f * speed));
        return true;
    }

    @Override
    public String toString() {
        Object[] objArr = new Object[3];
        objArr[0] = super.toString();
        objArr[1] = Float.valueOf(getSpeed());
        objArr[2] = Integer.valueOf(getMixFactor());
        // Uses the default locale, so the decimal separator follows the device setting.
        return String.format(Locale.getDefault(), "%s,speed(%.3f),factor(%d)", objArr);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        int rectListSize = getClipListSize();
        out.writeByte(this.hasAudio ? (byte) 1 : (byte) 0);
        out.writeInt(rectListSize);
        for (int i = 0; i < rectListSize; i++) {
            out.writeLong(native_getArrayData(0, i));
            out.writeLong(native_getArrayData(1, i));
        }
    }
}
