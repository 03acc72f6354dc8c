/*
 * Carries one piece of background music across a Parcel. writeToParcel writes path, id, title and
 * artist, and the Parcel constructor reads them back in that order. tag is never parceled.
 */
package com.android.soulsense.mixvideo.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 配乐: 路径, 编号, 标题, 歌手和附带对象(附带对象不写入Parcel)
 */
public class MusicInfo implements Parcelable {

    protected String path;
    protected String id;
    protected String title;
    protected String artist;
    protected Object tag;

    public MusicInfo(final String path, final String id, final String title, final String artist, final Object tag) {
        this.path = path;
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.tag = tag;
    }

    /**
     * tag is not in the Parcel, so a copy rebuilt here always has a null tag, even when the
     * original had one.
     */
    protected MusicInfo(Parcel in) {
        path = in.readString();
        id = in.readString();
        title = in.readString();
        artist = in.readString();
    }

    /**
     * Android uses this to rebuild MusicInfo objects and arrays from a Parcel through the Parcel
     * constructor.
     */
    public static final Creator<MusicInfo> CREATOR = new Creator<MusicInfo>() {
        @Override
        public MusicInfo createFromParcel(Parcel in) {
            return new MusicInfo(in);
        }

        @Override
        public MusicInfo[] newArray(int size) {
            return new MusicInfo[size];
        }
    };

    public String getPath() {
        return path;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public Object getTag() {
        return tag;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Read back in the same order by the Parcel constructor.
        dest.writeString(path);
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(artist);
    }
}
