// Stand-in for the RD SDK RecorderParams: the recording parameters the camera recorder works with.
package com.rd.recorder;

import com.rd.recorder.api.RecorderConfig;
import com.rd.recorder.config.AudioConfig;
import com.rd.recorder.config.VideoConfig;

public class RecorderParams {
    private VideoConfig videoConfig = new VideoConfig();
    private final AudioConfig audioConfig = new AudioConfig();
    private boolean enableHW = true;
    private boolean enableFront = true;
    private boolean enableBeautify;
    private boolean enableLowBeautify;
    private boolean enableFrontMirror;
    private boolean enableAutoFocus = true;
    private boolean enableAutoFocusRecording;

    /** Takes the sizes, rates, switches and audio settings of config. */
    public void setConfig(RecorderConfig config) {
        videoConfig.setOutSize(config.getVideoWidth(), config.getVideoHeight());
        videoConfig.setFrameRate(config.getVideoFrameRate());
        videoConfig.setBitrate(config.getVideoBitrate());
        videoConfig.setKeyFrameTime(config.getKeyFrameTime());
        enableHW = config.isEnableHW();
        enableFront = config.isEnableFront();
        enableBeautify = config.isEnableBeautify();
        enableFrontMirror = config.isEnableFrontMirror();
        enableAutoFocus = config.isEnableAutoFocus();
        enableAutoFocusRecording = config.isEnableAutoFocusRecording();
        audioConfig.setAudioEncodingParameters(config.getAudioChannels(), config.getAudioSampleRate(),
                config.getAudioBitrate());
    }

    public VideoConfig getVideoConfig() {
        return videoConfig;
    }

    public void setVideoConfig(VideoConfig videoConfig) {
        this.videoConfig = videoConfig;
    }

    public AudioConfig getAudioConfig() {
        return audioConfig;
    }

    public void setAudioEncodingParameters(int numChannels, int sampleRate, int bitrate) {
        audioConfig.setAudioEncodingParameters(numChannels, sampleRate, bitrate);
    }

    public int getKeyFrameTime() {
        return videoConfig.getKeyFrameTime();
    }

    public boolean isEnableHW() {
        return enableHW;
    }

    public void setEnableHW(boolean enableHW) {
        this.enableHW = enableHW;
    }

    public boolean isEnableFront() {
        return enableFront;
    }

    public void setEnableFront(boolean enableFront) {
        this.enableFront = enableFront;
    }

    public boolean isEnableBeautify() {
        return enableBeautify;
    }

    public void setEnableBeautify(boolean enableBeautify) {
        this.enableBeautify = enableBeautify;
    }

    public boolean isEnableLowBeautify() {
        return enableLowBeautify;
    }

    public void setEnableLowBeautify(boolean enableLowBeautify) {
        this.enableLowBeautify = enableLowBeautify;
    }

    public boolean isEnableFrontMirror() {
        return enableFrontMirror;
    }

    public void setEnableFrontMirror(boolean enableFrontMirror) {
        this.enableFrontMirror = enableFrontMirror;
    }

    public boolean isEnableAutoFocus() {
        return enableAutoFocus;
    }

    public void setEnableAutoFocus(boolean enableAutoFocus) {
        this.enableAutoFocus = enableAutoFocus;
    }

    public boolean isEnableAutoFocusRecording() {
        return enableAutoFocusRecording;
    }

    public void setEnableAutoFocusRecording(boolean enable) {
        this.enableAutoFocusRecording = enable;
    }
}
