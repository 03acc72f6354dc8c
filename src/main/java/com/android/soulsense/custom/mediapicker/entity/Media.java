/*
 * Holds one MediaStore image or video and passes it between components as a Parcelable. The Parcel
 * constructor reads the fields in the order writeToParcel writes them. Equality and hashing use
 * only path, so two entries with the same path count as duplicates in sets and in indexOf lookups.
 */
package com.android.soulsense.custom.mediapicker.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One image or video of the MediaStore. type is the MediaStore media type (1 image, 3 video),
 * duration is in ms (videos), width and height as the MediaStore gives them.
 */
public class Media implements Parcelable {
    public String path;
    public String name;
    public String extension;
    public long time;
    public int type;
    public long size;
    public int id;
    public String parentDir;
    public long duration;
    public String width;
    public String height;

    public Media(String path, String name, long time, int type, long size, int id, String parentDir,
                 long duration, String width, String height) {
        this.path = path;
        this.name = name;
        // extension keeps the dot and takes the text after the last dot, so "clip.tar.mp4" gives
        // ".mp4"; a name that is empty, null or has no dot gets the literal string "null".
        if (!TextUtils.isEmpty(name) && name.indexOf(".") != -1) {
            this.extension = name.substring(name.lastIndexOf("."));
        } else {
            this.extension = "null";
        }
        this.time = time;
        this.type = type;
        this.size = size;
        this.id = id;
        this.parentDir = parentDir;
        this.duration = duration;
        this.width = width;
        this.height = height;
    }

    /**
     * Each read must match writeToParcel field for field and type for type; a field added in one
     * place but not at the same place in the other shifts every later value.
     */
    protected Media(Parcel in) {
        path = in.readString();
        name = in.readString();
        extension = in.readString();
        time = in.readLong();
        type = in.readInt();
        size = in.readLong();
        id = in.readInt();
        parentDir = in.readString();
        duration = in.readLong();
        width = in.readString();
        height = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(name);
        dest.writeString(extension);
        dest.writeLong(time);
        dest.writeInt(type);
        dest.writeLong(size);
        dest.writeInt(id);
        dest.writeString(parentDir);
        dest.writeLong(duration);
        dest.writeString(width);
        dest.writeString(height);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Two entries with the same path are the same media.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Media)) {
            return false;
        }
        // TextUtils.equals treats two null paths as equal, which agrees with hashCode returning 0
        // for a null path.
        return TextUtils.equals(path, ((Media) o).path);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }

    /**
     * The Parcelable mechanism looks up CREATOR to rebuild single Media objects and arrays of them
     * from a Parcel.
     */
    public static final Creator<Media> CREATOR = new Creator<Media>() {
        @Override
        public Media createFromParcel(Parcel in) {
            return new Media(in);
        }

        @Override
        public Media[] newArray(int size) {
            return new Media[size];
        }
    };
}
