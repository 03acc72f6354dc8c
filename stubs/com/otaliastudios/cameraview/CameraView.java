// Stand-in for cameraview 1.x (com.otaliastudios.cameraview.CameraView, obfuscated member names as the app uses them):
// a camera device, not rebuilt. There is no camera here: it keeps its settings and start state, opens nothing and
// delivers no picture or video to its listeners. a(f) add listener, a(File, long) capture video, b() isStarted,
// c() start, d() stop, e() destroy, f() toggle facing, i() capture picture.
package com.otaliastudios.cameraview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CameraView extends FrameLayout {
    private final List<f> listeners = new ArrayList<>();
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

    public void a(f listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void a(File file, long durationMillis) {
    }

    public boolean b() {
        return started;
    }

    public void c() {
        started = true;
    }

    public void d() {
        started = false;
    }

    public void e() {
        started = false;
        listeners.clear();
    }

    public Facing f() {
        facing = facing == Facing.BACK ? Facing.FRONT : Facing.BACK;
        return facing;
    }

    public void i() {
    }

    /** null: no camera was opened. */
    public ad getPictureSize() {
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
