/*
 * Coordinates a recorder that either drives a camera preview view or a custom frame source, and
 * sends its output to a local file or an RTMP/RTSP live push, with authorization, reconnection and
 * session persistence around it. onPrepare or setCustomSourceAndPrepare sets recordState, and
 * dispatchRecord, stopRecording and isRecording branch on it to reach the camera view or the
 * custom source. startRecord chooses between local recording, a direct URL push, and a uid flow in
 * which RdAuth is asked for a push address whose reply arrives through a one-shot broadcast before
 * startLive runs. Recorder events reach an internal RecorderBroadcasts receiver, either as
 * broadcasts or as direct calls posted on the camera view. That receiver forwards them to the app
 * callback and drives reconnection through ReconnectManager and two main-thread timers. The live
 * id and push URL can be saved to shared preferences and restored after a restart.
 */
package com.rd.recorder;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.rd.auth.LiveUtils;
import com.rd.auth.RdAuth;
import com.rd.http.AsyncHttpResponseHandler;
import com.rd.ireader.ExImageReader;
import com.rd.lib.utils.CoreUtils;
import com.rd.lib.utils.CpuInfoReader;
import com.rd.lib.utils.DeviceSupportUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.lib.utils.ThreadPoolUtils;
import com.rd.recorder.api.AudioFilter;
import com.rd.recorder.api.ICameraPreviewer;
import com.rd.recorder.api.IRecorderCallBack;
import com.rd.recorder.api.IRecorderCallBackShot;
import com.rd.recorder.api.IRecorderPreivewCallBack;
import com.rd.recorder.api.IRecorderSourceCustom;
import com.rd.recorder.api.IRecorderTextureCallBack;
import com.rd.recorder.api.RecorderConfig;
import com.rd.recorder.config.AudioConfig;
import com.rd.recorder.config.VideoConfig;
import com.rd.recorder.utils.DisplayUtils;
import com.rd.recorder.utils.LogWriter;
import com.rd.recorder.utils.PathUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most state is kept in plain fields with no locking. The timers run on a main-looper Handler, and
 * the receiver callbacks arrive either as broadcasts or as tasks posted on the camera view. The
 * only synchronized block is in takeScreenshot, and it locks on the camera view.
 */
