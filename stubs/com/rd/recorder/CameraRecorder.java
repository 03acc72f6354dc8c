// Stand-in for the RD SDK camera recorder engine (a GL camera preview with a native encoder).
// There is no camera or encoder here: the view stays empty, it delivers no frames, it never
// prepares, and a recording is refused with a RecorderStateException.
package com.rd.recorder;

import android.content.Context;
import android.view.View;

import com.rd.recorder.api.AudioFilter;
import com.rd.recorder.config.VideoConfig;

import java.util.ArrayList;
import java.util.List;

public class CameraRecorder extends View {
    private VideoConfig videoConfig;
    private boolean faceFront = true;
    private boolean mute;
    private boolean screenshotting;
    private boolean screenshotMode;
    private String screenshotPath;
    private int recordOrientation;
    private int exposureCompensation;
    private int mixFactor = 50;
    private int audioNsLevel = -1;
    private boolean osdEnabled;
    private boolean mixAudio;
    private String colorEffect;
    private AudioFilter audioFilter;
    private ICameraZoomHandler zoomHandler;
    private ICustomData customData;

    public CameraRecorder(Context context) {
        super(context);
        reloadConfig();
    }

    public void reloadConfig() {
        this.videoConfig = RecorderManager.getInstance().getRecorderParams().getVideoConfig();
        this.faceFront = RecorderManager.getInstance().getRecorderParams().isEnableFront();
    }

    public VideoConfig getVideoConfig() {
        return videoConfig;
    }

    public RecorderManager.OutSize getOutSize() {
        return new RecorderManager.OutSize(videoConfig.getOutWidth(), videoConfig.getOutHeight());
    }

    public void startRecord(int type, String path, String audioPath, double speed) throws RecorderStateException {
        throw new RecorderStateException(-1, "Camera not available");
    }

    public boolean stopRecord() {
        return false;
    }

    public int pauseLocal() {
        return -1;
    }

    public int continueLocal() {
        return -1;
    }

    public boolean isRecording() {
        return false;
    }

    public boolean isPreparing() {
        return false;
    }

    public boolean isPausing() {
        return false;
    }

    public boolean switchCamera() {
        return false;
    }

    public boolean isFaceFront() {
        return faceFront;
    }

    public boolean getFlashMode() {
        return false;
    }

    public boolean setFlashMode(boolean enable) {
        return false;
    }

    public List<String> getSupportedColorEffects() {
        return new ArrayList<String>();
    }

    public void setColorEffect(String effect) {
        this.colorEffect = effect;
    }

    public void autoFocus() {
    }

    public void cameraFocus(int x, int y) {
    }

    public int getPreviewRotation() {
        return 0;
    }

    public int getDisplayRotation() {
        return 0;
    }

    public int getOutOrientation() {
        return recordOrientation;
    }

    public void setRecordOrientation(int orientation) {
        this.recordOrientation = orientation;
    }

    public void onOrientationChanged() {
    }

    public int getMinExposureCompensation() {
        return 0;
    }

    public int getMaxExposureCompensation() {
        return 0;
    }

    public int getExposureCompensation() {
        return exposureCompensation;
    }

    public boolean setExposureCompensation(int value) {
        return false;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public boolean isMute() {
        return mute;
    }

    public void enableMixAudio(boolean enable) {
        this.mixAudio = enable;
    }

    public void setMixFactor(int factor) {
        this.mixFactor = factor;
    }

    public void setAudioFilter(AudioFilter filter) {
        this.audioFilter = filter;
    }

    public boolean setAudioNsLevel(int level) {
        this.audioNsLevel = level;
        return false;
    }

    public void enableOsd(boolean enable) {
        this.osdEnabled = enable;
    }

    public void setCameraZoomHandler(ICameraZoomHandler handler) {
        this.zoomHandler = handler;
    }

    public void setCustomData(ICustomData data) {
        this.customData = data;
    }

    public boolean isFaceShowEnabled() {
        return false;
    }

    public boolean isFacing() {
        return false;
    }

    public boolean startFacing() {
        return false;
    }

    public boolean stopFacing() {
        return false;
    }

    public void onMediaPlayersChanged() {
    }

    public void reloadMediaPlayers() {
    }

    public boolean isScreenshotting() {
        return screenshotting;
    }

    public void setScreenshotting(boolean screenshotting) {
        this.screenshotting = screenshotting;
    }

    public void setScreenshotMode(boolean focus) {
        this.screenshotMode = focus;
    }

    public void setScreenshotPath(String path) {
        this.screenshotPath = path;
    }

    public void setScreenshotParams(int width, int height, int quality, boolean flag) {
    }

    /** No frame to take: the screenshot ends at once, failed. */
    public void takeScreenshot() {
        this.screenshotting = false;
        getContext().sendBroadcast(RecorderBroadcasts.createScreenShotIntent(-1, screenshotPath));
    }

    public void recycle() {
    }
}
