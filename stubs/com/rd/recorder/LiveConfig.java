// Stand-in for the RD SDK LiveConfig (deprecated form of RecorderConfig): live recording settings.
package com.rd.recorder;

public class LiveConfig {
    private int videoWidth = 640;
    private int videoHeight = 360;
    private int videoFrameRate = 24;
    private int videoBitrate = 1000000;
    private int keyFrameTime = 1;
    private boolean enableHW = true;
    private boolean front = true;
    private boolean enableBeautify;
    private boolean enableFrontMirror;
    private boolean enableAutoFocus = true;
    private boolean enableAutoFocusRecording;

    public LiveConfig setVideoSize(int width, int height) {
        this.videoWidth = width;
        this.videoHeight = height;
        return this;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getVideoFrameRate() {
        return videoFrameRate;
    }

    public LiveConfig setVideoFrameRate(int frameRate) {
        this.videoFrameRate = frameRate;
        return this;
    }

    public int getVideoBitrate() {
        return videoBitrate;
    }

    public LiveConfig setVideoBitrate(int bitrate) {
        this.videoBitrate = bitrate;
        return this;
    }

    public int getKeyFrameTime() {
        return keyFrameTime;
    }

    public boolean isEnableHW() {
        return enableHW;
    }

    public boolean isFront() {
        return front;
    }

    public LiveConfig setFront(boolean front) {
        this.front = front;
        return this;
    }

    public boolean isEnableBeautify() {
        return enableBeautify;
    }

    public boolean isEnableFrontMirror() {
        return enableFrontMirror;
    }

    public boolean isEnableAutoFocus() {
        return enableAutoFocus;
    }

    public boolean isEnableAutoFocusRecording() {
        return enableAutoFocusRecording;
    }
}
