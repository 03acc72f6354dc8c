/*
 * Plays a list of MusicInfo songs delivered in intent extras, moving from the last song back to
 * the first, and posts a MusicPlayInfo (duration, position, index, song) on RxBus every 500 ms
 * once a song is prepared. A start intent can play or pause the current player through
 * "music_status" and can also bring a new list with a starting index, which replaces the old list
 * and starts preparing that song. When a song completes, playNext prepares the following one
 * through the same prepareAndPlay path.
 */
package com.android.soulsense.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;

import com.android.soulsense.modle.MusicInfo;
import com.android.soulsense.modle.MusicPlayInfo;
import com.android.soulsense.net.RxBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MediaPlayerService extends Service {

    /**
     * Index into musicList of the song being played; playNext advances it.
     */
    private int currentIndex;
    private MediaPlayer mediaPlayer;
    private int musicListSize;
    private List<MusicInfo> musicList;
    private MusicInfo currentMusic;
    private Handler progressHandler;
    private int initialPosition;


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();

            // Set once for the player's whole life, so every song that finishes leads into
            // playNext.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    playNext();
                }
            });

        }

        // The no-argument Handler binds to the looper of the thread running onCreate. Message 1
        // reposts itself every 500 ms, from the first onPrepared until onDestroy removes it.
        progressHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1:
                        // The catch lets the loop keep rescheduling even when a player call throws
                        // in the current player state.
                        try {
                            MusicPlayInfo info = new MusicPlayInfo();
                            info.setDuration(mediaPlayer.getDuration());
                            info.setItemPosition(currentIndex);
                            info.setProgress(mediaPlayer.getCurrentPosition());
                            info.setMusicInfo(currentMusic);
                            RxBus.getInstance().post(info);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        progressHandler.sendEmptyMessageDelayed(1, 500);
                        break;
                }
            }
        };

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent == null) {
            return START_STICKY;
        }
        // The status is applied first; a list carried in the same intent is loaded afterwards and
        // starts its own song.
        String status = intent.getStringExtra("music_status");
        if ("play".equals(status)) {
            if (mediaPlayer != null)
                mediaPlayer.start();
            if (currentMusic != null)
                currentMusic.setSelected(true);
        } else if ("pause".equals(status)) {
            if (mediaPlayer != null)
                mediaPlayer.pause();
            if (currentMusic != null)
                currentMusic.setSelected(false);
        }

        // A missing or zero size leaves the current list and song untouched.
        musicListSize = intent.getIntExtra("music_list_size", 0);
        if (musicListSize > 0) {
            // The songs are read from a parcelled copy of the extras, as a device hands them over:
            // the service's songs are its own objects, apart from the list's rows.
            Parcel parcel = Parcel.obtain();
            parcel.writeBundle(intent.getExtras());
            parcel.setDataPosition(0);
            // The class loader lets the bundle resolve MusicInfo when it unparcels the items.
            Bundle extras = parcel.readBundle(MusicInfo.class.getClassLoader());
            parcel.recycle();
            musicList = new ArrayList<>();
            for (int i = 0; i < musicListSize; i++) {
                // Items are keyed by index; e.g. a size of 3 reads music_list_item0,
                // music_list_item1 and music_list_item2.
                musicList.add((MusicInfo) extras.getSerializable("music_list_item" + i));
            }
            // The start index defaults to 0 and must be below the list size, or get throws.
            initialPosition = intent.getIntExtra("music_list_size_position", 0);
            currentIndex = initialPosition;
            prepareAndPlay(musicList.get(initialPosition));
        }
        return START_STICKY;
    }

    private void prepareAndPlay(MusicInfo info) {
        try {
            currentMusic = info;
            if (currentMusic != null) {
                currentMusic.setSelected(true);
                currentMusic.setClicked(true);
            }

            // Any playing player is reset here, so the check below always passes: the player is
            // reset to idle before every new data source is set.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.reset();
            }
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.reset();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(info.getPlay_url());
                // prepareAsync returns at once; the prepared callback comes later through the
                // looper of the thread that created the player, after the listeners below are set.
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {

                        if (progressHandler != null) {
                            progressHandler.sendEmptyMessage(1);
                        }

                        mediaPlayer.start();

                    }

                });

                // Returning true marks the error as handled, so the completion listener, and with
                // it playNext, is not called after an error.
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                        return true;
                    }
                });
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps around: with 3 songs, index 2 goes to 0; any other index moves up by one.
     */
    private void playNext() {
        if (currentIndex < musicList.size() - 1) {
            currentIndex++;
        } else {
            currentIndex = 0;
        }
        prepareAndPlay(musicList.get(currentIndex));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressHandler != null) {
            // Removes the pending message 1, which ends the 500 ms reporting loop.
            progressHandler.removeCallbacksAndMessages(null);
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

    }
}
