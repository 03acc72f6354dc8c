// Stand-in for the RD SDK RecorderConfig: a fluent holder of the camera recording settings.
package com.rd.recorder.api;

public class RecorderConfig {
    private int videoWidth = 640;
    private int videoHeight = 360;
    private int videoFrameRate = 24;
    private int videoBitrate = 1000000;
    private int keyFrameTime = 1;
    private boolean enableHW = true;
    private boolean enableFront = true;
    private boolean enableBeautify;
    private int beautifyLevel = 3;
    private boolean enableFrontMirror;
    private boolean enableAutoFocus = true;
    private boolean enableAutoFocusRecording;
    private int audioChannels = 1;
    private int audioSampleRate = 44100;
    private int audioBitrate = 64000;

    public RecorderConfig setVideoSize(int width, int height) {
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

    public RecorderConfig setVideoFrameRate(int frameRate) {
        this.videoFrameRate = frameRate;
        return this;
    }

    public int getVideoFrameRate() {
        return videoFrameRate;
    }

    public RecorderConfig setVideoBitrate(int bitrate) {
        this.videoBitrate = bitrate;
        return this;
    }

    public int getVideoBitrate() {
        return videoBitrate;
    }

    public RecorderConfig setKeyFrameTime(int seconds) {
        this.keyFrameTime = seconds;
        return this;
    }

    public int getKeyFrameTime() {
        return keyFrameTime;
    }

    public boolean isEnableHW() {
        return enableHW;
    }

    public RecorderConfig setEnableFront(boolean enableFront) {
        this.enableFront = enableFront;
        return this;
    }

    public boolean isEnableFront() {
        return enableFront;
    }

    public RecorderConfig setEnableBeautify(boolean enableBeautify) {
        this.enableBeautify = enableBeautify;
        return this;
    }

    public boolean isEnableBeautify() {
        return enableBeautify;
    }

    public RecorderConfig setBeauitifyLevel(int level) {
        this.beautifyLevel = level;
        return this;
    }

    public RecorderConfig setEnableFrontMirror(boolean enableFrontMirror) {
        this.enableFrontMirror = enableFrontMirror;
        return this;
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

    public int getAudioChannels() {
        return audioChannels;
    }

    public int getAudioSampleRate() {
        return audioSampleRate;
    }

    public int getAudioBitrate() {
        return audioBitrate;
    }
}
