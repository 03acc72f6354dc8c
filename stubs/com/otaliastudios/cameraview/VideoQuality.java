// Stand-in for cameraview 1.x (com.otaliastudios.cameraview): video quality.
package com.otaliastudios.cameraview;

public enum VideoQuality {
    LOWEST, HIGHEST
}
