// Stand-in for cameraview 1.x (com.otaliastudios.cameraview): which camera.
package com.otaliastudios.cameraview;

public enum Facing {
    BACK, FRONT
}
