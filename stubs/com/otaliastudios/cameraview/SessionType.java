// Stand-in for cameraview 1.x (com.otaliastudios.cameraview): capture session kind.
package com.otaliastudios.cameraview;

public enum SessionType {
    PICTURE, VIDEO
}
