package com.android.soulsense.custom.takephoto.model;

import java.io.Serializable;

/**
 * One picked or taken picture: the file path of the image the caller gets (cropped or compressed
 * when asked) and the file it came from.
 */
public class TakePhotoImage implements Serializable {
    private String path;
    private String originalPath;

    public TakePhotoImage(String path, String originalPath) {
        this.path = path;
        this.originalPath = originalPath;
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

    public String getOriginalPath() {
        return originalPath;
    }
}