public class RecorderManager {
    public String TAG = "RecorderManager";
    public static final String DEFAULT_AUDIOPATH = "";
    /**
     * Passed by the short startRecord overload and by every live start through startRecordPath, so
     * live pushes always run at normal speed.
     */
    public static final double DEFAULT_RECORD_SPEED = 1.0D;
    private IRecorderCallBack recorderCallBack;
    private IRecorderPreivewCallBack previewCallBack;
    private IRecorderTextureCallBack textureCallBack;
    private boolean debugable;
    private String appKey;
    private String appSecret;
    private RecorderParams recorderParams;
    private CameraRecorder cameraImpl;
    private CustomSourceRecorder customSource;
    private RelativeLayout parentLayout;
    private Context appContext;
    /**
     * -1 before onPrepare and after onDestroy, 0 once the camera view owns recording, and 2 once
     * the custom source owns it. Any other value makes dispatchRecord and stopRecording do
     * nothing.
     */
    private int recordState;
    private Handler mainHandler;
    private RecorderBroadcasts liveReceiver;
    /**
     * Push URL of the current live session. It is empty or null when there is none, and
     * onOrientationChanged and reconnect both test it.
     */
    private String livingRtmp;
    /**
     * Set from autoShotThumb when a uid live session starts. The next successful onLiveRecordBegin
     * then takes a screenshot, and onScreenShot uploads that picture instead of notifying the app,
     * clearing the flag.
     */
    private boolean pendingUploadPic;
    boolean autoShotThumb;
    boolean localRecord;
    /**
     * True only between a fresh start request and the next onLiveRecordBegin. A successful begin
     * that arrives while it is false is reported to the app as a reconnection rather than as a new
     * start.
     */
    boolean liveStarted;
    String chatRoomId;
    private String liveId;
    private String anchorLeaveImgPath;
    private Class<?> osdClass;
    private OSDBuilder osdBuilder;
    private IAnchor anchor;
    /**
     * Action of the broadcast that carries the uid flow's push-address reply. startRecord
     * registers rtmpReceiver with the same literal, so the two must stay equal.
     */
    private final String rtmpAction = "thisrdjnirtmp推流地址";
    /**
     * One-shot receiver: it passes the "pushrtmpdata" extra to handleAuthResponse and then
     * unregisters itself. Each uid start therefore registers it again.
     */
    private BroadcastReceiver rtmpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(RecorderManager.this.rtmpAction)) {
                RecorderManager.this.handleAuthResponse(intent.getStringExtra("pushrtmpdata"));
                context.unregisterReceiver(RecorderManager.this.rtmpReceiver);
            }
        }
    };
    /**
     * Lets reconnect broadcast its "preparing to reconnect" notice and report to LiveUtils only on
     * the first attempt after a drop. onLiveRecordFailed sets it back to true for result -10, and
     * stopLive clears it.
     */
    private boolean firstReconnect;
    /**
     * True while a live push runs or is being retried. It keeps reconnectCheckTask rescheduling
     * itself, and stopLive and sendResultBroadcast clear it.
     */
    private boolean reconnecting;
    private Runnable reconnectCheckTask;
    private Runnable forcedExitTask;
    /**
     * In seconds. getUploadTimeoutMicros clamps it to 1..30 before converting.
     */
    private int rtmpUploadPacketTimeout;
    private boolean receiverRegistered;
    private final String prefsName;
    private final String liveIdKey;
    private final String rtmpUrlKey;
    /**
     * Holds the target's left, top, width and height, because setCameraTarget stores the width and
     * height in the right and bottom slots. It is null when no valid target is set.
     */
    RectF cameraTargetRect;
    float cameraTargetOffset;
    private static RecorderManager instance;
    private int beautifyLevel;
    /**
     * Source list of players. mediaPlayerArray is a snapshot of it, rebuilt by refreshMediaPlayers
     * on each add or remove and handed out by getMediaPlayers.
     */
    private ArrayList<RdMediaPlayer> mediaPlayers;
    private RdMediaPlayer[] mediaPlayerArray;
    private boolean mixAudio;
    /**
     * Kept in 0..100 and defaults to 50. setMixFactor changes it only while mixAudio is on.
     */
    private int mixFactor;
    boolean faceUnity;
    boolean orientationEnabled;
    /**
     * Flat array of four floats per rectangle in left, top, right, bottom order, built by
     * setShowList.
     */
    float[] showRects;
    boolean mixEncode;
    private AudioFilter audioFilter;
    /**
     * -1 until setAudioNsLevel is called. The stored value is handed to the camera view through
     * getAudioNsLevel.
     */
    private int audioNsLevel;
    /**
     * Maps registered color-effect ids to their file or asset paths, in insertion order.
     */
    private LinkedHashMap<String, String> colorEffects;
    /**
     * Reverse cache keyed by path.hashCode(), so registering the same path again returns the
     * existing id without reopening the file.
     */
    private SparseArray<String> colorEffectIds;
    private String maskFile;

    public RecorderManager() {
        this.recorderParams = new RecorderParams();
        this.recordState = -1;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.liveReceiver = null;
        this.pendingUploadPic = false;
        this.autoShotThumb = true;
        this.localRecord = false;
        this.liveStarted = false;
        this.chatRoomId = null;
        this.firstReconnect = true;
        this.reconnecting = false;
        // First posted 10 s after startLive. While a session is reconnecting or recording, each
        // run reports the live id through LiveUtils.setReconnection (for non-local sessions with
        // an id) and re-posts itself 60 s later. Removing its callbacks before re-posting keeps at
        // most one copy queued.
        this.reconnectCheckTask = new Runnable() {
            @Override
            public void run() {
                if (RecorderManager.this.reconnecting || RecorderManager.this.isRecording()) {
                    if (!RecorderManager.this.localRecord && !TextUtils.isEmpty(RecorderManager.this.liveId)) {
                        LiveUtils.setReconnection(RecorderManager.this.liveId);
                    }

                    RecorderManager.this.mainHandler.removeCallbacks(this);
                    RecorderManager.this.mainHandler.postDelayed(RecorderManager.this.reconnectCheckTask, 60000L);
                } else {
                    RecorderManager.this.mainHandler.removeCallbacks(this);
                }

            }
        };
        // reconnect posts this 15 s ahead. The live begin, end and failure, camera, error and
        // reconnection callbacks cancel it. If it still fires while nothing records, it ends the
        // session through stopRecording(true, true), which also reports -7 unless the camera is
        // still preparing.
        this.forcedExitTask = new Runnable() {
            @Override
            public void run() {
                if (!RecorderManager.this.isRecording()) {
                    RecorderManager.this.reconnecting = false;
                    LogWriter.writeLog(this + "onForcedExitRunnable--" + RecorderManager.this.reconnecting + RecorderManager.this.isRecording());
                    RecorderManager.this.stopRecording(true, true);
                }

            }
        };
        // Five seconds by default; see getUploadTimeoutMicros.
        this.rtmpUploadPacketTimeout = 5;
        this.receiverRegistered = false;
        this.prefsName = "livingConfig";
        this.liveIdKey = "liveidstr";
        this.rtmpUrlKey = "rtmpstr";
        // Default beauty level, within the 1..5 range that setBeautifyLevel enforces.
        this.beautifyLevel = 3;
        this.mediaPlayers = null;
        this.mediaPlayerArray = null;
        this.mixAudio = false;
        this.mixFactor = 50;
        this.faceUnity = false;
        this.orientationEnabled = true;
        this.cameraTargetRect = null;
        this.cameraTargetOffset = 0.0F;
        this.showRects = null;
        this.mixEncode = false;
        this.audioFilter = null;
        this.audioNsLevel = -1;
        this.colorEffects = new LinkedHashMap<>();
        this.colorEffectIds = new SparseArray<>();
        this.maskFile = null;
    }

    /**
     * Also switches LogUtil's debug output, which is global rather than tied to this instance.
     */
    public void setDebugable(boolean debugable) {
        this.debugable = debugable;
        LogUtil.enableDebug(this.debugable);
    }

    public boolean isDebugable() {
        return this.debugable;
    }

    /**
     * Below Android 4.3 only the legacy recorder is created. On Android 6+ with a target SDK of 23
     * or more, a missing storage, camera or microphone permission blocks creation. The missing
     * names are joined with a separator into one message for onPermissionFailed(-101), and the
     * field keeps whatever value it had. Example: with storage and camera missing, the message is
     * the prefix, then storage, the separator, camera and the suffix.
     */
    @SuppressLint({"NewApi"})
    private CameraRecorder createCameraImpl(Context context) {
        if (CoreUtils.hasJELLY_BEAN_MR2()) {
            if (CoreUtils.getTargetSdk(context) >= 23 && CoreUtils.hasM()) {
                // Collect the names of all runtime permissions that are still missing
                boolean missing = false;
                StringBuffer message = new StringBuffer();
                message.append("未获得");
                // Each check compares against 0, the PERMISSION_GRANTED value. The separator is
                // added only when an earlier name is already in the message.
                if (context.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                    missing = true;
                    message.append("存储");
                }

                if (context.checkSelfPermission("android.permission.CAMERA") != 0) {
                    if (missing) {
                        message.append("、");
                    }

                    missing = true;
                    message.append("相机");
                }

                if (context.checkSelfPermission("android.permission.RECORD_AUDIO") != 0) {
                    if (missing) {
                        message.append("、");
                    }

                    missing = true;
                    message.append("录音");
                }

                // Without a callback a missing permission goes unreported, and no camera view is
                // created either way.
                if (missing) {
                    if (this.recorderCallBack != null) {
                        message.append("权限，前往系统设置打开权限");
                        this.recorderCallBack.onPermissionFailed(-101, message.toString());
                    }
                } else {
                    this.cameraImpl = new BeautyCameraRecorder(context, this.maskFile);
                }
            } else {
                this.cameraImpl = new BeautyCameraRecorder(context, this.maskFile);
            }
        } else {
            this.cameraImpl = new LegacyCameraRecorder(context);
        }

        return this.cameraImpl;
    }

    /**
     * Replaces the parent's children with a full-size camera view and makes sure the player list
     * exists. It registers liveReceiver for the recorder message action only when a callback is
     * given, recording this in receiverRegistered so unRegisterReceiver can undo it. recordState
     * becomes 0 even if the camera view could not be created; dispatchRecord then does nothing. A
     * null parent only logs an error and changes no state.
     */
    public void onPrepare(RelativeLayout parent, IRecorderCallBack callBack) {
        if (parent == null) {
            Log.e("onPrepare", "rlParent is null");
        } else {
            this.recorderCallBack = callBack;
            this.parentLayout = parent;
            // Clearing first means a second onPrepare does not leave an old camera view under the
            // new one.
            this.parentLayout.removeAllViews();
            this.createCameraImpl(parent.getContext());
            if (this.cameraImpl != null) {
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                this.parentLayout.addView(this.cameraImpl, params);
            }

            if (this.mediaPlayers == null) {
                this.mediaPlayers = new ArrayList<>();
            }

            this.initLiveReceiver();
            if (this.recorderCallBack != null) {
                this.receiverRegistered = true;
                registerAppReceiver(this.parentLayout.getContext().getApplicationContext(), this.liveReceiver, new IntentFilter("com.rd.recorder.RECORDER_MESSAGE"));
            }

            this.recordState = 0;
        }
    }

    /**
     * The RECEIVER_NOT_EXPORTED flag exists from API 33 and limits delivery to broadcasts sent
     * inside this app. Older versions use the plain overload.
     */
    private static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * Frees the camera view, empties the parent and unregisters the receiver. recordState and the
     * callback are kept, so a later onPrepare can rebuild the view.
     */
    public void recycleCameraView() {
        if (this.cameraImpl != null) {
            this.cameraImpl.recycle();
            this.cameraImpl = null;
        }

        if (this.parentLayout != null) {
            this.parentLayout.removeAllViews();
            this.unRegisterReceiver();
        }

    }

    /**
     * Orientation changes reach the camera only when it is not recording or no push URL is set.
     * This keeps the output orientation fixed during a live push.
     */
    public void onOrientationChanged() {
        if (this.cameraImpl != null) {
            if (!this.cameraImpl.isRecording() || TextUtils.isEmpty(this.livingRtmp)) {
                this.cameraImpl.onOrientationChanged();
            }
        }

    }

    /**
     * Built once and reused across onPrepare calls. onDestroy nulls it, so the next onPrepare
     * builds a fresh one with zeroed counters.
     */
    private void initLiveReceiver() {
        if (this.liveReceiver == null) {
            this.liveReceiver = new RecorderBroadcasts() {
                // statusValue is the highest progress forwarded since the last begin or failure.
                // startTime is the wall-clock time of the last live begin, used to compute push
                // delay.
                private long statusValue = 0L;
                private long startTime = 0L;

                @Override
                public void onScreenShot(Context context, int result, String path) {
                    if (RecorderManager.this.pendingUploadPic) {
                        RecorderManager.this.pendingUploadPic = false;
                        RecorderManager.this.onUploadPic(path);
                    } else if (RecorderManager.this.recorderCallBack != null && RecorderManager.this.recorderCallBack instanceof IRecorderCallBackShot) {
                        ((IRecorderCallBackShot) RecorderManager.this.recorderCallBack).onScreenShot(result, path);
                    }

                }

                @Override
                public void onRecorderPrepared(Context context) {
                }

                @Override
                public void onRecordMessage(Context context, int result, String info) {
                }

                @Override
                public void onLocalRecordFailed(Context context, int result, String info) {
                    LogWriter.writeLog(this + "onLocalRecordFailed->" + result + ",.,," + info);
                    this.statusValue = 0L;
                    if (RecorderManager.this.recorderCallBack != null) {
                        RecorderManager.this.recorderCallBack.onRecordFailed(result, info);
                    }

                }

                @Override
                public void onLocalRecordEnd(Context context, int result, String info) {
                    if (RecorderManager.this.recorderCallBack != null) {
                        RecorderManager.this.recorderCallBack.onRecordEnd(result, info);
                    }

                }

                @Override
                public void onLocalRecordBegin(Context context, int result, String info) {
                    this.statusValue = 0L;
                    if (RecorderManager.this.recorderCallBack != null) {
                        RecorderManager.this.recorderCallBack.onRecordBegin(result, info);
                    }

                }

                @Override
                public void onLiveRecordFailed(Context context, int result, String info) {
                    RecorderManager.this.mainHandler.removeCallbacks(RecorderManager.this.forcedExitTask);
                    this.startTime = this.statusValue = 0L;
                    int networkState = CoreUtils.checkNetworkInfo(context.getApplicationContext());
                    // For a -10 failure with no network, the message is replaced with the
                    // network-disconnected text before anything else runs.
                    if (result == -10 && networkState == 0) {
                        info = "网络断开,直播已中断!";
                    }

                    if (networkState == 0) {
                        RecorderManager.this.stopLive(true);
                        if (RecorderManager.this.recorderCallBack != null) {
                            RecorderManager.this.recorderCallBack.onRecordFailed(result, info);
                        }
                    } else if (result == -10) {
                        RecorderManager.this.firstReconnect = true;
                        ReconnectManager.reset();
                        if (RecorderManager.this.anchor == null) {
                            if (ReconnectManager.reconnect() == -1) {
                                RecorderManager.this.stopLive(true);
                                if (RecorderManager.this.recorderCallBack != null) {
                                    RecorderManager.this.recorderCallBack.onRecordFailed(result, info);
                                }
                            }
                        } else {
                            ThreadPoolUtils.execute(new RepushFailureTask(result, info));
                        }
                    } else {
                        RecorderManager.this.stopLive(true);
                        if (RecorderManager.this.recorderCallBack != null) {
                            RecorderManager.this.recorderCallBack.onRecordFailed(result, info);
                        }
                    }

                }

                @Override
                public void onLiveRecordEnd(Context context, int result, String info) {
                    RecorderManager.this.mainHandler.removeCallbacks(RecorderManager.this.forcedExitTask);
                    LogWriter.writeLog(this + "onLiveRecordEnd" + result + ",.,," + info);
                    if (RecorderManager.this.recorderCallBack != null) {
                        RecorderManager.this.recorderCallBack.onRecordEnd(result, info);
                    }

                }

                @Override
                public void onLiveRecordBegin(Context context, int result, String info) {
                    RecorderManager.this.mainHandler.removeCallbacks(RecorderManager.this.forcedExitTask);
                    this.startTime = System.currentTimeMillis();
                    this.statusValue = 0L;
                    if (RecorderManager.this.pendingUploadPic) {
                        String path = PathUtils.createFilePath("jpg");
                        VideoConfig videoConfig = RecorderManager.this.recorderParams.getVideoConfig();
                        RecorderManager.this.screenshot(true, path, videoConfig.getCameraHeight(), videoConfig.getCameraWidth(), 60);
                    }

                    // A result of 1 or more is success. If liveStarted is set, the app gets
                    // onRecordBegin; otherwise the begin ends a reconnection and is reported as
                    // onReconnection(3) to IRecorderListener callbacks only.
                    if (result >= 1) {
                        if (RecorderManager.this.liveStarted) {
                            if (RecorderManager.this.recorderCallBack != null) {
                                RecorderManager.this.recorderCallBack.onRecordBegin(result, info);
                            }
                        } else if (RecorderManager.this.recorderCallBack != null && RecorderManager.this.recorderCallBack instanceof IRecorderListener) {
                            ((IRecorderListener) RecorderManager.this.recorderCallBack).onReconnection(3, "重连成功!");
                        }
                    } else {
                        // On failure without a network, the message is replaced according to the
                        // result (-10, -8 or other) before being passed to onRecordBegin.
                        int networkState = CoreUtils.checkNetworkInfo(context.getApplicationContext());
                        if (networkState == 0) {
                            info = "网络断开,直播已中断!";
                        }

                        if (result == -10) {
                            if (networkState == 0) {
                                info = "网络断开,无法直播!";
                            }
                        } else if (result == -8 && networkState == 0) {
                            info = "网络已断开,无法直播!";
                        }

                        if (networkState == 0) {
                            LogWriter.writeLog(this + "onLiveRecordBegin" + result + ",.,," + info + "-UNCONNECTED");
                            if (RecorderManager.this.recorderCallBack != null) {
                                RecorderManager.this.recorderCallBack.onRecordBegin(result, info);
                            }
                        } else if (!RecorderManager.this.liveStarted && result == -8) {
                            if (RecorderManager.this.anchor == null) {
                                ReconnectManager.reconnect();
                            } else {
                                ThreadPoolUtils.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (RecorderManager.this.anchor.canRepush()) {
                                            ReconnectManager.reconnect();
                                        }

                                    }
                                });
                            }
                        } else {
                            RecorderManager.this.stopLive(true);
                        }
                    }

                    // Cleared after every begin, so any later begin on this session is handled as
                    // a reconnection.
                    if (RecorderManager.this.liveStarted) {
                        RecorderManager.this.liveStarted = false;
                    }

                }

                @Override
                public void onRecordStatus(Context context, int progress, int extra) {
                    if (progress > this.statusValue) {
                        int delay = 0;
                        this.statusValue = (long) progress;
                        if (!RecorderManager.this.localRecord) {
                            delay = (int) (System.currentTimeMillis() - this.startTime - progress);
                            if (delay < 0) {
                                delay = 0;
                            }
                        }

                        if (RecorderManager.this.recorderCallBack != null) {
                            RecorderManager.this.recorderCallBack.onGetRecordStatus(progress, extra, delay);
                        }
                    }

                }

                @Override
                public void onCamera(int result, String info) {
                    RecorderManager.this.mainHandler.removeCallbacks(RecorderManager.this.forcedExitTask);
                    if (RecorderManager.this.recorderCallBack != null) {
                        RecorderManager.this.recorderCallBack.onCamera(result, info);
                    }

                }

                @Override
                public void onError(int result, String info) {
                    RecorderManager.this.mainHandler.removeCallbacks(RecorderManager.this.forcedExitTask);
                    LogWriter.writeLog(this + "onError->" + result + ",.,," + info);
                    RecorderManager.this.stopLive(true);
                    if (RecorderManager.this.recorderCallBack != null) {
                        RecorderManager.this.recorderCallBack.onRecordFailed(result, info);
                    }

                }

                @Override
                public void onReconnection(int result, String info) {
                    RecorderManager.this.mainHandler.removeCallbacks(RecorderManager.this.forcedExitTask);
                    if (result == -23) {
                        RecorderManager.this.stopLive(true);
                    }

                    if (RecorderManager.this.recorderCallBack != null && RecorderManager.this.recorderCallBack instanceof IRecorderListener) {
                        ((IRecorderListener) RecorderManager.this.recorderCallBack).onReconnection(result, info);
                    }

                }

                @Override
                public void onRelease() {
                }

                // Carries the failure code and message so the off-thread check can still report
                // them. It ends the session only when the anchor allows a repush and
                // ReconnectManager.reconnect() returns -1.
                class RepushFailureTask implements Runnable {
                    private int errorCode;
                    private String errorMessage;

                    public RepushFailureTask(int code, String message) {
                        this.errorCode = code;
                        this.errorMessage = message;
                    }

                    @Override
                    public void run() {
                        if (RecorderManager.this.anchor.canRepush() && ReconnectManager.reconnect() == -1) {
                            RecorderManager.this.stopLive(true);
                            if (RecorderManager.this.recorderCallBack != null) {
                                RecorderManager.this.recorderCallBack.onRecordFailed(this.errorCode, this.errorMessage);
                            }
                        }

                    }
                }
            };
        }

    }

    /**
     * Used only for the legacy camera view. It centers the preview by giving the parent equal
     * negative padding on the axis where the video overflows. Camera width and height are swapped
     * when the preview rotation is 90 or 270.
     */
    private void updatePreviewPadding() {
        if (this.cameraImpl != null && this.cameraImpl instanceof LegacyCameraRecorder && this.parentLayout != null) {
            int width = this.parentLayout.getWidth();
            int height = this.parentLayout.getHeight();
            VideoConfig videoConfig = this.cameraImpl.getVideoConfig();
            int outWidth = videoConfig.getCameraWidth();
            int outHeight = videoConfig.getCameraHeight();
            if (this.cameraImpl.getPreviewRotation() % 180 != 0) {
                outWidth = videoConfig.getCameraHeight();
                outHeight = videoConfig.getCameraWidth();
            }
            float videoRatio = (float) (outHeight / (outWidth + 0.0));
            float viewRatio = (float) (height / (width + 0.0));
            // Center the preview by padding the parent on the overflowing axis
            Rect padding = new Rect();
            int scaled;
            int offset;
            // Example: a 1080x1800 parent and a 1280x720 camera rotated 90° give outWidth 720 and
            // outHeight 1280. videoRatio 1.778 is above viewRatio 1.667, so the scaled height is
            // 1280*(1080/720)=1920. The offset is -(1920-1800)/2=-60, used as top and bottom
            // padding.
            if (videoRatio > viewRatio) {
                scaled = (int) (outHeight * (width / (outWidth + 0.0)));
                offset = -(scaled - height) / 2;
                padding.left = 0;
                padding.top = offset;
                padding.right = 0;
                padding.bottom = offset;
            } else {
                // The same idea on the horizontal axis: the video is scaled to the parent height,
                // and half of its width overflow becomes negative left and right padding.
                offset = -((int) ((float) (height / (outHeight + 0.0)) * outWidth) - width) / 2;
                padding.left = offset;
                padding.top = 0;
                padding.right = offset;
                padding.bottom = 0;
            }

            this.parentLayout.setPadding(padding.left, padding.top, padding.right, padding.bottom);
        }

    }

    public void setOrientation(int orientation) {
        if (this.cameraImpl != null) {
            this.cameraImpl.setRecordOrientation(orientation);
        }

    }

    public boolean switchCamera() {
        return this.cameraImpl != null ? this.cameraImpl.switchCamera() : false;
    }

    void refreshPadding() {
        this.updatePreviewPadding();
    }

    /**
     * Only the beauty camera supports this. On a legacy camera or before onPrepare, even the
     * stored setting is left unchanged.
     */
    public void enableBeautify(boolean enable) {
        if (this.cameraImpl != null && this.cameraImpl instanceof BeautyCameraRecorder) {
            this.getRecorderParams().setEnableBeautify(enable);
            ((BeautyCameraRecorder) this.cameraImpl).enableBeautify(enable);
        }

    }

    public boolean isBeautifyEnabled() {
        return this.getRecorderParams().isEnableBeautify();
    }

    public boolean isSupportBeautify() {
        return this.isBeautyCamera();
    }

    public void setCameraZoomHandler(ICameraZoomHandler handler) {
        if (this.cameraImpl != null) {
            this.cameraImpl.setCameraZoomHandler(handler);
        }

    }

    public boolean isFaceFront() {
        return this.cameraImpl != null ? this.cameraImpl.isFaceFront() : false;
    }

    public boolean getFlashMode() {
        return this.cameraImpl != null ? this.cameraImpl.getFlashMode() : false;
    }

    public boolean setFlashMode(boolean enable) {
        return this.cameraImpl != null ? this.cameraImpl.setFlashMode(enable) : false;
    }

    public List<String> getSupportedColorEffects() {
        return this.cameraImpl == null ? null : this.cameraImpl.getSupportedColorEffects();
    }

    public void setColorEffect(String effect) {
        if (this.cameraImpl != null) {
            this.cameraImpl.setColorEffect(effect);
        }

    }

    /**
     * Parameterized color effects apply only to the beauty camera. Other camera types ignore the
     * call.
     */
    public void setColorEffect(int type, int value, double factor) {
        if (this.cameraImpl != null && this.cameraImpl instanceof BeautyCameraRecorder) {
            ((BeautyCameraRecorder) this.cameraImpl).setColorEffectParams(type, value, factor);
        }

    }

    /**
     * The legacy key and secret are passed along but are not used by the authorization check.
     */
    public void initilize(Context context, String legacyKey, String legacySecret, String key, String secret) {
        this.initilize(context, legacyKey, legacySecret, key, secret, (String) null);
    }

    /**
     * Sets the application context first, because CoreUtils.init and checkAuth use it. Native
     * libraries are loaded on Android 4.1+ before the KitKat-only ExImageReader.native_init. The
     * result is the authorization outcome only; library loading failures are logged and do not
     * change it.
     */
    public boolean initilize(Context context, String legacyKey, String legacySecret, String key, String secret, String cachePath) {
        this.appContext = context.getApplicationContext();
        CoreUtils.init(this.appContext);
        CpuInfoReader.readCpuAllInfo();
        if (CoreUtils.hasJellyBean()) {
            this.loadNativeLibs();
        }

        boolean result = checkAuth(legacyKey, legacySecret, key, secret, context.getPackageName());
        PathUtils.setCachePath(cachePath);
        if (CoreUtils.hasKitKat()) {
            ExImageReader.native_init();
        }

        return result;
    }

    public boolean initilize(Context context, String key, String secret, String cachePath) {
        return this.initilize(context, (String) null, (String) null, key, secret, cachePath);
    }

    private boolean checkAuth(String legacyKey, String legacySecret, String key, String secret, String packageName) {
        return checkAuth(key, secret, packageName);
    }

    /**
     * Succeeds whenever both key and secret are non-empty. appSecret keeps at most the first 32
     * characters, while RdAuth.init gets the full secret. LiveUtils.initApp runs only when
     * OkHttp's client class can be loaded; otherwise Class.forName throws and the step is skipped
     * without changing the result.
     */
    private boolean checkAuth(String key, String secret, String packageName) {
        boolean result = false;
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(secret)) {
            this.appKey = key;
            if (secret.length() > 32) {
                this.appSecret = secret.substring(0, 32);
            } else {
                this.appSecret = secret;
            }

            RdAuth.init(this.appContext, key, secret);

            try {
                Class.forName("okhttp3.OkHttpClient");
                LiveUtils.initApp(this.appContext, this.appKey, this.appSecret);
            } catch (Exception e) {
            }
            result = true;
        } else {
            Log.e("Manager->checkAuth", "appkey or appSecret is null");
        }

        return result;
    }

    /**
     * A builder class and a builder instance are mutually exclusive: registering one clears the
     * other. OSD is turned on when a class is given and off when null, but only on an existing
     * camera view. Later views see the registration through createOsdBuilder.
     */
    public void registerOSDBuilder(Class<?> builderClass) {
        this.osdBuilder = null;
        this.osdClass = builderClass;
        if (this.cameraImpl != null) {
            if (this.osdClass == null && this.osdBuilder == null) {
                this.cameraImpl.enableOsd(false);
            } else {
                this.cameraImpl.enableOsd(true);
            }
        }

    }

    public void registerOSD(OSDBuilder builder) {
        this.osdClass = null;
        this.osdBuilder = builder;
        if (this.cameraImpl != null) {
            if (this.osdBuilder != null) {
                this.cameraImpl.enableOsd(true);
            } else {
                this.cameraImpl.enableOsd(false);
            }
        }

    }

    public boolean isOsded() {
        return this.osdClass != null && this.cameraImpl != null || this.osdBuilder != null && this.cameraImpl != null;
    }

    public boolean isRegistedOsd() {
        return this.osdClass != null || this.osdBuilder != null;
    }

    /**
     * A registered class yields a new instance through its (Context) constructor on every call, or
     * null if reflection fails. A registered instance is returned as the same object each time.
     */
    OSDBuilder createOsdBuilder(Context context) {
        if (this.osdClass != null) {
            try {
                Constructor<?> constructor = this.osdClass.getConstructor(new Class[]{Context.class});
                return (OSDBuilder) constructor.newInstance(new Object[]{context});
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (this.osdBuilder != null) {
            return this.osdBuilder;
        }

        return null;
    }

    /**
     * Returns only a directly registered instance, never one built from a class.
     */
    OSDBuilder getOsdBuilder() {
        return this.osdBuilder != null ? this.osdBuilder : null;
    }

    /**
     * Older config form. Its width and height go straight into applyEncoderParams, and the camera
     * flags are copied onto the shared params.
     */
    @Deprecated
    public void setEncoderConfig(LiveConfig config) {
        if (config != null) {
            this.applyEncoderParams(config.getVideoWidth(), config.getVideoHeight(), config.getVideoFrameRate(), config.getVideoBitrate(), config.isEnableHW(), config.getKeyFrameTime());
            this.getRecorderParams().setEnableFront(config.isFront());
            this.getRecorderParams().setEnableBeautify(config.isEnableBeautify());
            this.getRecorderParams().setEnableFrontMirror(config.isEnableFrontMirror());
            this.getRecorderParams().setEnableAutoFocus(config.isEnableAutoFocus());
            this.getRecorderParams().setEnableAutoFocusRecording(config.isEnableAutoFocusRecording());
        }

    }

    /**
     * A scratch RecorderParams converts the config into video and audio settings without touching
     * the shared video config. applyEncoderParams then replaces the shared video config with the
     * derived output size, frame rate and bitrate. The audio channels, sample rate and bitrate
     * come from the scratch copy as well.
     */
    public void setEncoderConfig(RecorderConfig config) {
        if (config != null) {
            RecorderParams params = new RecorderParams();
            this.getRecorderParams().setConfig(config);
            params.setConfig(config);
            VideoConfig videoConfig = params.getVideoConfig();
            this.applyEncoderParams(videoConfig.getOutWidth(), videoConfig.getOutHeight(), videoConfig.getFrameRate(), videoConfig.getBitrate(), config.isEnableHW(), config.getKeyFrameTime());
            this.getRecorderParams().setEnableFront(config.isEnableFront());
            this.getRecorderParams().setEnableBeautify(config.isEnableBeautify());
            this.getRecorderParams().setEnableFrontMirror(config.isEnableFrontMirror());
            this.getRecorderParams().setEnableAutoFocus(config.isEnableAutoFocus());
            this.getRecorderParams().setEnableAutoFocusRecording(config.isEnableAutoFocusRecording());
            AudioConfig audioConfig = params.getAudioConfig();
            this.getRecorderParams().setAudioEncodingParameters(audioConfig.getNumChannels(), audioConfig.getInSamplerate(), audioConfig.getBitrate());
        }

    }

    /**
     * Frame rate is capped at 30, so 60 becomes 30. On Android 4.3+ the camera captures 1280x720
     * for non-square output on KitKat or later, and 640x480 otherwise or for square output; the
     * output keeps the requested size. Older devices capture and output 640x480 whatever was
     * asked.
     */
    private void applyEncoderParams(int width, int height, int frameRate, int bitrate, boolean enableHW, int keyFrameTime) {
        VideoConfig videoConfig = new VideoConfig();
        videoConfig.setFrameRate(Math.min(30, frameRate));
        videoConfig.setBitrate(bitrate);
        videoConfig.setKeyFrameTime(keyFrameTime);
        if (CoreUtils.hasJELLY_BEAN_MR2()) {
            if (height != width) {
                if (CoreUtils.hasKitKat()) {
                    videoConfig.setCameraSize(1280, 720);
                } else {
                    videoConfig.setCameraSize(640, 480);
                }
            } else {
                videoConfig.setCameraSize(640, 480);
            }

            videoConfig.setOutSize(width, height);
        } else {
            videoConfig.setCameraSize(640, 480);
            videoConfig.setOutSize(videoConfig.getCameraWidth(), videoConfig.getCameraHeight());
        }

        this.recorderParams.setVideoConfig(videoConfig);
        // Hardware encoding is forced off when the key-frame time is 0 and the device cannot make
        // every frame a key frame. Otherwise it needs Android 4.3+ and the caller's request.
        if (this.recorderParams.getKeyFrameTime() == 0 && !DeviceSupportUtils.checkSupportAllKeyFrame()) {
            this.recorderParams.setEnableHW(false);
        } else {
            this.recorderParams.setEnableHW(CoreUtils.hasJELLY_BEAN_MR2() && enableHW);
        }

        // An idle beauty camera reloads the new config at once. A busy or legacy camera picks it
        // up only on its own next load.
        if (this.cameraImpl != null && !this.isRecording() && !this.isPreparing() && this.cameraImpl instanceof BeautyCameraRecorder) {
            this.cameraImpl.reloadConfig();
        }

    }

    /**
     * Returns the camera size in preview orientation (swapped when rotated 90 or 270), followed by
     * the camera view's own width and height. Returns null before a camera view exists.
     */
    public int[] getPreviewVideoViewSize() {
        if (this.cameraImpl != null) {
            VideoConfig videoConfig = this.cameraImpl.getVideoConfig();
            if (videoConfig != null) {
                int outWidth = videoConfig.getCameraWidth();
                int outHeight = videoConfig.getCameraHeight();
                if (this.cameraImpl.getPreviewRotation() % 180 != 0) {
                    outWidth = videoConfig.getCameraHeight();
                    outHeight = videoConfig.getCameraWidth();
                }

                return new int[]{outWidth, outHeight, this.cameraImpl.getWidth(), this.cameraImpl.getHeight()};
            }
        }

        return null;
    }

    /**
     * Storing the URL and starting a live recording are kept together, so every live start goes
     * through type 1 with normal speed.
     */
    private void setLivingRtmp(String livingRtmp) {
        this.livingRtmp = livingRtmp;
        this.startRecordPath(livingRtmp);
    }

    /**
     * Returns the camera view's result only for a local recording that is running and not already
     * paused. Otherwise it returns -1. onContinueLocal mirrors this for a paused recording.
     */
    public int onPauseLocal() {
        return this.localRecord && this.cameraImpl != null && this.cameraImpl.isRecording() && !this.cameraImpl.isPausing() ? this.cameraImpl.pauseLocal() : -1;
    }

    public int onContinueLocal() {
        return this.localRecord && this.cameraImpl != null && this.cameraImpl.isRecording() && this.cameraImpl.isPausing() ? this.cameraImpl.continueLocal() : -1;
    }

    public void onAutoShotThumb(boolean autoShot) {
        this.autoShotThumb = autoShot;
    }

    /**
     * Clears all per-session live state before a new start, so a previous session's id, URL or
     * pending thumbnail cannot leak into it.
     */
    private void resetRecordState() {
        this.localRecord = false;
        this.pendingUploadPic = false;
        this.liveId = null;
        this.livingRtmp = null;
        this.firstReconnect = true;
        this.reconnecting = false;
        this.liveStarted = false;
        this.chatRoomId = null;
    }

    public void startRecord(String target, String title) {
        this.startRecord(target, title, title, "", DEFAULT_RECORD_SPEED);
    }

    public void startRecord(String target, String title, String content, String audioPath, double speed) {
        LiveUtils.initDeviceinfo(this.appContext);
        this.resetRecordState();
        if (!TextUtils.isEmpty(target)) {
            if (!target.startsWith("/") && !target.endsWith(".mp4")) {
                if (target.startsWith("rtmp:") || target.startsWith("rtsp:")) {
                    int enableLiveBase = RdAuth.enableLiveBase();
                    if (enableLiveBase != 0 && RdAuth.enableLiveYun() != 0) {
                        if (this.recorderCallBack != null) {
                            if (enableLiveBase == 1) {
                                this.recorderCallBack.onRecordFailed(-1, "Url直播功能已过期,请联系我们");
                            } else {
                                this.recorderCallBack.onRecordFailed(-1, "Url直播功能未开通,请联系我们");
                            }
                        }
                    } else {
                        this.liveStarted = true;
                        this.setLivingRtmp(target);
                    }
                    return;
                }

                // The uid flow requires enableLiveYun to return 0. Otherwise a status of 1 reports
                // expired and any other value not enabled, both only when a callback exists.
                int enableLiveYun = RdAuth.enableLiveYun();
                if (enableLiveYun == 0) {
                    JSONObject request = new JSONObject();

                    try {
                        // An empty title becomes the unknown-title literal, and an empty content
                        // falls back to the title.
                        if (TextUtils.isEmpty(title)) {
                            title = "未知";
                        }

                        VideoConfig videoConfig = this.getRecorderParams().getVideoConfig();
                        request.put("title", title);
                        if (TextUtils.isEmpty(content)) {
                            content = title;
                        }

                        request.put("content", content);
                        request.put("encode", "1");
                        // Bitrate is sent divided by 1000, so 800000 becomes 800. scale is width
                        // "/" height of the current output, such as "720/1280". The camera view
                        // must already exist here.
                        request.put("bitrate", videoConfig.getBitrate() / 1000);
                        OutSize outSize = this.cameraImpl.getOutSize();
                        request.put("scale", outSize.width + "/" + outSize.height);
                        request.put("uid", target);
                        request.put("os", "2");
                        request.put("device", LiveUtils.getDeviceInfo());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        // Registered before the request is sent, so the reply broadcast cannot
                        // arrive before the receiver is listening. A registration failure is only
                        // logged.
                        registerAppReceiver(this.appContext, this.rtmpReceiver, new IntentFilter("thisrdjnirtmp推流地址"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    RdAuth.getUidRtmp(request.toString());
                } else if (this.recorderCallBack != null) {
                    if (enableLiveYun == 1) {
                        this.recorderCallBack.onRecordFailed(-1, "Uid直播功能已过期,请联系我们");
                    } else {
                        this.recorderCallBack.onRecordFailed(-1, "Uid直播功能未开通,请联系我们");
                    }
                }
            } else {
                this.startLocalRecord(target, audioPath, speed);
            }
        } else {
            Log.e("startRecord", "Invali local path or url");
        }
    }

    private void handleAuthResponse(String response) {
        boolean empty = TextUtils.isEmpty(response);

        try {
            if (!empty) {
                JSONObject result = new JSONObject(response);
                int code = result.getInt("code");
                if (code == 200) {
                    JSONObject data = result.getJSONObject("data");
                    String liveId = data.getString("liveid");
                    String rtmpUrl = data.getString("rtmpurl");
                    this.liveStarted = true;
                    if (!TextUtils.isEmpty(rtmpUrl) && rtmpUrl.startsWith("rtmp:///live/")) {
                        this.chatRoomId = "";
                        this.handleStartError("获取推流地址失败,未绑定域名请联系管理员");
                    } else {
                        this.chatRoomId = data.getString("chatroomid");
                        this.startLive(rtmpUrl, liveId, this.autoShotThumb, (String) null);
                    }
                } else {
                    this.startLive((String) null, (String) null, false, result.optString("message", ""));
                }
            }
        } catch (JSONException e) {
            this.startLive((String) null, e.getMessage(), false, (String) null);
        }

    }

    public void setReconnectionTimeOut(int timeout) {
        ReconnectManager.setTimeout(timeout);
    }

    /**
     * Called during a reconnection cycle. It cancels any pending forced exit, marks the next begin
     * as a reconnection, and for a live session re-arms the 15 s forced exit. The first attempt
     * after a drop also broadcasts a reconnect notice and reports it through LiveUtils. It then
     * restarts the push with the same URL and id, without a thumbnail. Without a live URL, or for
     * a local recording, it broadcasts -22 instead.
     */
    void reconnect() {
        this.mainHandler.removeCallbacks(this.forcedExitTask);
        this.liveStarted = false;
        if (!this.reconnecting) {
            this.reconnecting = true;
        }

        if (!this.localRecord && !TextUtils.isEmpty(this.livingRtmp)) {
            this.pendingUploadPic = false;
            this.mainHandler.postDelayed(this.forcedExitTask, 15000L);
            if (this.firstReconnect) {
                this.firstReconnect = false;
                if (this.recorderCallBack != null && this.appContext != null) {
                    this.appContext.sendBroadcast(RecorderBroadcasts.createReconnectIntent("准备重连!"));
                }

                if (!TextUtils.isEmpty(this.liveId)) {
                    LiveUtils.setReconnection(this.liveId);
                }
            }

            this.startLive(this.livingRtmp, this.liveId, false, (String) null);
        } else if (this.recorderCallBack != null && this.appContext != null) {
            this.sendResultBroadcast(-22, "重连失败!");
        }

    }

    /**
     * A non-empty URL stores the session data, schedules the 10 s reconnect check, starts the live
     * recording, and sets reconnecting. An empty URL clears the live id and broadcasts -24 with
     * the given message, or a default text when that is empty.
     */
    private void startLive(String rtmpUrl, String liveId, boolean uploadPic, String errorMessage) {
        this.livingRtmp = rtmpUrl;
        if (!TextUtils.isEmpty(this.livingRtmp)) {
            this.pendingUploadPic = uploadPic;
            this.liveId = liveId;
            this.scheduleReconnectCheck();
            this.setLivingRtmp(this.livingRtmp);
            this.reconnecting = true;
        } else {
            this.liveId = "";
            if (this.recorderCallBack != null && this.appContext != null) {
                this.sendResultBroadcast(-24, TextUtils.isEmpty(errorMessage) ? "推流地址异常！" : errorMessage);
            }
        }

    }

    /**
     * Clears the URL and live id and broadcasts the error as result -27. No recording is started.
     */
    private void handleStartError(String message) {
        this.livingRtmp = "";
        LogWriter.writeLog("startLiveByJniHostError--->" + this.liveId + "---" + message + "--->" + this.livingRtmp);
        this.liveId = "";
        if (this.recorderCallBack != null && this.appContext != null) {
            this.sendResultBroadcast(-27, message);
        }

    }

    /**
     * Always clears reconnecting, even when no callback exists. It sends the result and text
     * through a result intent built by RecorderBroadcasts, with extras "result" and "result_info".
     */
    private void sendResultBroadcast(int result, String info) {
        this.reconnecting = false;
        if (this.recorderCallBack != null && this.appContext != null) {
            Intent intent = RecorderBroadcasts.createResultIntent(0, 1);
            intent.putExtra("result", result);
            intent.putExtra("result_info", info);
            this.appContext.sendBroadcast(intent);
        }

    }

    /**
     * Marks a local session, which disables live-only behavior: no reconnect announcements, zero
     * delay in status reports, and the pause and continue calls become allowed.
     */
    private void startLocalRecord(String path, String audioPath, double speed) {
        this.localRecord = true;
        this.liveId = null;
        this.liveStarted = false;
        this.firstReconnect = false;
        this.dispatchRecord(2, path, audioPath, speed);
    }

    private void startRecordPath(String path) {
        this.dispatchRecord(1, path, "", DEFAULT_RECORD_SPEED);
    }

    /**
     * type 1 is a live push and type 2 a local file. With recordState 0 the camera view records: a
     * null audio path becomes "", and a RecorderStateException is broadcast as a result and
     * logged. With recordState 2 the custom source records with the arguments as given. Any other
     * state does nothing.
     */
    private void dispatchRecord(int type, String path, String audioPath, double speed) {
        if (this.recordState == 0 && this.cameraImpl != null) {
            try {
                if (audioPath == null) {
                    audioPath = "";
                }

                this.cameraImpl.startRecord(type, path, audioPath, speed);
            } catch (RecorderStateException e) {
                if (this.recorderCallBack != null) {
                    this.sendResultBroadcast(e.getResult(), e.getMessage());
                }

                LogWriter.writeThrowable(e);
            } catch (Exception e) {
                LogWriter.writeThrowable(e);
            }
        } else if (this.recordState == 2 && this.customSource != null) {
            try {
                this.customSource.startRecord(type, path, audioPath, speed);
            } catch (RecorderStateException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Lets other classes in the package report a recorder failure through the same result
     * broadcast dispatchRecord uses.
     */
    void handleRecorderException(RecorderStateException exception) {
        if (exception != null) {
            if (this.recorderCallBack != null) {
                this.sendResultBroadcast(exception.getResult(), exception.getMessage());
            }

            LogWriter.writeThrowable(exception);
        }

    }

    public void setMute(boolean mute) {
        if (this.cameraImpl != null) {
            this.cameraImpl.setMute(mute);
        }

    }

    public boolean isMute() {
        return this.cameraImpl != null ? this.cameraImpl.isMute() : false;
    }

    /**
     * Stops the recorder but, with end false, marks the live session as paused rather than ended,
     * keeping the live id and URL so it can be resumed.
     */
    public boolean pauseRecording() {
        return this.stopRecording(false, false);
    }

    /**
     * For the camera view, stopLive runs first so the server-side state is updated before
     * recording stops. If nothing is recording or preparing, the only effect is the optional -7
     * report. For the custom source, recording stops without any live bookkeeping. The return
     * value is the stop call's result, and false when nothing ran.
     */
    private boolean stopRecording(boolean end, boolean reportTimeout) {
        boolean result = false;
        if (this.recordState == 0 && this.cameraImpl != null) {
            this.stopLive(end);
            if (!this.isRecording() && !this.isPreparing()) {
                if (reportTimeout && this.recorderCallBack != null) {
                    this.recorderCallBack.onRecordFailed(-7, "直播连接超时!");
                }
            } else {
                result = this.cameraImpl.stopRecord();
            }
        } else if (this.recordState == 2 && this.customSource != null) {
            result = this.customSource.stopRecord();
        }

        return result;
    }

    /**
     * The timeout is shown divided by 1000; a timeout of 30000 yields "reconnect
     * timeout,30second!". The live session then ends.
     */
    void onReconnectTimeout() {
        this.sendBroadcastMessage("reconnect timeout," + ReconnectManager.getTimeout() / 1000 + "second!");
        this.stopLive(true);
    }

    private void scheduleReconnectCheck() {
        this.mainHandler.postDelayed(this.reconnectCheckTask, 10000L);
    }

    /**
     * Cancels the reconnect check and clears both reconnect flags. With end true the session is
     * reported ended, the saved state is cleared, and the id, URL and chat room are dropped.
     * Otherwise it is only reported as pausing and the id and URL stay for a later restart.
     */
    private void stopLive(boolean end) {
        this.mainHandler.removeCallbacks(this.reconnectCheckTask);
        this.reconnecting = false;
        this.firstReconnect = false;
        if (end) {
            LiveUtils.setLiveEnd(this.liveId);
            this.saveLiveState(this.appContext, "", "");
            this.liveId = "";
            this.livingRtmp = "";
            this.chatRoomId = null;
        } else {
            LiveUtils.setLivePausing(this.liveId);
        }

    }

    public String getChatRoomId() {
        return this.chatRoomId;
    }

    void sendBroadcastMessage(String message) {
        if (this.recorderCallBack != null && this.appContext != null) {
            Intent intent = RecorderBroadcasts.createMessageIntent(message);
            this.appContext.sendBroadcast(intent);
        }

    }

    /**
     * Recreated lazily so callers never see null.
     */
    RecorderParams getRecorderParams() {
        if (this.recorderParams == null) {
            this.recorderParams = new RecorderParams();
        }

        return this.recorderParams;
    }

    /**
     * Loaded in dependency order: the base library before the two that build on it. A missing
     * library is only logged, so later native calls are where the failure shows.
     */
    private void loadNativeLibs() {
        try {
            System.loadLibrary("RdBase");
            System.loadLibrary("RdVECore");
            System.loadLibrary("LiveRecorder");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * With recordState 0 the camera view's state is used. Otherwise it is true only when in
     * custom-source mode and the source is recording.
     */
    public boolean isRecording() {
        return this.recordState == 0 && this.cameraImpl != null ? this.cameraImpl.isRecording() : this.recordState == 2 && this.customSource != null && this.customSource.isRecording();
    }

    public boolean isPreparing() {
        return this.cameraImpl != null ? this.cameraImpl.isPreparing() : false;
    }

    /**
     * The setting in seconds is clamped to 1..30 and converted to microseconds: the default 5
     * gives 5000000, 0 gives 1000000, and 45 gives 30000000.
     */
    int getUploadTimeoutMicros() {
        int seconds = Math.min(30, Math.max(this.rtmpUploadPacketTimeout, 1));
        return seconds * 1000000;
    }

    public void setApiLiveSetRtmpUploadPacketTimeout(int timeout) {
        this.rtmpUploadPacketTimeout = timeout;
    }

    public void cameraAutoFocus() {
        if (this.cameraImpl != null) {
            this.cameraImpl.autoFocus();
        }

    }

    public void cameraFocus(int x, int y) {
        if (this.cameraImpl != null) {
            this.cameraImpl.cameraFocus(x, y);
        }

    }

    /**
     * Only stores the path and always returns 1.
     */
    public int setAnchorLeaveImgPath(String path) {
        this.anchorLeaveImgPath = path;
        return 1;
    }

    /**
     * The flag is cleared before unregistering, so an unregister that throws is not tried again
     * later. This needs parentLayout, so onDestroy calls it before clearing that field.
     */
    public void unRegisterReceiver() {
        if (this.parentLayout != null && this.receiverRegistered) {
            try {
                this.receiverRegistered = false;
                this.parentLayout.getContext().getApplicationContext().unregisterReceiver(this.liveReceiver);
                LogUtil.i(this.TAG, "unRegisterReceiver");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Deprecated
    public void onDestroy(Context context) {
        this.onDestroy();
    }

    /**
     * recordState goes back to -1 first, so anything that runs meanwhile no longer routes to a
     * recorder. The receiver is unregistered while parentLayout still exists, then both recorders
     * are released before stopLive(true) ends any live session. Effects, OSD, views, players,
     * camera target and show rectangles are all reset. Any exception is logged and the rest of the
     * method is skipped.
     */
    public void onDestroy() {
        try {
            this.recordState = -1;
            this.faceUnity = false;
            this.previewCallBack = null;
            this.previewCallBack = null;
            this.unRegisterReceiver();
            this.recorderCallBack = null;
            this.receiverRegistered = false;
            if (this.customSource != null) {
                this.customSource.release();
                this.customSource = null;
            }

            if (this.cameraImpl != null) {
                this.cameraImpl.recycle();
                this.cameraImpl = null;
            }

            this.stopLive(true);
            this.osdClass = null;
            this.osdBuilder = null;
            FaceEffectHelper.setEffectPath((String) null);
            FaceEffectHelper.release();
            if (this.parentLayout != null) {
                this.parentLayout.removeAllViews();
                this.parentLayout = null;
            }

            this.resetCameraTarget();
            if (this.mediaPlayers != null) {
                this.mediaPlayers.clear();
                this.mediaPlayers = null;
            }

            if (this.mediaPlayerArray != null) {
                this.mediaPlayerArray = null;
            }

            this.liveReceiver = null;
            LogUtil.i(this.TAG, "onExit_over");
            if (this.showRects != null) {
                this.showRects = null;
            }

            this.mixEncode = false;
            this.maskFile = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.gc();
        System.runFinalization();
    }

    /**
     * Ignored while a screenshot is already in progress. A RemoteException is turned into a
     * screenshot broadcast with result -20.
     */
    public void screenshot(boolean focus, String path, int width, int height, int quality) {
        if (this.cameraImpl != null && !this.cameraImpl.isScreenshotting()) {
            try {
                this.takeScreenshot(focus, path, width, height, quality, true);
            } catch (RemoteException e) {
                Intent intent = RecorderBroadcasts.createScreenShotIntent(-20, "截图失败");
                this.appContext.sendBroadcast(intent);
            }
        }

    }

    /**
     * Screenshot mode, path, size and quality are set and the shot is triggered inside one lock on
     * the camera view, so these fields are not changed between setup and capture. Focus mode first
     * runs an autofocus.
     */
    private void takeScreenshot(boolean focus, String path, int width, int height, int quality, boolean flag) throws RemoteException {
        if (this.cameraImpl != null) {
            if (this.cameraImpl.isScreenshotting()) {
                throw new RecorderStateException("正在截图中...");
            }

            synchronized (this.cameraImpl) {
                this.cameraImpl.setScreenshotMode(focus);
                this.cameraImpl.setScreenshotPath(path);
                this.cameraImpl.setScreenshotting(true);
                this.cameraImpl.setScreenshotParams(width, height, quality, flag);
                if (focus) {
                    this.cameraImpl.autoFocus();
                }

                this.cameraImpl.takeScreenshot();
            }
        }

    }

    /**
     * Result -2 goes out as an error intent carrying only the message. Any other result goes out
     * as a source-result intent that also carries the source type.
     */
    void sendExceptionBroadcast(Context context, int sourceType, RecorderStateException exception) {
        if (exception != null) {
            Intent intent;
            if (exception.getResult() == -2) {
                intent = RecorderBroadcasts.createErrorIntent(exception.getMessage());
                context.sendBroadcast(intent);
            } else {
                intent = RecorderBroadcasts.createSourceResultIntent();
                intent.putExtra("recorderSourceType", sourceType);
                intent.putExtra("result", exception.getResult());
                intent.putExtra("result_info", exception.getMessage());
                context.sendBroadcast(intent);
            }
        }

    }

    /**
     * The callback is checked again inside the posted task, because onDestroy may null it before
     * the task runs on the main thread.
     */
    void notifyPrepared(final int code, final String info) {
        if (this.recorderCallBack != null && this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (RecorderManager.this.recorderCallBack != null) {
                        RecorderManager.this.recorderCallBack.onPrepared(code, info);
                    }

                }
            });
        }

    }

    /**
     * Works only during a session with a live id. A zero-length file is deleted instead of being
     * uploaded, and a missing file is ignored.
     */
    public void onUploadPic(final String path) {
        if (!TextUtils.isEmpty(this.liveId)) {
            File file = new File(path);
            if (file.exists()) {
                if (file.length() != 0L) {
                    this.doUploadpic(path);
                } else {
                    file.delete();
                }
            }
        }

    }

    public String getLiveId() {
        return this.liveId;
    }

    public String getLivingRtmp() {
        return this.livingRtmp;
    }

    /**
     * Resets ReconnectManager and restarts the push with the saved URL and id, without a
     * thumbnail.
     */
    private void restoreLive(String liveId, String rtmpUrl) {
        ReconnectManager.reset();
        this.startLive(rtmpUrl, liveId, false, (String) null);
    }

    /**
     * Persists the current id and URL so onRestoreInstanceState can resume the push after the
     * process is recreated.
     */
    public void onSaveInstanceState(Context context) {
        this.saveLiveState(context, this.liveId, this.livingRtmp);
    }

    /**
     * Ends the session on the server side and clears both memory and the saved state, so no later
     * restore will resume it.
     */
    public void onClearData(Context context) {
        LiveUtils.setLiveEnd(this.liveId);
        this.liveId = "";
        this.livingRtmp = "";
        this.saveLiveState(context, "", "");
    }

    public String getCurProcessName() {
        return "-pId:" + android.os.Process.myPid() + "-";
    }

    public void registerAnchor(IAnchor anchor) {
        this.anchor = anchor;
    }

    /**
     * Falls back to the application context when none is given, and writes nothing if neither
     * exists. commit is synchronous, so the values are on disk before the call returns.
     */
    private void saveLiveState(Context context, String liveId, String rtmpUrl) {
        SharedPreferences preferences = null;
        if (context != null) {
            preferences = context.getSharedPreferences("livingConfig", 0);
        } else if (this.appContext != null) {
            preferences = this.appContext.getSharedPreferences("livingConfig", 0);
        }

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("liveidstr", liveId);
            editor.putString("rtmpstr", rtmpUrl);
            editor.commit();
        }

    }

    /**
     * The saved values are read and then cleared at once, so each saved session can be restored
     * only once. A restore happens only when the saved URL is non-empty; the live id may be empty.
     */
    public boolean onRestoreInstanceState(Context context) {
        boolean restored = false;
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences("livingConfig", 0);
            String liveId = preferences.getString("liveidstr", "");
            String rtmpUrl = preferences.getString("rtmpstr", "");
            this.saveLiveState(context, "", "");
            if (!TextUtils.isEmpty(rtmpUrl)) {
                restored = true;
            }

            if (restored) {
                this.restoreLive(liveId, rtmpUrl);
            }
        }

        return restored;
    }

    /**
     * True only when nothing records and a push URL is still saved, meaning a session can be
     * resumed.
     */
    public boolean isLivePausing(Context context) {
        boolean pausing = false;
        if (context != null && !this.isRecording()) {
            pausing = !TextUtils.isEmpty(context.getSharedPreferences("livingConfig", 0).getString("rtmpstr", ""));
        }

        return pausing;
    }

    public boolean isPausing() {
        return this.cameraImpl != null ? this.cameraImpl.isPausing() : false;
    }

    @Deprecated
    public boolean isPasuing() {
        return this.isPausing();
    }

    /**
     * Uploads in two steps. First it asks for an upload path, with the response handled on the
     * main looper; on code 200 it posts the file to that path on a pool thread. The local file is
     * deleted only when the post returns a non-empty result. Failures and other codes leave the
     * file in place.
     */
    public void doUploadpic(final String path) {
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler(Looper.getMainLooper()) {
            @Override
            public void onSuccess(String content) {
                try {
                    final JSONObject response = new JSONObject(content);
                    if (response != null) {
                        int code = response.getInt("code");
                        if (code == 200) {
                            JSONObject data = response.getJSONObject("data");
                            final String uploadPath = data.getString("path");
                            ThreadPoolUtils.execute(new Runnable() {
                                @Override
                                public void run() {
                                    String result = LiveUtils.postFile(uploadPath, path, RecorderManager.this.liveId);
                                    if (!TextUtils.isEmpty(result)) {
                                        File file = new File(path);
                                        file.delete();
                                    }

                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };
        LiveUtils.getuploadpath(handler, this.liveId);
    }

    public void getLivingUid(AsyncHttpResponseHandler handler, String uid) {
        LiveUtils.getUserinfo(handler, uid);
    }

    /**
     * Delivers a status update to liveReceiver on the camera view's thread, so it passes through
     * the same filtering and delay math as broadcast updates.
     */
    void postBroadcast(final int progress, final int extra) {
        this.cameraImpl.post(new Runnable() {
            @Override
            public void run() {
                if (RecorderManager.this.liveReceiver != null) {
                    RecorderManager.this.liveReceiver.onRecordStatus(RecorderManager.this.appContext, progress, extra);
                }

            }
        });
    }

    /**
     * Needs beauty support and beauty enabled. With no camera view yet, the setting is only stored
     * and the result is true. An idle beauty camera applies it at once; a recording one refuses
     * and returns false, with the setting already stored.
     */
    public boolean enableDeviceLowBeautify(boolean enable) {
        if (this.isSupportBeautify() && this.getRecorderParams().isEnableBeautify()) {
            this.getRecorderParams().setEnableLowBeautify(enable);
            if (this.cameraImpl == null) {
                return true;
            } else if (this.cameraImpl instanceof BeautyCameraRecorder) {
                if (!this.cameraImpl.isRecording()) {
                    ((BeautyCameraRecorder) this.cameraImpl).applyLowBeautify();
                    return true;
                } else {
                    LogUtil.e("setDeviceLevel", "直播中,无法切换分辨率");
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public boolean isDeviceLowBeautifyEnabled() {
        return this.getRecorderParams().isEnableLowBeautify();
    }

    /**
     * The level is clamped to 1..5, so 0 becomes 1 and 9 becomes 5. The call is ignored entirely
     * when beauty is unsupported.
     */
    public void setBeautifyLevel(int level) {
        if (this.isSupportBeautify()) {
            this.beautifyLevel = Math.min(5, Math.max(1, level));
        }

    }

    public int getBeautifyLevel() {
        return this.beautifyLevel;
    }

    public boolean enableCustomData() {
        return this.isBeautyCamera();
    }

    /**
     * Uses the actual camera type once one exists. Before that, it predicts beauty support from
     * Android 4.3+.
     */
    private boolean isBeautyCamera() {
        return this.cameraImpl != null ? this.cameraImpl instanceof BeautyCameraRecorder : CoreUtils.hasJELLY_BEAN_MR2();
    }

    public void setCustomData(ICustomData data) {
        if (this.enableCustomData()) {
            if (this.cameraImpl != null) {
                this.cameraImpl.setCustomData(data);
            }
        } else {
            LogUtil.e("设置自定义推流", "当前版本不支持该功能,请在android4.3以上的设备中使用该功能");
        }

    }

    public void stopRecord() {
        this.stopRecording(true, false);
    }

    /**
     * Toggles face tracking and returns the result of the start or stop call. It returns false
     * when face effects are unavailable, which also covers the case of no camera view.
     */
    public boolean enableFacing(boolean enable) {
        return !this.enableFaceShow() ? false : (!this.cameraImpl.isFacing() ? this.cameraImpl.startFacing() : this.cameraImpl.stopFacing());
    }

    public boolean isFacing() {
        return !this.enableFaceShow() ? false : this.cameraImpl.isFacing();
    }

    /**
     * Makes sure face tracking runs before switching the effect path. It does nothing when face
     * effects are unavailable.
     */
    public void reloadFlash(String path) {
        if (this.enableFaceShow()) {
            if (this.cameraImpl != null && !this.cameraImpl.isFacing()) {
                this.cameraImpl.startFacing();
            }

            FaceEffectHelper.setEffectPath(path);
        }

    }

    public boolean enableFaceShow() {
        return this.cameraImpl != null && this.cameraImpl instanceof BeautyCameraRecorder ? this.cameraImpl.isFaceShowEnabled() : false;
    }

    /**
     * Before a camera view exists, support is predicted from Android 4.3+, as in isBeautyCamera.
     */
    public boolean isSupportFaceUnity() {
        return this.cameraImpl != null && this.cameraImpl instanceof BeautyCameraRecorder ? true : CoreUtils.hasJELLY_BEAN_MR2();
    }

    public int getOutOrientation() {
        return this.cameraImpl != null ? this.cameraImpl.getOutOrientation() : -1;
    }

    public int getDisplayRotation(Context context) {
        return this.cameraImpl != null ? this.cameraImpl.getDisplayRotation() : DisplayUtils.getDisplayRotation(context.getApplicationContext());
    }

    public OutSize getOutSize() {
        return this.cameraImpl != null ? this.cameraImpl.getOutSize() : null;
    }

    /**
     * Null and duplicate players are ignored, so the camera view is notified only when the list
     * really changes.
     */
    void addMediaPlayer(RdMediaPlayer player) {
        if (player != null) {
            if (this.mediaPlayers == null) {
                this.mediaPlayers = new ArrayList<>();
            }

            if (!this.mediaPlayers.contains(player)) {
                this.mediaPlayers.add(player);
                this.refreshMediaPlayers();
            }
        }

    }

    void removeMediaPlayer(RdMediaPlayer player) {
        if (player != null && this.mediaPlayers != null && this.mediaPlayers.contains(player)) {
            this.mediaPlayers.remove(player);
            this.refreshMediaPlayers();
        }

    }

    /**
     * The new array snapshot is built before the camera view is notified, so getMediaPlayers
     * already returns the updated set when the view reads it. Only the beauty camera also reloads
     * its players.
     */
    private void refreshMediaPlayers() {
        this.mediaPlayerArray = new RdMediaPlayer[this.mediaPlayers.size()];
        this.mediaPlayers.toArray(this.mediaPlayerArray);
        if (this.cameraImpl != null) {
            this.cameraImpl.onMediaPlayersChanged();
        }

        if (this.cameraImpl != null && this.cameraImpl instanceof BeautyCameraRecorder) {
            this.cameraImpl.reloadMediaPlayers();
        }

    }

    RdMediaPlayer[] getMediaPlayers() {
        return this.mediaPlayerArray;
    }

    public void enableMixAudio(boolean enable) {
        this.mixAudio = enable;
        if (this.cameraImpl != null) {
            this.cameraImpl.enableMixAudio(this.mixAudio);
        }

    }

    public boolean isEnableMixAudio() {
        return this.mixAudio;
    }

    /**
     * Ignored unless mixing is enabled. The factor is clamped to 0..100, so 150 becomes 100 and -5
     * becomes 0.
     */
    public void setMixFactor(int factor) {
        if (this.mixAudio) {
            this.mixFactor = Math.min(100, Math.max(0, factor));
            if (this.cameraImpl != null) {
                this.cameraImpl.setMixFactor(this.mixFactor);
            }
        }

    }

    public int getMixFactor() {
        return this.mixFactor;
    }

    IRecorderTextureCallBack getTextureCallBack() {
        return this.textureCallBack;
    }

    IRecorderPreivewCallBack getPreviewCallBack() {
        return this.previewCallBack;
    }

    public void setPreviewCallBack(IRecorderPreivewCallBack callBack) {
        this.previewCallBack = callBack;
    }

    public void setTextureCallBack(IRecorderTextureCallBack callBack) {
        this.textureCallBack = callBack;
    }

    public void enableFaceUnity(boolean enable) {
        this.faceUnity = enable;
    }

    public int apiRDVideoEncypt(String path) {
        return Recorder.apiRDVideoEncypt(path);
    }

    public int apiIsRDEncyptVideo(String path) {
        return Recorder.apiIsRDEncyptVideo(path);
    }

    /**
     * Replays a begin event through the receiver on the camera view thread with the application
     * context.
     * Type 2 is local and type 1 is live.
     */
    void postRecordEvent(final int type, final int result, final String info) {
        // Does nothing without a callback or a camera view. liveReceiver is read again inside the
        // task because onDestroy can clear it before the task runs.
        if (this.recorderCallBack != null && this.cameraImpl != null) {
            this.cameraImpl.post(new Runnable() {
                @Override
                public void run() {
                    if (RecorderManager.this.liveReceiver != null) {
                        if (type == 2) {
                            RecorderManager.this.liveReceiver.onLocalRecordBegin(RecorderManager.this.appContext, result, info);
                        } else if (type == 1) {
                            RecorderManager.this.liveReceiver.onLiveRecordBegin(RecorderManager.this.appContext, result, info);
                        }
                    }

                }
            });
        }

    }

    public void enableOrientation(boolean enable) {
        this.orientationEnabled = enable;
    }

    private void resetCameraTarget() {
        this.cameraTargetRect = null;
        this.cameraTargetOffset = 0.0F;
    }

    /**
     * A null target or one with zero or negative width or height clears it. Only the beauty camera
     * is told to refresh; other views see the new value only if they read it later.
     */
    public void setCameraTarget(RectF target) {
        if (target != null && target.width() > 0.0F && target.height() > 0.0F) {
            this.cameraTargetRect = new RectF();
            this.cameraTargetRect.set(target.left, target.top, target.width(), target.height());
        } else {
            this.cameraTargetRect = null;
        }

        if (this.cameraImpl != null && this.cameraImpl instanceof BeautyCameraRecorder) {
            ((BeautyCameraRecorder) this.cameraImpl).updateCameraTarget();
        }

    }

    public void setCameraTargetOffset(float offset) {
        this.cameraTargetOffset = offset;
    }

    public int getMinExposureCompensation() {
        return this.cameraImpl != null ? this.cameraImpl.getMinExposureCompensation() : 0;
    }

    public int getMaxExposureCompensation() {
        return this.cameraImpl != null ? this.cameraImpl.getMaxExposureCompensation() : 0;
    }

    public boolean setExposureCompensation(int value) {
        return this.cameraImpl != null ? this.cameraImpl.setExposureCompensation(value) : false;
    }

    public int getExposureCompensation() {
        return this.cameraImpl != null ? this.cameraImpl.getExposureCompensation() : 0;
    }

    /**
     * Each non-null, non-empty rectangle fills four slots at index i*4; null or empty ones leave
     * zeros. Example: two rectangles give eight floats, with the second at indexes 4–7. A null
     * list clears the array, and the method always returns true.
     */
    public boolean setShowList(ArrayList<RectF> rectFArrayList) {
        if (rectFArrayList != null) {
            int count = rectFArrayList.size();
            this.showRects = new float[4 * count];

            for (int i = 0; i < count; ++i) {
                RectF rectF = rectFArrayList.get(i);
                if (rectF != null && !rectF.isEmpty()) {
                    int index = i * 4;
                    this.showRects[index] = rectF.left;
                    this.showRects[index + 1] = rectF.top;
                    this.showRects[index + 2] = rectF.right;
                    this.showRects[index + 3] = rectF.bottom;
                }
            }
        } else {
            this.showRects = null;
        }

        return true;
    }

    public boolean enableMixEncode(boolean enable) {
        this.mixEncode = enable;
        return true;
    }

    /**
     * Allowed only before any prepare or when already in custom-source mode. Otherwise it posts
     * -202 and returns null. The source is created once and reused. Only the first prepare from -1
     * posts prepared(1), and because this is in finally it is posted even if creating the source
     * throws.
     */
    public IRecorderSourceCustom setCustomSourceAndPrepare(Context context) {
        boolean firstPrepare = true;
        if (this.recordState != -1 && this.recordState != 2) {
            this.notifyPrepared(-202, (String) null);
            return null;
        } else {
            if (this.recordState != -1) {
                firstPrepare = false;
            }

            this.recordState = 2;
            try {
                if (this.customSource == null) {
                    this.customSource = new CustomSourceRecorder(context);
                }

                return this.customSource;
            } finally {
                if (firstPrepare) {
                    this.notifyPrepared(1, (String) null);
                }
            }
        }
    }

    /**
     * Created lazily on first call. The constructor is public, so this is not the only way to get
     * an instance.
     */
    public static RecorderManager getInstance() {
        if (instance == null) {
            instance = new RecorderManager();
        }

        return instance;
    }

    /**
     * Returns null below Android 4.3.
     */
    public ICameraPreviewer createCameraPreviewer() {
        return CoreUtils.hasJELLY_BEAN_MR2() ? new CameraPreviewerImpl() : null;
    }

    AudioFilter getAudioFilter() {
        return this.audioFilter;
    }

    public void setAudioFilter(AudioFilter filter) {
        this.audioFilter = filter;
        if (this.cameraImpl != null) {
            this.cameraImpl.setAudioFilter(this.audioFilter);
        }

    }

    /**
     * The level is stored even without a camera view, so a later view can read it through
     * getAudioNsLevel. The return value is false until a view exists.
     */
    public boolean setAudioNsLevel(int level) {
        this.audioNsLevel = level;
        return this.cameraImpl != null ? this.cameraImpl.setAudioNsLevel(this.audioNsLevel) : false;
    }

    int getAudioNsLevel() {
        return this.audioNsLevel;
    }

    Map<String, String> getColorEffectMap() {
        return this.colorEffects;
    }

    public String registerColorEffect(Context context, String path) {
        String id = null;
        InputStream stream = null;

        try {
            if (!TextUtils.isEmpty(path)) {
                if (!TextUtils.isEmpty(this.colorEffectIds.get(path.hashCode()))) {
                    id = this.colorEffectIds.get(path.hashCode());
                } else {
                    if (path.startsWith("asset://") && context != null) {
                        String assetName = path.startsWith("asset:///") ? path.replace("asset:///", "") : path.replace("asset://", "");
                        stream = context.getAssets().open(assetName);
                    } else {
                        stream = new FileInputStream(path);
                    }

                    if (stream.available() > 0) {
                        int next = this.colorEffects.size() + 111;
                        while (this.colorEffects.containsKey(String.valueOf(next))) {
                            ++next;
                        }
                        id = String.valueOf(next);
                        this.colorEffects.put(id, path);
                        this.colorEffectIds.put(path.hashCode(), id);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            id = null;
        } catch (IOException e) {
            id = null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    ;
                }
            }

        }

        return id;
    }

    /**
     * Removes both the id entry and its path-hash cache entry. It returns false for an empty or
     * unknown id.
     */
    public boolean unregisterColorEffect(String id) {
        boolean removed = false;
        if (!TextUtils.isEmpty(id)) {
            if (this.colorEffects.containsKey(id)) {
                String path = (String) this.colorEffects.get(id);
                this.colorEffects.remove(id);
                if (!TextUtils.isEmpty(path)) {
                    this.colorEffectIds.remove(path.hashCode());
                }

                removed = true;
            } else {
                removed = false;
            }
        }

        return removed;
    }

    public boolean unregisterAllColorEffect() {
        this.colorEffects.clear();
        this.colorEffectIds.clear();
        return true;
    }

    public void setMaskFile(String maskFile) {
        this.maskFile = maskFile;
    }

    /**
     * Output size value, compared by width and height.
     */
    public static class OutSize {
        public int width;
        public int height;

        public OutSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public boolean equals(Object other) {
            boolean equal = false;
            if (other instanceof RecorderManager.OutSize) {
                RecorderManager.OutSize size = (RecorderManager.OutSize) other;
                if (this.width == size.width && this.height == size.height) {
                    equal = true;
                }
            }

            return equal;
        }

        /**
         * Mixes width and height into one int: 720x1280 gives 720*32713+1280 = 23554640.
         */
        @Override
        public int hashCode() {
            return this.width * 32713 + this.height;
        }
    }
}
