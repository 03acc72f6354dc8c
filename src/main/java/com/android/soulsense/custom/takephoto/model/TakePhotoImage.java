package com.android.soulsense.custom.takephoto.model;

import java.io.Serializable;

/**
 * One picked or taken picture: the file path of the image the caller gets (cropped or compressed
 * when asked).
 */
public class TakePhotoImage implements Serializable {
    private String path;

    public TakePhotoImage(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /**
     * The same file as getPath.
     */
    public String getImagePath() {
        return path;
    }
}
