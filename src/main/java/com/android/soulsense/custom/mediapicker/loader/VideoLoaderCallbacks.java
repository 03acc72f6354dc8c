/*
 * Restricts the shared MediaStore query to video rows and names the all-in-one folder from a
 * string resource; querying, grouping and delivery to the callback happen in the base class.
 */
package com.android.soulsense.custom.mediapicker.loader;

import android.content.Context;
import android.provider.MediaStore;

import com.android.soulsense.R;

/**
 * Loads the MediaStore's videos.
 */
public class VideoLoaderCallbacks extends MediaLoaderCallbacks {

    public VideoLoaderCallbacks(Context context, MediaPickerCallback callback) {
        super(context, callback);
    }

    @Override
    int[] mediaTypes() {
        return new int[]{MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO};
    }

    @Override
    String allFolderName() {
        return getContext().getString(R.string.mp_all_videos);
    }
}
