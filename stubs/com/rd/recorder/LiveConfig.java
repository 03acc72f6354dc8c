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

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getVideoFrameRate() {
        return videoFrameRate;
    }

    public int getVideoBitrate() {
        return videoBitrate;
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
