package com.android.soulsense.custom.mediapicker.loader;

import com.android.soulsense.custom.mediapicker.entity.Folder;

import java.util.ArrayList;

/**
 * Receives the folders once the MediaStore query is done. The first folder holds everything.
 */
public interface MediaPickerCallback {
    void onFoldersLoaded(ArrayList<Folder> folders);
}
