// Stand-in for cameraview 1.x (com.otaliastudios.cameraview.CameraView): a camera device, not rebuilt. There is no
// camera here: it keeps its settings and start state, opens nothing and delivers no picture or video to its
// listeners.
package com.otaliastudios.cameraview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CameraView extends FrameLayout {
    private final List<CameraListener> listeners = new ArrayList<>();
    private boolean started;
    private Facing facing = Facing.BACK;
    private Flash flash = Flash.OFF;
    private SessionType sessionType = SessionType.PICTURE;
    private VideoQuality videoQuality = VideoQuality.HIGHEST;

    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addCameraListener(CameraListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Empty, unlike cameraview: no file is written and onVideoTaken never fires.
     */
    public void startCapturingVideo(File file, long durationMillis) {
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Only sets the flag; cameraview opens the camera and calls onCameraOpened, never called here.
     */
    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public void destroy() {
        started = false;
        listeners.clear();
    }

    public Facing toggleFacing() {
        facing = facing == Facing.BACK ? Facing.FRONT : Facing.BACK;
        return facing;
    }

    /**
     * Empty, unlike cameraview: no JPEG reaches onPictureTaken.
     */
    public void capturePicture() {
    }

    /** null: no camera was opened. */
    public Size getPictureSize() {
        return null;
    }

    public Facing getFacing() {
        return facing;
    }

    public void setFlash(Flash flash) {
        this.flash = flash;
    }

    public Flash getFlash() {
        return flash;
    }

    public void setSessionType(SessionType sessionType) {
        this.sessionType = sessionType;
    }

    public SessionType getSessionType() {
        return sessionType;
    }

    public void setVideoQuality(VideoQuality videoQuality) {
        this.videoQuality = videoQuality;
    }
}
