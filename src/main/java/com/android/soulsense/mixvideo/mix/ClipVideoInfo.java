/*
 * Parcelable video clip with a path, name, playback speed and mute flag, plus a duration and frame
 * size probed from the file. Probing happens in setPath. Both the full constructor and the Parcel
 * constructor go through it, so they re-read duration, width and height from the file instead of
 * storing them in the parcel.
 */
package com.android.soulsense.mixvideo.mix;

import android.os.Parcel;
import android.os.Parcelable;

import com.rd.vecore.VirtualVideo;
import com.rd.vecore.models.VideoConfig;

public class ClipVideoInfo implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(name);
        dest.writeFloat(speed);
        dest.writeByte(muted ? (byte) 1 : (byte) 0);
    }

    /**
     * Restores through the setters, so the path is probed again, and a parcelled speed outside the
     * allowed range is dropped, leaving 0.
     */
    protected ClipVideoInfo(Parcel in) {
        setPath(in.readString());
        setName(in.readString());
        setSpeed(in.readFloat());
        setMuted(in.readByte() != 0);
    }

    public static final Parcelable.Creator<ClipVideoInfo> CREATOR = new Parcelable.Creator<ClipVideoInfo>() {
        @Override
        public ClipVideoInfo createFromParcel(Parcel source) {
            return new ClipVideoInfo(source);
        }

        @Override
        public ClipVideoInfo[] newArray(int size) {
            return new ClipVideoInfo[size];
        }
    };

    private String path;

    public String getPath() {
        return path;
    }

    /**
     * Probes with a fresh VideoConfig: duration is the return value of getMediaInfo, and width and
     * height are read from the config it fills.
     */
    public void setPath(final String path) {
        this.path = path;
        VideoConfig config = new VideoConfig();
        duration = VirtualVideo.getMediaInfo(this.path, config);
        width = config.getVideoWidth();
        height = config.getVideoHeight();
    }

    private String name;
    private float speed, duration;
    private int width, height;
    private boolean muted;

    /**
     * Leaves path null, and speed, duration and size at 0, until the setters run.
     */
    public ClipVideoInfo() {
    }

    public ClipVideoInfo(String path, String name, float speed, boolean muted) {
        setPath(path);
        setName(name);
        setSpeed(speed);
        setMuted(muted);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Accepts speeds from 1/3 to 3 inclusive; other values are ignored and the previous speed
     * stays, so 4.0 on a new clip leaves 0.
     */
    public void setSpeed(float speed) {
        if (speed >= 0.33333334f && speed <= 3.0f) {
            this.speed = speed;
        }
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public float getDuration() {
        return duration;
    }
}
