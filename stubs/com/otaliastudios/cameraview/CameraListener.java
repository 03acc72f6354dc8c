// Stand-in for cameraview 1.x's CameraListener: camera opened, picture taken (JPEG), video taken. Empty hooks.
package com.otaliastudios.cameraview;

import java.io.File;

public abstract class CameraListener {
    public void onCameraOpened(CameraOptions options) {
    }

    public void onPictureTaken(byte[] jpeg) {
    }

    public void onVideoTaken(File video) {
    }
}
