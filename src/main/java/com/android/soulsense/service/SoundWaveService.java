/*
 * Records microphone audio in AAC ADTS format to SoundRecorder/temp.mp4 on external storage and
 * publishes a loudness level through RxBus about every 16 ms. Each start command runs
 * prepareOutputFile to set filePath and create the directory, then startRecording. When the "from"
 * extra is 1, the recorder starts after one second. If that start throws, waveHandler publishes a
 * random simulated waveform instead of real amplitudes. stopRecording clears both handlers and
 * releases the recorder, and it runs on a restart and on destroy.
 */
package com.android.soulsense.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.android.soulsense.modle.VoiceInfo;
import com.android.soulsense.net.RxBus;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class SoundWaveService extends Service {

    private String fileName = null;
    private String filePath = null;
    private MediaRecorder recorder = null;
    private long startTime = 0;
    private long duration = 0;
    private int status = 0;
    private SoundWaveListener listener = null;
    private Timer timer = null;
    private TimerTask timerTask = null;
    private int waveLevel;

    private boolean descending;
    private Random random;
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss", Locale.getDefault());
    private VoiceInfo voiceInfo;
    private int sourceType;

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

        // With a null intent, sourceType keeps its previous value, which starts at 0.
        if (intent != null) {
            sourceType = intent.getIntExtra("from", 0);
        }

        // This order is required because startRecording hands filePath to setOutputFile. Every
        // start writes to the same file.
        prepareOutputFile();
        startRecording();
        return START_STICKY;
    }


    @Override
    public void onDestroy() {

        if (recorder != null) {
            stopRecording();
        }
        super.onDestroy();
    }

    public void startRecording() {
        // A start while recording ends the running recording first, so its recorder is released.
        if (recorder != null) {
            stopRecording();
        }
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
        recorder.setOutputFile(filePath);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        //录制音频质量，设定声道，采样率，编码比特率
        recorder.setAudioChannels(1);
        recorder.setAudioSamplingRate(44100);
        recorder.setAudioEncodingBitRate(192000);
        try {
            recorder.prepare();
            if (sourceType == 1) {
                //延迟1秒开始录音，失败时改为模拟波形；停止时随 volumeHandler 一并移除
                volumeHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            recorder.start();
                            startTime = System.currentTimeMillis();
                            volumeHandler.sendEmptyMessage(0);
                        } catch (Exception e) {
                            // random is created only on this fallback path, and waveHandler
                            // depends on it being set.
                            random = new Random();
                            waveHandler.sendEmptyMessage(0);
                        }
                    }
                }, 1000);
            } else {
                recorder.start();
                startTime = System.currentTimeMillis();
                volumeHandler.sendEmptyMessage(0);
            }
        } catch (Exception e) {
            // A failed prepare is only logged. The recorder stays set, so a later stopRecording or
            // onDestroy releases it.
            Log.e("RecordingService", "e " + e.toString());

        }
    }

    public void prepareOutputFile() {
        fileName = "temp" + ".mp4";
        filePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        filePath += "/SoundRecorder/" + fileName;

        File directory = new File(Environment.getExternalStorageDirectory() + "/SoundRecorder");
        // mkdir creates only the final SoundRecorder level under the storage root.
        if (!directory.exists()) {
            directory.mkdir();
        }
    }

    public void stopRecording() {
        // The outer catch swallows any other exception, such as the one thrown when recorder is
        // already null.
        try {
            duration = System.currentTimeMillis() - startTime;  //录制时长
            // Passing null removes every message and callback, including the pending one-second
            // start Runnable. A stop within that second therefore never starts a released
            // recorder.
            volumeHandler.removeCallbacksAndMessages(null);
            // waveHandler re-posts itself unconditionally, so this removal is the only thing that
            // ends the simulated waveform.
            waveHandler.removeMessages(0);
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // stop() throws when the recorder never started; it is released all the same.
            }
            recorder.release();
            recorder = null;

        } catch (Exception e) {

        }

    }


    public interface SoundWaveListener {

    }

    private Handler volumeHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (recorder != null) {
                double ratio = (double) recorder.getMaxAmplitude() / 100;
                double db = 0;// 分贝
                if (ratio > 1) {
                    db = 17 * Math.log10(ratio);
                }

                voiceInfo.setVolume((int) db);
                RxBus.getInstance().post(voiceInfo);

                // 16 ms gives roughly 60 level updates per second, against 100 ms in
                // RecordingService.
                volumeHandler.sendEmptyMessageDelayed(0, 16);
            }
        }
    };

    private Handler waveHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // waveLevel climbs by 0 or 1 per tick up to 31, then falls by 0 or 1 per tick.
            if (waveLevel <= 30 && !descending) {
                waveLevel += random.nextInt(2);
            } else {
                descending = true;
                waveLevel -= random.nextInt(2);
            }
            // The floor is a fresh random value from 0 down to -19 on each tick. Reaching it
            // resets the level to 0 and turns it back to climbing. This check also runs while
            // climbing, so a level of 0 can reset when the draw is 0.
            if (waveLevel <= -random.nextInt(20)) {
                descending = false;
                waveLevel = 0;
            }

            // Only positive odd levels are published, and all others send 0, so the bar flickers.
            // For example, 31 sends 31 and 30 sends 0.
            if (waveLevel > 0 && waveLevel % 2 != 0) {
                voiceInfo.setVolume(waveLevel);
            } else {
                voiceInfo.setVolume(0);
            }
            RxBus.getInstance().post(voiceInfo);
            waveHandler.sendEmptyMessageDelayed(0, 16);
        }

    };

}
