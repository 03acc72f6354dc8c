// Stand-in for the RD SDK VideoConfig: export settings (size, bitrate, frame rate, key frames,
// hardware codecs, description) and the probe results of getMediaInfo, over the engine's
// VideoInfo2/ProbeConfig arrays.
package com.rd.vecore.models;

import com.rd.xpk.editor.modal.ProbeConfig;
import com.rd.xpk.editor.modal.VideoInfo2;

public class VideoConfig {
    private final VideoInfo2 videoInfo = new VideoInfo2();
    private final ProbeConfig audioConfig = new ProbeConfig(2, 44100, 128000);
    private String videoDescription;
    private float aspectRatio;
    private boolean calcSquareSize;

    public VideoConfig() {
        videoInfo.setBitrate(4000000);
        videoInfo.setFrameRate(30);
        videoInfo.setKeyFrameTime(1);
    }

    public VideoInfo2 getVideoConfiguration() {
        return videoInfo;
    }

    public ProbeConfig getAudioConfiguration() {
        return audioConfig;
    }

    public VideoConfig setVideoSize(int width, int height) {
        videoInfo.setVideoSize(width, height);
        return this;
    }

    public int getVideoWidth() {
        return videoInfo.getVideoWidth();
    }

    public int getVideoHeight() {
        return videoInfo.getVideoHeight();
    }

    public VideoConfig setVideoEncodingBitRate(int bitrate) {
        videoInfo.setBitrate(bitrate);
        return this;
    }

    public VideoConfig setVideoFrameRate(int frameRate) {
        videoInfo.setFrameRate(frameRate);
        return this;
    }

    public int getVideoFrameRate() {
        return videoInfo.getFrameRate();
    }

    /** Seconds between key frames. */
    public VideoConfig setKeyFrameTime(int seconds) {
        videoInfo.setKeyFrameTime(seconds);
        return this;
    }

    public int getKeyFrameTime() {
        return videoInfo.getKeyFrameTime();
    }

    public VideoConfig enableHWEncoder(boolean enable) {
        videoInfo.enableHWEncoder(enable);
        return this;
    }

    public boolean isEnableHWEncoder() {
        return videoInfo.HWEncoderEnabled();
    }

    public VideoConfig enableHWDecoder(boolean enable) {
        videoInfo.enableHWDecoder(enable);
        return this;
    }

    public VideoConfig setAudioEncodingParameters(int numChannels, int sampleRate, int bitrate) {
        audioConfig.setAudioEncodingParameters(numChannels, sampleRate, bitrate);
        return this;
    }

    public String getVideoDescription() {
        return videoDescription;
    }

    public VideoConfig setVideoDescription(String videoDescription) {
        this.videoDescription = videoDescription;
        return this;
    }

    /** Width / height of the output; 0 lets the sources decide. */
    public float getAspectRatio() {
        return aspectRatio;
    }

    public boolean isCalcSquareSize() {
        return calcSquareSize;
    }

    public int getVideoRotate() {
        return videoInfo.getVideoRotate();
    }
}
