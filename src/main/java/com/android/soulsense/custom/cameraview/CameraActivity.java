/*
 * Runs a full-screen camera with a photo tab and a video tab, built on the CameraView library.
 * Taps arrive in onClick, which switches the session type, toggles the torch, takes a picture, or
 * starts and stops recording. The library's listener passes the JPEG bytes or the video file to
 * handlePicture or handleVideo, which hand them through static setters to a preview activity.
 * While recording, a one-second Timer posts messages to progressHandler, which moves the circular
 * progress and, on a stop message, restores the idle UI. When a preview returns result 200, this
 * activity finishes as well.
 */
package com.android.soulsense.custom.cameraview;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.soulsense.R;
import com.android.soulsense.custom.CircleProgressView;
import com.android.soulsense.util.ActivityLauncher;
import com.android.soulsense.util.AppPreferences;
import com.android.soulsense.util.ToastUtils;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.Facing;
import com.otaliastudios.cameraview.Flash;
import com.otaliastudios.cameraview.SessionType;
import com.otaliastudios.cameraview.VideoQuality;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraLogger;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.Size;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class CameraActivity extends AppCompatActivity implements View.OnClickListener{

    private CameraView cameraView;
    private ImageView closeButton;
    private ImageView flashButton;
    private ImageView takePhotoButton;
    private ImageView takeVideoButton;
    private ImageView switchButton;
    private RelativeLayout cameraTab;
    private RelativeLayout videoTab;
    private RelativeLayout takeVideoLayout;
    private TextView cameraTabText;
    private TextView videoTabText;
    private TextView cameraTabUnderline;
    private TextView videoTabUnderline;
    private CircleProgressView videoProgress;
    private Chronometer chronometer;
    /**
     * True from takePicture until handlePicture runs; it blocks a second capture and also keeps
     * startRecording from starting.
     */
    private boolean capturing;
    private Size pictureSize;
    private long pictureStartTime;
    /**
     * Set when startCapturingVideo is called and cleared in handleVideo; while it is set,
     * startRecording starts nothing and handlePicture drops pictures.
     */
    private boolean videoStarting;
    /**
     * Tracks the record button's state, not the library's: a tap toggles it, and handleVideo
     * clears it if the capture ended without a stop tap.
     */
    private boolean recording;
    /**
     * Read from the launching intent; when true, the video tab is dimmed and switching to video
     * mode is refused.
     */
    private boolean selectImage = false;
    private AppPreferences appConfig;
    /**
     * Maximum clip length in milliseconds from preferences; it also sets the progress ring's
     * maximum in whole seconds.
     */
    private long maxVideoDuration;
    /**
     * Time of the tap that started recording, or 0 when idle; a stop tap less than 3000 ms after
     * it is rejected.
     */
    private long videoPressTime;
    private Timer recordTimer;
    private TimerTask recordTimerTask;
    /**
     * Seconds counted by the timer; the stop message and onDestroy reset it to 0.
     */
    private int recordProgress = 0;
    /**
     * This handler is created on the main thread, so messages posted from the Timer's thread are
     * handled on the main thread, where views may be touched. what 0 means one more second has
     * passed; what 1 resets the recording UI and cancels the timer.
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // Each tick adds one. With a 15000 ms maximum the ring's maximum is 15, so it
                    // fills after about 15 ticks.
                    recordProgress++;
                    videoProgress.setProgress(recordProgress);
                    break;
                case 1:
                    takeVideoButton.setImageResource(R.mipmap.ic_start_video);
                    videoProgress.setVisibility(View.INVISIBLE);
                    videoProgress.setProgress(0);
                    closeButton.setVisibility(View.VISIBLE);
                    flashButton.setVisibility(View.VISIBLE);
                    switchButton.setVisibility(View.VISIBLE);
                    chronometer.setBase(SystemClock.elapsedRealtime());
                    chronometer.setVisibility(View.INVISIBLE);
                    chronometer.stop();
                    // The Timer and its task are both cancelled and nulled so the next recording
                    // builds new ones, because a cancelled Timer cannot schedule again.
                    if (recordTimer != null){
                        recordTimer.cancel();
                        recordTimer = null;
                    }
                    if (recordTimerTask != null){
                        recordTimerTask.cancel();
                        recordTimerTask = null;
                    }
                    recordProgress = 0;
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enable hardware acceleration
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        setContentView(R.layout.activity_camera);
        CameraLogger.setLogLevel(CameraLogger.LEVEL_VERBOSE);

        // Defaults to false, which allows both photo and video mode.
        selectImage = getIntent().getBooleanExtra("select_img", false);
        appConfig = AppPreferences.getInstance(this);
        cameraView = (CameraView) findViewById(R.id.camera);
        // Library callbacks send results on to handlePicture and handleVideo; onCameraOpened does
        // nothing.
        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onCameraOpened(CameraOptions result) {
            }

            @Override
            public void onPictureTaken(byte[] jpeg) {
                handlePicture(jpeg);
            }

            @Override
            public void onVideoTaken(File video) {
                super.onVideoTaken(video);
                handleVideo(video);
            }
        });

        cameraView.setVideoQuality(VideoQuality.HIGHEST);
        flashButton = (ImageView) findViewById(R.id.iv_flash);
        closeButton = (ImageView) findViewById(R.id.iv_close);
        takePhotoButton = (ImageView) findViewById(R.id.iv_take_photo);
        takeVideoButton = (ImageView) findViewById(R.id.iv_take_video);
        switchButton = (ImageView) findViewById(R.id.iv_switch);
        cameraTab = (RelativeLayout) findViewById(R.id.rl_camera);
        videoTab = (RelativeLayout) findViewById(R.id.rl_video);
        takeVideoLayout = (RelativeLayout) findViewById(R.id.rl_take_video);
        cameraTabText = (TextView) findViewById(R.id.tv_camera);
        cameraTabUnderline = (TextView) findViewById(R.id.tv_camera_underline);
        videoTabText = (TextView) findViewById(R.id.tv_video) ;
        videoTabUnderline = (TextView) findViewById(R.id.tv_video_underline);
        videoProgress = (CircleProgressView) findViewById(R.id.pro_video);
        chronometer = (Chronometer) findViewById(R.id.chronometer);

        flashButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        takePhotoButton.setOnClickListener(this);
        switchButton.setOnClickListener(this);
        cameraTab.setOnClickListener(this);
        videoTab.setOnClickListener(this);
        takeVideoLayout.setOnClickListener(this);
        maxVideoDuration = appConfig.getMaxVideoSize();
        // Integer division truncates: 15500 ms gives a maximum of 15.
        videoProgress.setMaxProgress((int) (maxVideoDuration / 1000));
        videoProgress.setProgress(0);

        // This only dims the tab; the refusal itself happens in onClick's rl_video case.
        if (selectImage) {
            videoTabText.setAlpha(0.5F);
        }
    }

    private void handlePicture(final byte[] jpeg) {
        // Cleared first, so a new picture can be taken even when this result is dropped below.
        capturing = false;
        long callbackTime = System.currentTimeMillis();
        // Pictures that arrive while a video capture is starting are ignored.
        if (!videoStarting) {
            if (pictureStartTime == 0) {
                pictureStartTime = callbackTime - 300;
            }
            if (pictureSize == null) {
                pictureSize = cameraView.getPictureSize();
            }
            pictureStartTime = 0;
            pictureSize = null;
            // The request code is matched in onActivityResult. The static picture is set just
            // after the launch call, and the preview's onCreate reads it from there.
            ActivityLauncher.startActivityForResult(this, PicturePreviewActivity.class, 0xE2);
            PicturePreviewActivity.setPicture(jpeg);

        }
    }

    private void handleVideo(final File video) {
        // Cleared so that startRecording can begin another capture.
        videoStarting = false;
        // recording is still true only when the capture ended without a stop tap. In that case
        // this does the same reset the stop tap would do, and clears videoPressTime so the next
        // tap counts as a start.
        if(recording) {
            recording = false;
            videoPressTime = 0;
            Message stopMsg = new Message();
            stopMsg.what = 1;
            progressHandler.sendMessage(stopMsg);
        }
        // The video preview opens whichever way the capture ended.
        ActivityLauncher.startActivityForResult(this, VideoPreviewActivity.class, 0xE3);
        VideoPreviewActivity.setVideo(video);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                // Turns the flash off before finishing, and uses the same camera_back exit
                // animation as onBackPressed.
                cameraView.setFlash(Flash.OFF);
                finish();
                overridePendingTransition(0, R.anim.camera_back);
                break;
            case R.id.iv_flash:
                // The torch is handled only for the back camera, and only between TORCH and OFF;
                // with any other flash mode the tap changes nothing.
                if (cameraView.getFacing() == Facing.BACK) {
                    if (cameraView.getFlash() == Flash.TORCH) {
                        flashButton.setBackground(getResources().getDrawable(R.drawable.ic_flash_lamp_close));
                        cameraView.setFlash(Flash.OFF);
                    } else if (cameraView.getFlash() == Flash.OFF) {
                        flashButton.setBackground(getResources().getDrawable(R.drawable.ic_flash_lamp_open));
                        cameraView.setFlash(Flash.TORCH);
                    }
                }
                break;
            case R.id.rl_camera:
                // Switches the library to picture mode and swaps the tab styling: bold text and
                // underline on the camera tab, photo button shown, video controls hidden.
                cameraView.setSessionType(SessionType.PICTURE);
                cameraTabText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                cameraTabUnderline.setVisibility(View.VISIBLE);
                takePhotoButton.setVisibility(View.VISIBLE);
                videoTabText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                videoTabUnderline.setVisibility(View.GONE);
                takeVideoLayout.setVisibility(View.GONE);
                break;
            case R.id.rl_video:
                // When selectImage is set, a toast is shown and the session stays in picture mode.
                if (selectImage) {
                    ToastUtils.showToast(this, "您已传过照片了不可以再传视频");
                } else {
                    cameraView.setSessionType(SessionType.VIDEO);
                    cameraTabText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                    cameraTabUnderline.setVisibility(View.GONE);
                    takePhotoButton.setVisibility(View.GONE);
                    videoTabText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    videoTabUnderline.setVisibility(View.VISIBLE);
                    takeVideoLayout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.iv_take_photo:
                takePicture();
                break;
            case R.id.rl_take_video:
                // The first tap stamps the time. A later tap within 3000 ms shows a toast and
                // recording goes on. For a start at 10000 ms, a tap at 11500 gives 1500 < 3000 and
                // is rejected, while a tap at 13500 gives 3500 and goes on to the stop branch.
                if (videoPressTime == 0){
                    videoPressTime = System.currentTimeMillis();
                }else{
                    if (System.currentTimeMillis() - videoPressTime < 3000){
                        ToastUtils.showToast(this, "拍摄视频过短");
                        return;
                    }
                }
                // Start branch: hide the close, flash and switch buttons, start the chronometer
                // from now, schedule a tick every 1000 ms after a 1000 ms delay, then ask
                // startRecording to begin the capture.
                if (!recording){
                    recording = true;
                    takeVideoButton.setImageResource(R.mipmap.ic_stop_video);
                    videoProgress.setVisibility(View.VISIBLE);
                    closeButton.setVisibility(View.INVISIBLE);
                    flashButton.setVisibility(View.INVISIBLE);
                    switchButton.setVisibility(View.INVISIBLE);
                    chronometer.setBase(SystemClock.elapsedRealtime());
                    chronometer.setVisibility(View.VISIBLE);
                    chronometer.start();
                    recordTimer = new Timer();
                    recordTimerTask = new TimerTask() {
                        @Override
                        public void run() {
                            Message runMsg = new Message();
                            runMsg.what = 0;
                            progressHandler.sendMessage(runMsg);
                        }
                    };
                    recordTimer.schedule(recordTimerTask, 1000, 1000);
                    startRecording();
                }else{
                    // Stop branch: recording is cleared here, so when onVideoTaken later reaches
                    // handleVideo, that method skips a second reset.
                    cameraView.stop();
                    recording = false;
                    videoPressTime = 0;
                    Message stopMsg = new Message();
                    stopMsg.what = 1;
                    progressHandler.sendMessage(stopMsg);
                }
                break;
            case R.id.iv_switch:
                // Shows the flash-off icon whenever the camera facing is toggled.
                flashButton.setBackground(getResources().getDrawable(R.drawable.ic_flash_lamp_close));
                cameraView.toggleFacing();
                break;
        }
    }

    private void takePicture() {
        // Taps are ignored while a picture is pending; handlePicture clears the flag.
        if (capturing) return;
        capturing = true;
        pictureStartTime = System.currentTimeMillis();
        pictureSize = cameraView.getPictureSize();
        cameraView.capturePicture();
    }

    private void startRecording() {
        // Starts only in video mode, with no picture pending and no video start already pending.
        // It passes null as the file and the preference maximum as the duration.
        if (cameraView.getSessionType() == SessionType.VIDEO
                && !capturing
                && !videoStarting) {
            videoStarting = true;
            cameraView.startCapturingVideo(null, maxVideoDuration);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // The camera is started here and stopped in onPause, so it runs only while the activity is
        // in the foreground.
        cameraView.start();
    }

    @Override protected void onPause() {
        super.onPause();
        cameraView.stop();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Drops pending tick and stop messages so none reach views after destruction, then cancels
        // the Timer so its thread posts nothing more.
        progressHandler.removeCallbacksAndMessages(null);
        if (recordTimer != null){
            recordTimer.cancel();
            recordTimer = null;
        }
        if (recordTimerTask != null){
            recordTimerTask.cancel();
            recordTimerTask = null;
        }
        recordProgress = 0;
        cameraView.destroy();
    }

    @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                                     @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // valid stays true only if every result is granted; an empty array leaves it true.
        boolean valid = true;
        for (int grantResult : grantResults) {
            valid = valid && grantResult == PackageManager.PERMISSION_GRANTED;
        }
        if (valid && !cameraView.isStarted()) {
            cameraView.start();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, R.anim.camera_back);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The previews set result 200 with a new Intent, so data is non-null then. A preview
        // closed with its back button sets no result, so this screen stays open.
        if (data != null){
            if (requestCode == 0xE2 && resultCode == 200) {
                finish();
            }
            if (requestCode == 0xE3 && resultCode == 200){
                finish();
            }
        }
    }

}
