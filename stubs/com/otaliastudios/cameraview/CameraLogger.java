// Stand-in for cameraview 1.x's CameraLogger: setLogLevel sets the log level.
package com.otaliastudios.cameraview;

public class CameraLogger {
    public static final int LEVEL_VERBOSE = 0;

    static int level;

    public static void setLogLevel(int logLevel) {
        level = logLevel;
    }
}
