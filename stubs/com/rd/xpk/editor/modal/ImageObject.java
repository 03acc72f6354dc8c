// Stand-in for the RD SDK xpk ImageObject: an image on the editor timeline; its values are kept
// by the Java MediaObject base (no engine here).
package com.rd.xpk.editor.modal;

import android.os.Parcel;
import android.os.Parcelable;

public class ImageObject extends VisualMediaObject {
    public static final Parcelable.Creator<ImageObject> CREATOR = new Parcelable.Creator<ImageObject>() {
        @Override
        public ImageObject createFromParcel(Parcel in) {
            ImageObject image = new ImageObject();
            image.readFromParcel(in);
            return image;
        }

        @Override
        public ImageObject[] newArray(int size) {
            return new ImageObject[size];
        }
    };

    private static final int INDEX_FLIP_TYPE = 21;
    private static final int BYTES_INDEX_MEDIA_SOURCE = 200;
    private boolean defaultZoomAnimation;

    public ImageObject() {
        super();
    }

    public ImageObject(MediaObject copy) {
        super(copy);
        if (copy instanceof ImageObject) {
            this.defaultZoomAnimation = ((ImageObject) copy).defaultZoomAnimation;
        }
    }

    public ImageObject(String path, int intrinsicDuration, int width, int height) {
        this();
        setMediaFilePath(path);
        setIntrinsicDuration(intrinsicDuration);
        setWidth(width);
        setHeight(height);
    }

    @Override
    public MediaObject clone() {
        return new ImageObject(this);
    }

    @Override
    protected int getMediaObjectType() {
        setId(hashCode());
        return 0;
    }

    /** 0 none, 1 horizontal, 2 vertical. */
    public void setFlipType(int flipType) {
        native_setData(INDEX_FLIP_TYPE, flipType);
    }

    public void setDefaultZoomAnimation(boolean defaultZoomAnimation) {
        this.defaultZoomAnimation = defaultZoomAnimation;
    }

    public void setMediaSourceBytes(byte[] mediaFileData, int startPos, int endPos) {
        if (mediaFileData == null) {
            native_setData(BYTES_INDEX_MEDIA_SOURCE, (byte[]) null);
            return;
        }
        int from = Math.max(0, startPos);
        int to = endPos <= 0 ? mediaFileData.length : Math.min(endPos, mediaFileData.length);
        byte[] part = new byte[Math.max(0, to - from)];
        System.arraycopy(mediaFileData, from, part, 0, part.length);
        native_setData(BYTES_INDEX_MEDIA_SOURCE, part);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        this.defaultZoomAnimation = in.readByte() == (byte) 1;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeByte(this.defaultZoomAnimation ? (byte) 1 : (byte) 0);
    }
}
