// Stand-in for cameraview 1.x (com.otaliastudios.cameraview): flash mode.
package com.otaliastudios.cameraview;

public enum Flash {
    OFF, ON, AUTO, TORCH
}
