/*
 * Holds fixed file paths on external storage and the permission sets to request before using them.
 */
package com.android.soulsense.util;

import android.Manifest;
import android.os.Environment;

public class StoragePaths {

    /**
     * All the paths below are built once, when the class is first loaded, from whatever
     * Environment reports at that moment.
     */
    public static final String mergeAacPath = Environment.getExternalStorageDirectory().getPath() + "/merge.aac";

    public static final String tempImagePath = Environment.getExternalStorageDirectory() + "/my_caches/images/temp.jpg";

    public static final String launchImagePath = Environment.getExternalStorageDirectory() + "/my_caches/images/launch.png";

    public static final String battleImagePath = Environment.getExternalStorageDirectory() + "/my_caches/images/battle.jpg";

    public static final String apkDownloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/soulsense.apk";

    /**
     * writePermissions holds only write access; storagePermissions adds read access, and
     * cameraPermissions adds the camera as well.
     */
    public static final String[] writePermissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };

    public static final String[] storagePermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    public static final String[] cameraPermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

}
