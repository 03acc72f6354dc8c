/*
 * Parcelable description of one audio track: path, volume, left and right gains, a play window,
 * looping and a channel factor. The public constructor probes the media length with
 * VirtualVideo.getMediaInfo and opens the window over the whole file. The Parcel constructor
 * instead restores each parcelled field exactly as written, without probing again.
 */
package com.android.soulsense.mixvideo.mix;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.rd.vecore.VirtualVideo;

public class AudioInfo implements Parcelable {
    private String path;
    private boolean looping;
    private float volume = 1f;
    /**
     * Gains default to 0 left and 1 right until setGains replaces both together.
     */
    private float leftGain = 0f;
    private float rightGain = 1f;
    private float startOffset = 0f;
    private float endOffset = 1f;
    private float duration = 0f;
    /**
     * Defaults to 100 and has no setter, so it changes only through a restored parcel.
     */
    private int channelFactor = 100;

    public float getVolume() {
        return volume;
    }

    public String getPath() {
        return path;
    }

    public float getLeftGain() {
        return leftGain;
    }

    public void setGains(final float leftGain, final float rightGain) {
        this.leftGain = leftGain;
        this.rightGain = rightGain;
    }

    public float getRightGain() {
        return rightGain;
    }

    public float getStartOffset() {
        return startOffset;
    }

    public float getEndOffset() {
        return endOffset;
    }

    public float getDuration() {
        return duration;
    }

    /**
     * An empty or null path skips probing and leaves duration and endOffset at 0; otherwise the
     * window is 0..duration, so a file of length 12.5 gives 0 to 12.5.
     */
    public AudioInfo(String path, float volume, boolean looping) {
        this.path = path;
        this.volume = volume;
        if (!TextUtils.isEmpty(path)) {
            duration = VirtualVideo.getMediaInfo(path, null);
        }
        startOffset = 0;
        endOffset = duration;
        this.looping = looping;
    }

    /**
     * Read order must match writeToParcel exactly, with volume first and looping last as a single
     * byte; fade is not in the parcel and comes back as 0.
     */
    protected AudioInfo(Parcel in) {
        volume = in.readFloat();
        path = in.readString();
        leftGain = in.readFloat();
        rightGain = in.readFloat();
        startOffset = in.readFloat();
        endOffset = in.readFloat();
        duration = in.readFloat();
        channelFactor = in.readInt();
        looping = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(volume);
        dest.writeString(path);
        dest.writeFloat(leftGain);
        dest.writeFloat(rightGain);
        dest.writeFloat(startOffset);
        dest.writeFloat(endOffset);
        dest.writeFloat(duration);
        dest.writeInt(channelFactor);
        dest.writeByte((byte) (looping ? 1 : 0));
    }

    public static final Creator<AudioInfo> CREATOR = new Creator<AudioInfo>() {
        @Override
        public AudioInfo createFromParcel(Parcel in) {
            return new AudioInfo(in);
        }

        @Override
        public AudioInfo[] newArray(int size) {
            return new AudioInfo[size];
        }
    };

    public int getChannelFactor() {
        return channelFactor;
    }

    public boolean isLooping() {
        return looping;
    }

    /**
     * Fade in and out length in seconds. Nothing sets it, so it stays 0 (no fade) and it is not
     * parcelled.
     */
    private float fade = 0f;

    public float getFade() {
        return fade;
    }

    /**
     * Fade in and fade out both return the single fade value, so they cannot differ.
     */
    public float getFadeInDuration() {
        return fade;
    }

    public float getFadeOutDuration() {
        return fade;
    }

}
