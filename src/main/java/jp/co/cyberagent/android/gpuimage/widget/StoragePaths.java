/*
 * Reassignable static storage settings: the external storage root, three file names and a count;
 * MagicVideoView1 combines directory with cameraVideoName.
 */
package jp.co.cyberagent.android.gpuimage.widget;

import android.os.Environment;

public class StoragePaths {
    public static String directory = Environment.getExternalStorageDirectory().getPath();
    public static String newVideoName = "MagicCamera_new.mp4";
    public static String cameraVideoName = "MagicCamera_1.mp4";
    public static String audioName = "128.mp3";
    public static int maxCount = 5;
}
