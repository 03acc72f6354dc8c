/*
 * Parcelable settings for a mix: its rectangle, an optional mask, source and mixed video paths, a
 * play window and speed, effects, clips, audio tracks, and volume and channel factors. Setters
 * that take lists copy the elements into the object's own list, and setSources sets the paths
 * together with the window. reset returns most editing state to defaults but keeps the rectangle,
 * mask, name, title, background path and output size. The Parcel constructor and writeToParcel
 * share one field order, and name, title, backgroundPath, width and height are not parcelled.
 */
package com.android.soulsense.mixvideo.mix;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.rd.vecore.models.AspectRatioFitMode;

import java.util.ArrayList;
import java.util.List;

public class MixInfo implements Parcelable {

    public RectF getMixRect() {
        return mixRect;
    }

    public String getMixPath() {
        return mixPath;
    }

    /**
     * Only the rectangle is given; everything else keeps the field defaults of state 0, speed 1,
     * window 0..1, factors 100 and output size 100 x 100.
     */
    public MixInfo(RectF mixRect) {
        this.mixRect = mixRect;
    }

    public void setMixRect(RectF mixRect) {
        this.mixRect = mixRect;
    }

    public void setName(String name) {
        this.name = name;
    }

    public static final Creator<MixInfo> CREATOR = new Creator<MixInfo>() {
        @Override
        public MixInfo createFromParcel(Parcel in) {
            return new MixInfo(in);
        }

        @Override
        public MixInfo[] newArray(int size) {
            return new MixInfo[size];
        }
    };
    /**
     * 0 is both the initial value and the reset value; isVideoState counts only 1 and 2 as video
     * states.
     */
    public int state = 0x00;

    public int getState() {
        return state;
    }

    public boolean isVideoState() {
        return state == 0x01 || state == 0x02;
    }

