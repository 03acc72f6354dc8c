/*
 * Records mono microphone audio at 44100 Hz and hands it to an MP3 encoding thread that writes to
 * the given file, while posting volume levels through RxBus. start configures AudioRecord and the
 * encoder in prepare, then runs a reader thread that loops while the volatile recording flag is
 * set. On each pass it passes the buffer it read to the encoder and to updateVolume. stop clears
 * the flag and releases the recorder, and both stop and the reader thread send the encoder a stop
 * message. Calling start while already recording does nothing.
 */
package com.android.soulsense.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;

import com.android.soulsense.modle.VoiceInfo;
import com.android.soulsense.net.RxBus;
import com.czt.mp3recorder.DataEncodeThread;
import com.czt.mp3recorder.PCMFormat;
import com.czt.mp3recorder.util.LameUtil;

import java.io.File;
import java.io.IOException;

/**
 * 录音工具类，录制音频以MP3格式保存到指定文件
 */

public class VoiceRecorder {

    private static final PCMFormat ENCODING_FORMAT = PCMFormat.PCM_16BIT;

    private AudioRecord audioRecord = null; //Android手机录音机
    private DataEncodeThread mp3Encoder; //mp3帮助编码的类
    private short[] audioBuffer; //存储录音数据的缓冲区

    /**
     * Declared volatile so that the reader thread sees the false written by stop without locking.
     */
    private volatile boolean recording = false; //判断是在录音

    private int bufferSize;//缓冲区大小
    /**
     * The last root-mean-square amplitude computed by updateVolume, in raw sample units.
     */
    private int volume;//记录某一时间段的平均音量大小

    private File outputFile; //录音输出文件
    /**
     * One VoiceInfo object is reused for every volume post.
     */
    private VoiceInfo voiceInfo;

    public VoiceRecorder(File ouputFile)
    {
        this.outputFile = ouputFile;
        this.voiceInfo = new VoiceInfo();
    }

    /**
     * 开始录音
     */
    public void start() throws IOException {
        if(!recording) {
            // Set before prepare so that a second start during setup is ignored, and reset to
            // false if setup fails.
            recording = true;

            /*
             * 配置录音机及获取缓冲区大小
             */
            try {
                prepare();
                audioRecord.startRecording();
            } catch (Exception e) {
                // Failures in prepare or startRecording release what was built and are rethrown.
                recording = false;
                if (audioRecord != null) {
                    audioRecord.release();
                    audioRecord = null;
                }
                if (mp3Encoder != null) {
                    mp3Encoder.sendStopMessage();
                    mp3Encoder = null;
                }
                throw new IOException(e);
            }

            /*
             * 开始录音的线程
             */
            new Thread() {
                @Override
                public void run() {
                    try {
                        //设置线程为音频优先级
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                        while (recording) {
                            // read returns how many shorts it filled; zero or negative results are
                            // skipped, so only real audio reaches the encoder.
                            int read = audioRecord.read(audioBuffer, 0, bufferSize);
                            if (read > 0) {
                                mp3Encoder.addTask(audioBuffer, read);
                                updateVolume(audioBuffer, read);
                            }
                        }

                        // Reached once stop clears the flag; it is skipped if stop has already
                        // released and nulled audioRecord, and any exception here is swallowed.
                        if (audioRecord != null) {
                            audioRecord.stop();
                            audioRecord.release();
                            audioRecord = null;
                        }
                    }catch (Exception e){

                    }
                    // Runs even after an exception in the loop, so the encoder is always told to
                    // finish.
                    if (mp3Encoder != null) {
                        mp3Encoder.sendStopMessage();
                    }

                }

                /*
                 * 更新某次录音的大致平均音量值
                 */
                private void updateVolume(short[] buffer, int size) {
                    double amplitude = 0;
                    for (int index = 0; index < size; index++) {
                        // The sum of squared samples, divided by size and square-rooted, gives the
                        // RMS; for example, samples 300 and -400 give sqrt((90000+160000)/2) ≈
                        // 353.
                        amplitude += (buffer[index] * buffer[index]);
                    }

                    if (size > 0) {
                        volume = (int) (Math.sqrt(amplitude / size));
                        // Scales the RMS into a small display level with integer division: an RMS
                        // of 2300 gives 34, and 1000 gives 14.
                        int v = (int) (volume * 34 / 2300);
                        // 发送消息实时更新录音界面的音量，experimental value
                        voiceInfo.setVolume(v);
                        RxBus.getInstance().post(voiceInfo);
                    }

                }
            }.start();
        }
    }

    /**
     * 停止录音
     */
    public void stop() {
        // Clearing the flag ends the reader loop after its current read returns.
        recording = false;
        try {
            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
            }
        } catch (Exception e) {

        }
        if (mp3Encoder != null) {
            mp3Encoder.sendStopMessage();
        }
    }

    /**
     * 录音机配置
     */
    private void prepare() throws IOException {
        //注意一下两个函数的参数不要写混，不然会得到一个0或负数的结果
        bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, ENCODING_FORMAT.getAudioFormat());
        int bytesPerFrame = ENCODING_FORMAT.getBytesPerFrame();
        // 帧数向上取整为160的倍数
        int frameSize = bufferSize / bytesPerFrame;
        // Example, assuming 2 bytes per frame: a minimum of 3584 bytes is 1792 frames, and 1792 %
        // 160 = 32, so it becomes 1920 frames, or 3840 bytes, a whole number of the 160-frame
        // notification periods set below.
        if (frameSize % 160 != 0) {
            bufferSize = bytesPerFrame * (frameSize + (160 - frameSize % 160));
        }
        audioRecord = new AudioRecord(AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, ENCODING_FORMAT.getAudioFormat(), bufferSize);

        audioBuffer = new short[bufferSize];
        LameUtil.init(44100, 1, 44100, 128, 7);
        mp3Encoder = new DataEncodeThread(outputFile, bufferSize);
        mp3Encoder.start();
        // The encoder is registered as the position listener on its own handler, and is notified
        // every 160 recorded frames.
        audioRecord.setRecordPositionUpdateListener(mp3Encoder, mp3Encoder.getHandler());
        audioRecord.setPositionNotificationPeriod(160);
    }

}
