package com.android.soulsense.custom.takephoto.app;

import android.support.v4.content.FileProvider;

/**
 * Hands the camera app a content uri for the output file (authority
 * "<package>.takephoto.fileprovider", paths in res/xml/takephoto_file_paths.xml).
 */
public class TakePhotoFileProvider extends FileProvider {
}
