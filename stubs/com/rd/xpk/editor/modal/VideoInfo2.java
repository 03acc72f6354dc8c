// Stand-in for the RD SDK VideoInfo2: the video configuration array that was handed to the
// engine (size, rotation, audio presence, duration, encoder settings).
package com.rd.xpk.editor.modal;

public class VideoInfo2 {
    private static final int WIDTH = 0;
    private static final int HEIGHT = 1;
    private static final int ROTATE = 2;
    private static final int HAS_AUDIO = 3;
    private static final int DURATION = 4;
    private static final int BITRATE = 5;
    private static final int FRAME_RATE = 6;
    private static final int KEY_FRAME_TIME = 7;
    private static final int HW_ENCODER = 8;
    private static final int HW_DECODER = 9;
    private static final int MAX_INPUT_BUFFER = 10;
    private static final int SIZE = 11;

    private final int[] configuration = new int[SIZE];

    public VideoInfo2() {
        configuration[HW_ENCODER] = 1;
        configuration[HW_DECODER] = 1;
    }

    public int[] getConfiguration() {
        return configuration;
    }

    public void setVideoSize(int width, int height) {
        configuration[WIDTH] = width;
        configuration[HEIGHT] = height;
    }

    public int getVideoWidth() {
        return configuration[WIDTH];
    }

    public int getVideoHeight() {
        return configuration[HEIGHT];
    }

    public void setVideoRotate(int rotate) {
        configuration[ROTATE] = rotate;
    }

    public int getVideoRotate() {
        return configuration[ROTATE];
    }

    public void setHasAudio(boolean hasAudio) {
        configuration[HAS_AUDIO] = hasAudio ? 1 : 0;
    }

    public boolean hasAudio() {
        return configuration[HAS_AUDIO] != 0;
    }

    public void setDuration(int duration) {
        configuration[DURATION] = duration;
    }

    public int getDuration() {
        return configuration[DURATION];
    }

    public void setBitrate(int bitrate) {
        configuration[BITRATE] = bitrate;
    }

    public int getBitrate() {
        return configuration[BITRATE];
    }

    public void setFrameRate(int frameRate) {
        configuration[FRAME_RATE] = frameRate;
    }

    public int getFrameRate() {
        return configuration[FRAME_RATE];
    }

    public void setKeyFrameTime(int keyFrameTime) {
        configuration[KEY_FRAME_TIME] = keyFrameTime;
    }

    public int getKeyFrameTime() {
        return configuration[KEY_FRAME_TIME];
    }

    public void enableHWEncoder(boolean enable) {
        configuration[HW_ENCODER] = enable ? 1 : 0;
    }

    public boolean HWEncoderEnabled() {
        return configuration[HW_ENCODER] != 0;
    }

    public void enableHWDecoder(boolean enable) {
        configuration[HW_DECODER] = enable ? 1 : 0;
    }

    public boolean HWDecoderEnabled() {
        return configuration[HW_DECODER] != 0;
    }

    /** The decoder input buffer: one YUV420 frame of the current size, at least minimum bytes. */
    public int calcMaxInputBufferSize(int minimum) {
        configuration[MAX_INPUT_BUFFER] = Math.max(minimum, getVideoWidth() * getVideoHeight() * 3 / 2);
        return configuration[MAX_INPUT_BUFFER];
    }
}
