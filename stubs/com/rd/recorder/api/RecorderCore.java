// Stand-in for the RD SDK RecorderCore: the static facade over the in-tree RecorderManager.
package com.rd.recorder.api;

import android.content.Context;
import android.widget.RelativeLayout;

import com.rd.recorder.OSDBuilder;
import com.rd.recorder.RecorderManager;

public class RecorderCore {

    private static RecorderManager manager() {
        return RecorderManager.getInstance();
    }

    public static void setDebugable(boolean debugable) {
        manager().setDebugable(debugable);
    }

    /** Initialises the recorder with the app key and secret; cachePath holds its files. */
    public static boolean initialize(Context context, String appKey, String appSecret, String cachePath) {
        return manager().initilize(context, appKey, appSecret, cachePath);
    }

    public static void onPrepare(RelativeLayout parent, IRecorderCallBack callBack) {
        manager().onPrepare(parent, callBack);
    }

    public static void setEncoderConfig(RecorderConfig config) {
        manager().setEncoderConfig(config);
    }

    public static void setMaskPath(String maskPath) {
        manager().setMaskFile(maskPath);
    }

    /** Records to a local file (a path starting with "/" or ending ".mp4"), or pushes to a URL. */
    public static void startRecord(String target) {
        manager().startRecord(target, "", "", RecorderManager.DEFAULT_AUDIOPATH,
                RecorderManager.DEFAULT_RECORD_SPEED);
    }

    public static void stopRecord() {
        manager().stopRecord();
    }

    public static boolean isRecording() {
        return manager().isRecording();
    }

    public static boolean isPreparing() {
        return manager().isPreparing();
    }

    public static boolean switchCamera() {
        return manager().switchCamera();
    }

    public static boolean isFaceFront() {
        return manager().isFaceFront();
    }

    public static boolean getFlashMode() {
        return manager().getFlashMode();
    }

    public static boolean setFlashMode(boolean enable) {
        return manager().setFlashMode(enable);
    }

    public static boolean isSupportBeautify() {
        return manager().isSupportBeautify();
    }

    public static boolean isBeautifyEnabled() {
        return manager().isBeautifyEnabled();
    }

    public static void enableBeautify(boolean enable) {
        manager().enableBeautify(enable);
    }

    public static void setColorEffect(String effect) {
        manager().setColorEffect(effect);
    }

    public static boolean isRegistedOsd() {
        return manager().isRegistedOsd();
    }

    public static void registerOSD(OSDBuilder builder) {
        manager().registerOSD(builder);
    }

    public static void recycleCameraView() {
        manager().recycleCameraView();
    }

    public static void unRegisterReceiver() {
        manager().unRegisterReceiver();
    }

    /** Releases the camera, the receiver and the recording state when the recording screen ends. */
    public static void onExit(Context context) {
        manager().onDestroy();
    }
}
