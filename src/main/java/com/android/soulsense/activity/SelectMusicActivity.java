/*
 * Lets the user pick a local song, preview it, and return the choice to the caller. initViews
 * subscribes to MusicProInfo events on RxBus, which drive the progress bar and reset the play icon
 * when a song completes. It then loads songs through MediaUtils, behind a storage-read permission
 * check on Android M and later. initData builds the list from `songs`, or shows a toast and
 * finishes when that list is null or empty. A song tap copies its path, album art, duration and
 * play state into fields that the bottom bar, the play toggle and the post button all read;
 * onDestroy unsubscribes, drops pending posts and calls the adapter's release.
 */
package com.android.soulsense.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import rx.Subscription;
import rx.functions.Action1;

import com.android.soulsense.R;
import com.android.soulsense.adapter.MusicSelectAdapter;
import com.android.soulsense.base.BaseActivity;
import com.android.soulsense.base.BaseAnalyActivity;
import com.android.soulsense.custom.recycler.NoBugLinearLayoutManager;
import com.android.soulsense.modle.MusicProInfo;
import com.android.soulsense.modle.SongInfo;
import com.android.soulsense.net.RxBus;
import com.android.soulsense.util.ActivityLauncher;
import com.android.soulsense.util.GlideUtils;
import com.android.soulsense.util.MediaUtils;
import com.android.soulsense.util.ToastUtils;

import java.util.List;

/**
 * 选择音乐页面
 */

public class SelectMusicActivity extends BaseAnalyActivity implements View.OnClickListener {

    private RecyclerView musicList;
    private ImageView cancelView;
    private RelativeLayout bottomLayout;
    private ProgressBar progressBar;  //进度条
    private TextView songNameView;
    private TextView authorView;
    private TextView durationView;
    private TextView postView; //发布
    private ImageView albumView;
    private ImageView playView;

    private List<SongInfo> songs;
    private MusicSelectAdapter musicAdapter;
    private Subscription subscription;

