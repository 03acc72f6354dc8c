/*
 * Music entry that extends MusicInfo with a probed media duration and a trim window, and can be
 * passed through an Android Parcel. Both constructors probe the duration with
 * VirtualVideo.getMediaInfo only for local paths and then clamp the trim window through
 * setTrimRange. Other sources keep duration 0, so their window collapses to 0..0.
 */
package com.android.soulsense.mixvideo.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.android.soulsense.mixvideo.api.ApiConstants;
import com.rd.vecore.VirtualVideo;

public class MusicInfoImpl extends MusicInfo implements Parcelable {

    private float duration;

    /**
     * True for a non-empty path that begins with a slash.
     */
    public boolean isLocalSource() {
        return !TextUtils.isEmpty(path)
                && (path.startsWith("/") || path.startsWith("/assets/"));
    }

    private float trimStart;

    private float trimEnd;

    public void setTrimRange(float trimStart, float trimEnd) {
        // Accepts only a non-negative start before the end, or the exact 0,0 pair; any other input
        // returns early and keeps the previous window.
        if (!(trimStart < trimEnd && trimStart >= 0) && !(trimStart == 0f && trimEnd == 0f)) {
            return;
        }

        this.trimStart = Math.min(trimStart, duration);
        // The stored end ignores the end argument: it is the clamped start plus DEFAULT_DURATION,
        // capped at duration, so with duration 30 and start 25 the end is min(25 +
        // DEFAULT_DURATION, 30).
        this.trimEnd = Math.min(this.trimStart + ApiConstants.Durations.DEFAULT_DURATION, duration);
    }

    public MusicInfoImpl(final MusicInfo music) {
        this(music.getPath(), music.getId(), music.getTitle(), music.getArtist(), music.getTag());
    }

    public MusicInfoImpl(final String path, final String id, final String title, final String artist, final Object tag) {
        super(path, id, title, artist, tag);
        if (isLocalSource()) duration = VirtualVideo.getMediaInfo(path, null);
        setTrimRange(0f, ApiConstants.Durations.DEFAULT_DURATION);
    }

    public static final Creator<MusicInfoImpl> CREATOR = new Creator<MusicInfoImpl>() {
        @Override
        public MusicInfoImpl createFromParcel(final Parcel parcel) {
            return new MusicInfoImpl(parcel);
        }

        @Override
        public MusicInfoImpl[] newArray(final int size) {
            return new MusicInfoImpl[size];
        }
    };

    /**
     * Base fields are read by super first, then trimStart and trimEnd, matching the write order in
     * writeToParcel.
     */
    protected MusicInfoImpl(Parcel in) {
        super(in);
        trimStart = in.readFloat();
        trimEnd = in.readFloat();
        if (isLocalSource()) duration = VirtualVideo.getMediaInfo(path, null);
        // Restored values pass through setTrimRange again, so they are re-clamped against the
        // duration probed now; if the check rejects them, the raw parcelled values stay.
        setTrimRange(trimStart, trimEnd);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        dest.writeFloat(trimStart);
        dest.writeFloat(trimEnd);
    }
}
