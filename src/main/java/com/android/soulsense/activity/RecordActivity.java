/*
 * Records a voice clip of up to 60 seconds as one or more AAC segments. It can play the segments
 * back, delete them, or merge them and hand the result to PostActivity. Each record tap alternates
 * between starting RecordingService on a new file and stopping it, appending that file to
 * recordFiles. The CountdownView caps the total recording time and stops recording when it runs
 * out. The play button steps through the segments in order with one MediaPlayer, advancing on each
 * completion. While recording or playing, the other buttons are greyed out through
 * setButtonEnabled, whose flag means disabled.
 */
package com.android.soulsense.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.soulsense.R;
import com.android.soulsense.base.BaseAnalyActivity;
import com.android.soulsense.custom.DeleteDialog;
import com.android.soulsense.custom.countdown.CountdownView;
import com.android.soulsense.service.RecordingService;
import com.android.soulsense.util.ActivityLauncher;
import com.android.soulsense.util.AudioMerger;
import com.android.soulsense.util.FileUtils2;
import com.android.soulsense.util.GlideUtils;
import com.android.soulsense.util.ListUtil;
import com.android.soulsense.util.StoragePaths;
import com.android.soulsense.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;

//录音
public class RecordActivity extends BaseAnalyActivity implements View.OnClickListener{
    private CountdownView countdownView;
    private ImageView waveIV, recordIV, startIV, finishIV,closeIV;
    private TextView deleteTV;
    /**
     * Paths of finished segments in recording order; playback, merging and deletion all read from
     * this list.
     */
    private ArrayList<String> recordFiles;
    //是否已开始试听
    private boolean recordStarted;
    //未开始录音，倒计时未开始，点击后开始倒计时
    private boolean countdownStarted;
    /**
     * True when the next record tap starts a segment. Each tap flips it, and the countdown end
     * listener sets it back to true.
     */
    private boolean isReady2Record = true;
    /**
     * Position in recordFiles of the segment the player is on; it is kept across onStop.
     */
    private int playIndex;
    private boolean isPaused = true;
    /**
     * Created lazily by initPlayer and released and set to null in onStop.
     */
    private MediaPlayer player = null;
    /**
     * Path of the segment being recorded; it is added to recordFiles when recording stops.
     */
    private String currentFilePath;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_record;
    }

    @Override
    protected void initViews() {
        countdownView = (CountdownView) findViewById(R.id.chronometer);
        waveIV = (ImageView) findViewById(R.id.iv_wave);
        recordIV = (ImageView) findViewById(R.id.iv_record);
        startIV = (ImageView) findViewById(R.id.iv_start);
        deleteTV = (TextView) findViewById(R.id.tv_delete);
        closeIV = (ImageView)findViewById(R.id.iv_close);
        finishIV = (ImageView) findViewById(R.id.iv_finish);
        recordIV.setOnClickListener(this);
        startIV.setOnClickListener(this);
        deleteTV.setOnClickListener(this);
        finishIV.setOnClickListener(this);
        closeIV.setOnClickListener(this);
    }
    @Override
    protected void initData() {
        recordFiles = new ArrayList<>();
        //录音最长60秒
        countdownView.updateTime(60 * 1000);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                // With segments present, closing needs confirmation in DeleteDialog; with none it
                // closes at once.
                if (ListUtil.isNotEmpty(recordFiles)) {
                    DeleteDialog dialog = new DeleteDialog(this, new DeleteDialog.DeleteListener() {
                        @Override
                        public void onDelete() {
                            finish();
                        }
                    });
                    dialog.setTitle(R.string.give_up_voice);
                    dialog.setDeleteText(R.string.give_up);
                } else {
                    finish();
                }
                break;
            case R.id.iv_finish:
                if (!ListUtil.isNotEmpty(recordFiles)) {
                    ToastUtils.showToast(this, "请先录音");
                    break;
                }
                AudioMerger.mergeAudio(recordFiles, new AudioMerger.MergeCallback() {
                    @Override
                    public void onMerged() {
                        // getSecond gives the seconds left on the countdown, so the clip length is
                        // 59 minus that. For example, 45 s left passes 14 as audio_duration.
                        int duration = countdownView.getSecond();
                        Bundle bundle = new Bundle();
                        bundle.putString("audio_path", StoragePaths.mergeAacPath);
                        bundle.putInt("audio_duration", 59 - duration);//这里进行前端的录制最大限制上线是60s
                        ActivityLauncher.startActivityWithBundle(RecordActivity.this, PostActivity.class, "audio_bundle", bundle);
                        finish();
                    }
                });
                break;
            case R.id.tv_delete:
                // Confirming deletion discards every segment through resetRecording.
                new DeleteDialog(RecordActivity.this, new DeleteDialog.DeleteListener() {
                    @Override
                    public void onDelete() {
                        resetRecording();
                    }
                }).setTitle(R.string.delete_voice);
                break;
            case R.id.iv_record:
                // Alternates start and stop on each tap, using the flag before it is flipped.
                setRecording(isReady2Record);
                isReady2Record = !isReady2Record;
                break;
            case R.id.iv_start:
                //正在播放或者录音完成试听
                if (!recordStarted) {
                    // The first tap loads the segment at playIndex into a fresh player and starts
                    // it.
                    recordStarted = !recordStarted;
                    initPlayer();
                    playCurrent();
                    startIV.setBackgroundResource(R.mipmap.ic_pause);
                    // isPaused is still true here, so record and delete are greyed out while the
                    // first playback runs.
                    setButtonEnabled(recordIV, isPaused);
                    setButtonEnabled(deleteTV, isPaused);
                    isPaused = false;
                } else {
                    // Later taps toggle pause. The buttons are greyed on resume and re-enabled on
                    // pause, because isPaused holds the state before this tap.
                    if (isPaused) {
                        player.start();
                        startIV.setBackgroundResource(R.mipmap.ic_pause);
                        setButtonEnabled(recordIV, isPaused);
                        setButtonEnabled(deleteTV, isPaused);
                    } else {
                        player.pause();
                        startIV.setBackgroundResource(R.mipmap.ic_start);
                        setButtonEnabled(recordIV, isPaused);
                        setButtonEnabled(deleteTV, isPaused);
                    }
                    isPaused = !isPaused;
                }
                break;
        }

    }
    //重置录音
    private void resetRecording() {
        // Delete is only clickable while not recording, so isReady2Record is already true and is
        // left alone.
        isPaused = true;
        playIndex = 0;
        // Passing false makes record fully visible and clickable, while play and delete are hidden
        // until the next segment.
        setButtonEnabled(recordIV, false);
        deleteTV.setVisibility(View.INVISIBLE);
        startIV.setVisibility(View.INVISIBLE);
        countdownView.updateTime(60 * 1000);
        if (ListUtil.isNotEmpty(recordFiles)) {
            for (int i = 0; i < recordFiles.size(); i++) {
                FileUtils2.deleteFile(recordFiles.get(i));
            }
        }
        recordFiles.clear();
        recordStarted = false;
        countdownStarted = false;
    }

    private void setRecording(boolean startRecording) {
        Intent intent = new Intent(RecordActivity.this, RecordingService.class);
        if (startRecording) {
            //开始录音
            currentFilePath = Environment.getExternalStorageDirectory() + "/SoundRecorder/" + System.currentTimeMillis() + ".aac";
            Log.e("recordac", "filePath " + currentFilePath);
            intent.putExtra("audio_path", currentFilePath);
            recordIV.setBackgroundResource(R.mipmap.ic_record_pause);
            // Only the single SoundRecorder folder is created, before startService receives a path
            // inside it.
            File f = new File(Environment.getExternalStorageDirectory() + "/SoundRecorder");
            if (!f.exists()) {
                f.mkdir();
            }
            // The first segment starts the 60 s countdown and later segments resume it, so the
            // limit covers all segments together.
            if (countdownStarted) {
                countdownView.resume();
            } else {
                //录音开始，启动倒计时
                countdownView.start(60 * 1000);
                //倒计时，倒计时结束停止录音
                countdownView.setOnCountdownEndListener(new CountdownView.CountdownEndListener() {
                    @Override
                    public void onCountdownEnd(CountdownView cv) {
                        // The tap handler is bypassed here, so isReady2Record is reset directly to
                        // let the next tap start a new segment.
                        setRecording(false);
                        isReady2Record = true;
                    }
                });
                countdownStarted = !countdownStarted;
            }
            startService(intent);
            // The screen is kept on while recording and the flag is cleared when recording stops.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            GlideUtils.loadResourceImageWithPlaceholder(this, R.mipmap.ic_wave_move, waveIV, R.mipmap.ic_wave);
        } else {
            //停止录音
            recordIV.setBackgroundResource(R.mipmap.ic_record);
            countdownView.pause();
            GlideUtils.loadResourceImageWithPlaceholder(this, R.mipmap.ic_wave, waveIV, R.mipmap.ic_wave);
            stopService(intent);
            recordFiles.add(currentFilePath);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // While recording, play and delete are greyed out; once stopped they become clickable.
        setButtonEnabled(startIV, startRecording);
        setButtonEnabled(deleteTV, startRecording);
    }

    //参数为true时按钮置灰且不可点击
    private void setButtonEnabled(View view, boolean enabled) {
        view.setVisibility(View.VISIBLE);
        if (enabled) {
            view.setAlpha(0.2f);
            view.setClickable(false);
        } else {
            view.setAlpha(1);
            view.setClickable(true);
        }
    }

    /**
     * Called on each completion. For example, with three segments, index 0 goes to 1 and then to
     * 2. After segment 2 ends, the index returns to 0 and the paused state is restored.
     */
    private void playNext() {
        if (playIndex < recordFiles.size() - 1) {
            playIndex++;
            playCurrent();
        } else {
            playIndex = 0;
            player.stop();
            startIV.setBackgroundResource(R.mipmap.ic_start);
            setButtonEnabled(recordIV, false);
            setButtonEnabled(deleteTV, false);
            isPaused = true;
            // Re-preparing the first segment lets the next play tap, which takes the isPaused
            // branch and only calls start, replay from the beginning.
            try {
                player.reset();
                player.setDataSource(recordFiles.get(playIndex));
                player.prepare();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Preparation is synchronous. On any exception the trace is printed and that segment does not
     * play.
     */
    private void playCurrent() {
        try {
            player.reset();
            //设置要播放的文件
            player.setDataSource(recordFiles.get(playIndex));
            player.prepare();
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the completion listener once, when the player is created, so segments chain
     * through playNext.
     */
    private void initPlayer() {
        if (player == null) {
            player = new MediaPlayer();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    playNext();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onStop released the player, so a new one is created here.
        initPlayer();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (player != null){
            player.stop();
            player.release();
            player = null;
        }
        // If playback was running, the UI is put back to its paused state to match the released
        // player.
        if (recordStarted && !isPaused) {
            startIV.setBackgroundResource(R.mipmap.ic_start);
            setButtonEnabled(recordIV, false);
            setButtonEnabled(deleteTV, false);
            isPaused = true;
        }
        // Resetting this sends the next play tap through the first-tap branch, which rebuilds
        // playback from playIndex.
        recordStarted = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        countdownView.stop();
        // isReady2Record false means a segment is still being recorded, so the service is stopped.
        if (!isReady2Record) {
            stopService(new Intent(this, RecordingService.class));
        }
    }
}
