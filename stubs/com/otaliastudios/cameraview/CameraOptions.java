// Stand-in for cameraview 1.x's CameraOptions: what an opened camera supports.
package com.otaliastudios.cameraview;

public class CameraOptions {
}
