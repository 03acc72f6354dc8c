/*
 * Lazily created single instance whose two methods store the options on the given TakePhoto and
 * only then start the camera or album pick, the order TakePhoto needs, since its picks read the
 * output uri.
 */
package com.android.soulsense.custom.takephoto.helper;

import android.net.Uri;

import com.android.soulsense.custom.takephoto.app.TakePhoto;

/**
 * Starts a camera shot or an album pick with the crop and compress choices.
 */
public class PhotoHelper {
    private static PhotoHelper instance;

    public static PhotoHelper getInstance() {
        if (instance == null) {
            instance = new PhotoHelper();
        }
        return instance;
    }

    private PhotoHelper() {
    }

    public void takeFromCamera(TakePhoto takePhoto, boolean crop, boolean compress, Uri outUri) {
        takePhoto.setOptions(crop, compress, outUri);
        takePhoto.onPickFromCapture();
    }

    public void takeFromAlbum(TakePhoto takePhoto, boolean crop, boolean compress, Uri outUri) {
        takePhoto.setOptions(crop, compress, outUri);
        takePhoto.onPickFromGallery();
    }
}
