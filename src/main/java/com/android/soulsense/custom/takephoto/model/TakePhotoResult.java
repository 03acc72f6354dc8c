package com.android.soulsense.custom.takephoto.model;

import java.util.ArrayList;

/**
 * The pictures of one camera shot or album pick.
 */
public class TakePhotoResult {
    private final ArrayList<TakePhotoImage> images;

    public TakePhotoResult(ArrayList<TakePhotoImage> images) {
        this.images = images;
    }

    public ArrayList<TakePhotoImage> getImages() {
        return images;
    }
}