    public boolean hasMixPath() {
        return !TextUtils.isEmpty(mixPath);
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Starts as an empty RectF, but can become null through setMixRect or a parcel that held null.
     */
    private RectF mixRect = new RectF();

    /**
     * Each read mirrors a write in writeToParcel at the same position, so a new field must be
     * added to both at the same spot.
     */
    protected MixInfo(Parcel in) {
        state = in.readInt();
        mixRect = in.readParcelable(RectF.class.getClassLoader());
        mask = in.readParcelable(MaskInfo.class.getClassLoader());
        speed = in.readFloat();
        int tmpAspectRatioFitMode = in.readInt();
        // -1 stands for a null fit mode; any other value indexes AspectRatioFitMode by ordinal, so
        // the enum order must match between write and read.
        aspectRatioFitMode = tmpAspectRatioFitMode == -1 ? null : AspectRatioFitMode.values()[tmpAspectRatioFitMode];
        // Restored EffectInfo entries come back without their data object, because only the type
        // and the times are parcelled.
        effects = in.createTypedArrayList(EffectInfo.CREATOR);
        filter = in.readInt();
        clipStart = in.readFloat();
        clipEnd = in.readFloat();
        clipRect = in.readParcelable(RectF.class.getClassLoader());
        videoDuration = in.readFloat();
        mixPath = in.readString();
        srcVideo = in.readString();
        extra = in.readString();
        clips = in.createTypedArrayList(ClipVideoInfo.CREATOR);
        volumeFactor = in.readInt();
        channelFactor = in.readInt();
        thumbPath = in.readString();
        keepSourceAudio = in.readByte() != 0;
        audios = in.createTypedArrayList(AudioInfo.CREATOR);
        backgroundAudio = in.readParcelable(AudioInfo.class.getClassLoader());
        outputWidth = in.readInt();
        outputHeight = in.readInt();
    }

    private String name;
    private MaskInfo mask = null;
    private float speed = 1f;
    private AspectRatioFitMode aspectRatioFitMode;
    private List<EffectInfo> effects = new ArrayList<>();
    private int filter = 0;
    private float clipStart = 0f;
    /**
     * clipEnd defaults to 1 and reset puts it back to 1, while setSources sets it to the given
     * duration.
     */
    private float clipEnd = 1f;
    private RectF clipRect;
    private float videoDuration;
    private String mixPath;
    private String srcVideo;
    private String extra;
    private List<ClipVideoInfo> clips = new ArrayList<>();
    /**
     * Volume and channel factors start at 100, and reset restores them to 100.
     */
    private int volumeFactor = 100;
    private int channelFactor = 100;
    private String thumbPath;
    private boolean keepSourceAudio = false; //是否保留背景音
    private ArrayList<AudioInfo> audios = new ArrayList<>();
    private AudioInfo backgroundAudio = null;
    /**
     * The output size is parcelled, and reset leaves it untouched.
     */
    private int outputWidth = 100;
    private int outputHeight = 100;
    private String title;
    private String backgroundPath;

    public MaskInfo getMask() {
        return mask;
    }

    public String getMaskName() {
        // Returns null when no mask is set; getMaskPosition does the same.
        return mask != null ? mask.getMaskName() : null;
    }

    public PointF getMaskPosition() {
        return mask != null ? mask.getPosition() : null;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBackgroundPath() {
        return backgroundPath;
    }

    public void setBackgroundPath(final String backgroundPath) {
        this.backgroundPath = backgroundPath;
    }

    public void setMask(MaskInfo mask) {
        this.mask = mask;
    }

    public AspectRatioFitMode getAspectRatioFitMode() {
        return aspectRatioFitMode;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setAspectRatioFitMode(AspectRatioFitMode aspectRatioFitMode) {
        this.aspectRatioFitMode = aspectRatioFitMode;
    }

    /**
     * Stores the mixed path and its length together; getEffectiveDuration works from the clip
     * window, not from videoDuration.
     */
    public void setMixPathAndDuration(final String mixPath, float duration) {
        this.mixPath = mixPath;
        this.videoDuration = duration;
    }

    /**
     * Copies the elements into this object's own list instead of keeping the caller's list, and
     * null input leaves it empty.
     */
    public void setEffects(List<EffectInfo> effects) {
        if (this.effects == null) {
            this.effects = new ArrayList<>();
        } else {
            this.effects.clear();
        }
        if (effects != null) {
            int size = effects.size();
            for (int i = 0; i < size; i++) {
                this.effects.add(effects.get(i));
            }
        }
    }

    public void setFilter(int filter) {
        this.filter = filter;
    }

    public float getClipStart() {
        return clipStart;
    }

    public void setClipStart(float clipStart) {
        this.clipStart = clipStart;
    }

    public float getClipEnd() {
        return clipEnd;
    }

    public void setClipEnd(float clipEnd) {
        this.clipEnd = clipEnd;
    }

    /**
     * Resets the play window to the full source; for example, a duration of 8.0 gives clipStart 0
     * and clipEnd 8.0.
     */
    public void setSources(String srcVideo, String mixPathAndDuration, float duration) {
        setSrcVideo(srcVideo);
        setMixPathAndDuration(mixPathAndDuration, duration);
        setClipStart(0f);
        setClipEnd(duration);
    }

    @Override
    public String toString() {
        // Shows only some fields; the mask, speed, clip window, clips, audios and output size are
        // left out.
        return "MixInfo{" +
                "state=" + state +
                ", mixRect=" + mixRect +
                ", aspectRatioFitMode=" + aspectRatioFitMode +
                ", mEffectList=" + effects +
                ", filter=" + filter +
                ", clipRectF=" + clipRect +
                ", videoDuration=" + videoDuration +
                ", mixPath='" + mixPath + '\'' +
                ", srcVideo='" + srcVideo + '\'' +
                ", mVolumeFactor=" + volumeFactor +
                ", mChannelFactor=" + channelFactor +
                ", thumbPath='" + thumbPath + '\'' +
                '}';
    }


    /**
     * Order matters here: setSources sets clipEnd to 0, and the later setClipEnd(1f) overrides it,
     * so the window ends up as 0..1; the fit mode becomes KEEP_ASPECTRATIO_EXPANDING, not null.
     */
    public void reset() {
        setVolumeFactor(100);
        setChannelFactor(100);
        setSources(null, null, 0f);
        setState(0);
        setAspectRatioFitMode(AspectRatioFitMode.KEEP_ASPECTRATIO_EXPANDING);
        setClipRect(null);
        if (effects != null) {
            effects.clear();
        }
        setSrcVideo(null);
        setFilter(0);
        setSpeed(1f);
        setClipStart(0f);
        setClipEnd(1f);
        if (audios != null) {
            audios.clear();
        }
        setBackgroundAudio(null);
        setExtra(null);
        setClips(null);
        setKeepSourceAudio(false);
        setThumbPath(null);
    }

    /**
     * Divides the window length by speed; for example, clipStart 2, clipEnd 8 and speed 2 give 3.
     * With float division, speed 0 gives Infinity, or NaN for an empty window.
     */
    public float getEffectiveDuration() {
        return (getClipEnd() - getClipStart()) / speed;
    }


    public void setClipRect(RectF clipRect) {
        this.clipRect = clipRect;
    }


    public void setSrcVideo(String srcVideo) {
        this.srcVideo = srcVideo;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public List<ClipVideoInfo> getClips() {
        return clips;
    }

    /**
     * Copies the elements into the existing list after clearing it; passing the list returned by
     * getClips therefore leaves it empty, because it is cleared before the copy.
     */
    public void setClips(List<ClipVideoInfo> clips) {
        if (this.clips == null) {
            this.clips = new ArrayList<>();
        } else {
            this.clips.clear();
        }
        if (clips != null) {
            for (int i = 0, size = clips.size(); i < size; i++) {
                this.clips.add(clips.get(i));
            }
        }

    }

    public int getVolumeFactor() {
        return volumeFactor;
    }

    public void setVolumeFactor(int volumeFactor) {
        this.volumeFactor = volumeFactor;
    }

    public void setChannelFactor(int channelFactor) {
        this.channelFactor = channelFactor;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    /**
     * Equal rectangle coordinates give equal values, because the hash comes from the coordinate
     * string built in ModeUtils.hashRect.
     */
    public int getMixRectHash() {
        return ModeUtils.hashRect(mixRect);
    }

    public ArrayList<AudioInfo> getAudios() {
        return audios;
    }

    /**
     * Sets whether the source audio is kept.
     */
    public void setKeepSourceAudio(final boolean keepSourceAudio) {
        this.keepSourceAudio = keepSourceAudio;
    }

    /**
     * Uses the same clear-then-copy rule as setClips, so passing the list from getAudios empties
     * it.
     */
    public void setAudios(ArrayList<AudioInfo> audios) {
        if (this.audios == null) {
            this.audios = new ArrayList<>();
        } else {
            this.audios.clear();
        }
        if (audios != null) {
            for (int i = 0, size = audios.size(); i < size; i++) {
                this.audios.add(audios.get(i));
            }
        }
    }

    public AudioInfo getBackgroundAudio() {
        return backgroundAudio;
    }

    public void setBackgroundAudio(AudioInfo backgroundAudio) {
        this.backgroundAudio = backgroundAudio;
    }

    /**
     * Video width and height as read from the media metadata, kept as text. Not parcelled.
     */
    private String width, height;

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes in exactly the order the Parcel constructor reads.
        dest.writeInt(state);
        dest.writeParcelable(mixRect, flags);
        dest.writeParcelable(mask, flags);
        dest.writeFloat(speed);
        dest.writeInt(aspectRatioFitMode == null ? -1 : aspectRatioFitMode.ordinal());
        dest.writeTypedList(effects);
        dest.writeInt(filter);
        dest.writeFloat(clipStart);
        dest.writeFloat(clipEnd);
        dest.writeParcelable(clipRect, flags);
        dest.writeFloat(videoDuration);
        dest.writeString(mixPath);
        dest.writeString(srcVideo);
        dest.writeString(extra);
        dest.writeTypedList(clips);
        dest.writeInt(volumeFactor);
        dest.writeInt(channelFactor);
        dest.writeString(thumbPath);
        dest.writeByte(keepSourceAudio ? (byte) 1 : (byte) 0);
        dest.writeTypedList(audios);
        dest.writeParcelable(backgroundAudio, flags);
        dest.writeInt(outputWidth);
        dest.writeInt(outputHeight);
    }
}
