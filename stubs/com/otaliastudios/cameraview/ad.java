// Stand-in for cameraview 1.x's Size (obfuscated name ad as the app uses it): a picture size.
package com.otaliastudios.cameraview;

public class ad {
    private final int width;
    private final int height;

    public ad(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
