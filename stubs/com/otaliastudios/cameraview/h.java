// Stand-in for cameraview 1.x's CameraOptions (obfuscated name h as the app uses it): what an opened camera supports.
package com.otaliastudios.cameraview;

public class h {
}
