/*
 * Records microphone audio as mono 44.1 kHz AAC in an MPEG-4 container to the path given in the
 * "audio_path" extra of each start command, and publishes a rough loudness level while it runs.
 * onStartCommand reads that path and calls startRecording, which starts a MediaRecorder and begins
 * the volumeHandler loop. The loop polls the recorder's peak amplitude every 100 ms and posts the
 * shared VoiceInfo through RxBus. stopRecording, reached from a restart or from onDestroy,
 * releases the recorder and clears pending polls, which ends the loop.
 */
package com.android.soulsense.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.android.soulsense.modle.VoiceInfo;
import com.android.soulsense.net.RxBus;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class RecordingService extends Service {

    private String mFileName = null;
    private String mFilePath = null;
    private MediaRecorder mRecorder = null;
    private long mStartTime = 0;
    private long mDuration = 0;
    private int mStatus = 0;
    private RecordingListener listener = null;
    private Timer mTimer = null;
    private TimerTask mTimerTask = null;
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss", Locale.getDefault());
    private VoiceInfo voiceInfo;

    public interface RecordingListener {

    }

    private Handler volumeHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mRecorder != null) {
                // Converts the peak amplitude to a level: amplitude 10000 gives ratio 100 and 17 *
                // log10(100) = 34. Amplitudes of 100 or less leave db at 0, so log10 never sees
                // zero.
                double ratio = (double) mRecorder.getMaxAmplitude() / 100;
                double db = 0;// 分贝
                if (ratio > 1) {
                    db = 17 * Math.log10(ratio);
                }

                // The same VoiceInfo object is changed and posted on every tick, so subscribers
                // receive one shared instance.
                voiceInfo.setVolume((int) db);
                RxBus.getInstance().post(voiceInfo);

                // The loop re-posts itself only while mRecorder is set, so nulling it in
                // stopRecording also ends polling.
                volumeHandler.sendEmptyMessageDelayed(0, 100);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        voiceInfo = new VoiceInfo();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service restarted by the system gets a null intent; it keeps running without
        // starting a recording.
        if (intent == null) {
            return START_STICKY;
        }
        mFilePath = intent.getStringExtra("audio_path");

        startRecording();
        return START_STICKY;
    }


    @Override
    public void onDestroy() {

        if (mRecorder != null) {
            stopRecording();
        }
        super.onDestroy();
    }

    public void startRecording() {
        // A start while recording ends the running recording first, so its recorder is released.
        if (mRecorder != null) {
            stopRecording();
        }
        //实例化MediaRecorder，用于录音
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setOutputFile(mFilePath);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        //录制音频质量，设定声道，采样率，编码比特率
        mRecorder.setAudioChannels(1);
        mRecorder.setAudioSamplingRate(44100);
        mRecorder.setAudioEncodingBitRate(192000);
        // prepare must follow every setter. On failure the recorder is released and nulled, so
        // onDestroy does not try to stop it.
        try {
            mRecorder.prepare();
            mRecorder.start();
            mStartTime = System.currentTimeMillis();
            volumeHandler.sendEmptyMessage(0);
        } catch (Exception e) {
            Log.e("RecordingService", "prepare() failed");
            mRecorder.release();
            mRecorder = null;
        }
    }

    /**
     * Expects mRecorder to be non-null; both callers check this first.
     */
    public void stopRecording() {
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when no data was captured yet; the recorder is released all the same.
            Log.e("RecordingService", "stop() failed");
        }
        mDuration = System.currentTimeMillis() - mStartTime;  //录制时长
        mRecorder.release();
        Log.e("RecordingService", "mFilePath " + mFilePath);
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        // Drops a queued poll so it cannot read the recorder that was just released.
        volumeHandler.removeMessages(0);
        mRecorder = null;

    }

}