    /**
     * These four fields are filled from the last song tap; post refuses to continue while songPath
     * is null or duration is 0.
     */
    private String songPath;
    private String albumPath;
    private int duration;
    /**
     * Tracks the adapter's play state: overwritten on each song tap, flipped by the play button,
     * and cleared by a completion event.
     */
    private boolean playing;
    private String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Bound to the looper of the thread that creates the activity; bus callbacks post icon changes
     * through it.
     */
    private Handler handler = new Handler();
    /**
     * Time of the previous play-button tap, used for the 500 ms debounce.
     */
    private long lastClickTime;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_select_music;
    }

    @Override
    protected void initViews() {
        musicList = (RecyclerView) findViewById(R.id.rc_music);
        cancelView = (ImageView) findViewById(R.id.tv_cancle);
        bottomLayout = (RelativeLayout) findViewById(R.id.music_bottom);
        progressBar = (ProgressBar) findViewById(R.id.pb_progress);
        songNameView = (TextView) findViewById(R.id.tv_song);
        postView = (TextView) findViewById(R.id.tv_post);
        durationView = (TextView) findViewById(R.id.tv_duration);
        authorView = (TextView) findViewById(R.id.tv_author);
        albumView = (ImageView) findViewById(R.id.iv_album);
        playView = (ImageView) findViewById(R.id.iv_play);

        // Progress values from MusicProInfo are shown on a 0 to 100 scale.
        progressBar.setMax(100);

        subscription = RxBus.getInstance().observe(MusicProInfo.class).subscribe(new Action1<MusicProInfo>() {
            @Override
            public void call(MusicProInfo musicProInfo) {
                // Progress is set directly in the callback, while the icon reset on completion is
                // posted through the handler.
                progressBar.setProgress(musicProInfo.getProgress());
                if (musicProInfo.isCompletion()) {
                    playing = false;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            playView.setImageResource(R.mipmap.ic_select_play);
                        }
                    });
                }
            }
        });

        cancelView.setOnClickListener(this);
        playView.setOnClickListener(this);
        postView.setOnClickListener(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermissions(permissions, new BaseActivity.PermissionCallback() {
                @Override
                public void onGranted() {
                    // Songs are loaded only after the read-storage permission is granted.
                    songs = MediaUtils.loadSongs(SelectMusicActivity.this);
                }

                @Override
                @RequiresApi(api = Build.VERSION_CODES.M)
                public void onDenied() {
                    // The positive button opens the app's settings screen so the permission can be
                    // granted there; the negative button does nothing.
                    showPermissionDialog(getResources().getString(R.string.request_mic_permission), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ActivityLauncher.openManageApplications(SelectMusicActivity.this);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
                }
            });
        } else {
            songs = MediaUtils.loadSongs(SelectMusicActivity.this);
        }
    }

    @Override
    protected void initData() {
        // finish() does not end this method, so the adapter below is still built from the null or
        // empty list.
        if (songs == null || songs.size() == 0) {
            ToastUtils.showToast(this, "没有本地音乐");
            finish();
        }

        musicAdapter = new MusicSelectAdapter(this, songs);
        musicList.setLayoutManager(new NoBugLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        musicList.setAdapter(musicAdapter);
        musicAdapter.setSongClickListener(new MusicSelectAdapter.SongClickListener() {
            @Override
            public void onClick(int pos, String path, String albumPath, int duration, boolean playing) {
                // Copies the tapped song's details into fields so the play toggle and post button
                // can use them later.
                SelectMusicActivity.this.songPath = path;
                SelectMusicActivity.this.albumPath = albumPath;
                SelectMusicActivity.this.duration = duration;
                SelectMusicActivity.this.playing = playing;

                bottomLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                // A null album path falls back to the default image instead of loading through
                // Glide.
                if (albumPath != null) {
                    GlideUtils.loadThumbnail(SelectMusicActivity.this, albumPath, albumView);
                } else {
                    albumView.setImageResource(R.mipmap.ic_default_bg);
                }

                if (playing) {
                    playView.setImageResource(R.mipmap.ic_stop_bar);
                } else {
                    playView.setImageResource(R.mipmap.ic_select_play);
                }
                // Title, singer and duration are read from songs at the tapped position; the
                // duration is formatted by MediaUtils.
                songNameView.setText(songs.get(pos).getSong());
                authorView.setText(songs.get(pos).getSinger());
                durationView.setText(MediaUtils.formatDuration(songs.get(pos).getDuration().intValue()));
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_cancle:
                finish();
                break;
            case R.id.tv_post:
                if(songPath == null || duration == 0){
                    ToastUtils.showToast(this,"请选择一首音乐");
                    return;
                }

                // Returns the selection to the caller under the keys song_path, album_path and
                // song_duration, then closes this screen.
                ActivityLauncher.startActivityWithResult(this,
                        "song_path", songPath,
                        "album_path", albumPath,
                        "song_duration", duration
                );
                finish();
                break;
            case R.id.iv_play:
                long curClickTime = System.currentTimeMillis();
                long threshold = 500L;
                // A tap counts only if more than 500 ms have passed since the previous tap.
                // lastClickTime is updated even for ignored taps, so with taps 300 ms apart only
                // the first one toggles.
                if (curClickTime - lastClickTime > threshold) {
                    if (playing) {
                        playing = false;
                        playView.setImageResource(R.mipmap.ic_select_play);
                        musicAdapter.pause();
                    } else {
                        playing = true;
                        playView.setImageResource(R.mipmap.ic_stop_bar);
                        musicAdapter.play();
                    }
                }
                lastClickTime = curClickTime;
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribing stops bus events from reaching destroyed views.
        // removeCallbacksAndMessages(null) drops every pending icon update before the adapter is
        // released.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        handler.removeCallbacksAndMessages(null);
        musicAdapter.release();
    }
}
