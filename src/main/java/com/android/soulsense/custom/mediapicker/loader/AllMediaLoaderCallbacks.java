/*
 * Gives MediaLoaderCallbacks the settings for images and videos: mediaTypes returns the two
 * MediaStore types to match, and allFolderName returns a string resource read through the context
 * passed to the constructor.
 */
package com.android.soulsense.custom.mediapicker.loader;

import android.content.Context;
import android.provider.MediaStore;

import com.android.soulsense.R;

/**
 * Loads the MediaStore's images and videos.
 */
public class AllMediaLoaderCallbacks extends MediaLoaderCallbacks {

    public AllMediaLoaderCallbacks(Context context, MediaPickerCallback callback) {
        super(context, callback);
    }

    @Override
    int[] mediaTypes() {
        return new int[]{MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO};
    }

    @Override
    String allFolderName() {
        return getContext().getString(R.string.mp_all_media);
    }
}
