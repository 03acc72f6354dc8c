// Stand-in for cameraview 1.x's CameraLogger (obfuscated name g as the app uses it): a(level) sets the log level.
package com.otaliastudios.cameraview;

public class g {
    static int level;

    public static void a(int logLevel) {
        level = logLevel;
    }
}
