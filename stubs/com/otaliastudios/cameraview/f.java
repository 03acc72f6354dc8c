// Stand-in for cameraview 1.x's CameraListener (obfuscated name f as the app uses it): a(h) camera opened,
// a(byte[]) picture taken (JPEG), a(File) video taken. Empty hooks.
package com.otaliastudios.cameraview;

import java.io.File;

public abstract class f {
    public void a(h options) {
    }

    public void a(byte[] jpeg) {
    }

    public void a(File video) {
    }
}
