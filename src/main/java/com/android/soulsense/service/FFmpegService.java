/*
 * Runs one ffmpeg command for each start request through FFmpegUtils on an IO thread, and reports
 * progress by global "ffmpeg_progress" broadcasts with a long "pro" extra. The command comes from
 * a MultiComposeInfo extra if one is present; otherwise it is built from the input path, output
 * path and crf extras. Log lines are parsed into a progress time, and success sends 10000.
 * Destroying the service ends the whole app process.
 */
package com.android.soulsense.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import rx.functions.Action0;
import rx.Observable;
import rx.schedulers.Schedulers;

import com.android.soulsense.modle.MultiComposeInfo;
import com.yyl.ffmpeg.FFmpegCallBack;
import com.yyl.ffmpeg.FFmpegUtils;

public class FFmpegService extends Service {

    private String command;
    private FFmpegUtils ffmpegUtils;
    private MultiComposeInfo composeInfo;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // ffmpegUtils is set only when both checks pass; otherwise it stays null and each start
        // request returns early inside the IO task.
        if (FFmpegUtils.hasCompatibleCPU(this) && FFmpegUtils.isSport()) {
            ffmpegUtils = FFmpegUtils.getInstance();
            ffmpegUtils.isShowLogcat(true);
            ffmpegUtils.setDebugMode(false);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String inputPath = intent.getStringExtra("inputPath");
            String outPath = intent.getStringExtra("outputPath");
            // Without the extra, crf is 26; e.g. inputPath /a.mp4 and outputPath /b.mp4 give
            // "ffmpeg -i /a.mp4 -crf 26 -vcodec libx264  -r 30 -preset ultrafast /b.mp4".
            int speed = intent.getIntExtra("crf", 26);
            composeInfo = (MultiComposeInfo) intent.getSerializableExtra("multicomposeinfo");
            if (composeInfo == null) {
                command = "ffmpeg -i " + inputPath + " -crf " + speed + " -vcodec libx264  -r 30 -preset ultrafast "
                        + outPath;
            } else {
                command = composeInfo.getComposeCmd();

                Log.e("FFmpegService", "mCmd " + command);
            }

            // The final local keeps this request's command for the callbacks, even if a later
            // start overwrites the field.
            final String cmd = command;
            // Observable.empty() completes at once, and observeOn moves that completion, and so
            // the execffmpeg call, onto an IO thread.
            Observable.empty().observeOn(Schedulers.io()).doOnCompleted(new Action0() {
                @Override
                public void call() {
                    // One intent is reused for every broadcast of this command; its "pro" extra is
                    // overwritten each time.
                    final Intent proIntent = new Intent("ffmpeg_progress");
                    if (ffmpegUtils == null) {
                        return;
                    }
                    ffmpegUtils.execffmpeg(cmd, new FFmpegCallBack() {

                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onCallBackLog(String log) {
                            Log.i("FFmpegService", "log " + log);
                            long pro = 0;
                            try {
                                // A line that cannot be parsed leaves pro at 0, and nothing is
                                // sent for it.
                                pro = FFmpegUtils.getProgressTime(log);
                            } catch (Exception e) {

                            }
                            // A position of exactly 10000 ms is not sent: that value is the
                            // end-of-compose signal, sent from onSuccess.
                            if (pro > 0 && pro != 10000) {
                                proIntent.putExtra("pro", pro);
                                sendBroadcast(proIntent);
                            }
                        }

                        @Override
                        public void onCallBackPrint(String msg) {
                            Log.i("FFmpegService", "msg " + msg);
                        }

                        @Override
                        public void onProgress(int log, int pro) {
                            Log.e("FFmpegService", "onProgress ");
                        }

                        @Override
                        public void onSuccess() {
                            Log.e("FFmpegService", "onSuccess ");
                            // Sent as a long so receivers read it with the same type as the values
                            // from onCallBackLog.
                            proIntent.putExtra("pro", 10000L);
                            sendBroadcast(proIntent);

                        }

                        @Override
                        public void onFailure(int result) {
                            Log.i("FFmpegService", "onFailure   result=" + result);
                        }
                    });
                }
            }).subscribe();


        }
        // START_STICKY lets the system restart the service with a null intent, which the check
        // above skips.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("FFmpegService", "onDestroy ");
        // System.exit(0) ends the whole process, so every other component running in it stops too.
        System.exit(0);
    }
}
