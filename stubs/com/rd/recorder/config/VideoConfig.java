// Stand-in for the RD SDK recorder VideoConfig: camera size, output size, frame rate, bitrate and
// key-frame interval of a recording.
package com.rd.recorder.config;

public class VideoConfig {
    private int cameraWidth = 1280;
    private int cameraHeight = 720;
    private int outWidth = 640;
    private int outHeight = 360;
    private int frameRate = 24;
    private int bitrate = 1000000;
    private int keyFrameTime = 1;

    public void setCameraSize(int width, int height) {
        this.cameraWidth = width;
        this.cameraHeight = height;
    }

    public int getCameraWidth() {
        return cameraWidth;
    }

    public int getCameraHeight() {
        return cameraHeight;
    }

    public void setOutSize(int width, int height) {
        this.outWidth = width;
        this.outHeight = height;
    }

    public int getOutWidth() {
        return outWidth;
    }

    public int getOutHeight() {
        return outHeight;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public int getBitrate() {
        return bitrate;
    }

    /** Seconds between key frames; 0 makes every frame a key frame. */
    public void setKeyFrameTime(int keyFrameTime) {
        this.keyFrameTime = keyFrameTime;
    }

    public int getKeyFrameTime() {
        return keyFrameTime;
    }
}
