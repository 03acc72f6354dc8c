/*
 * Lists device songs with album art, singer and duration, and plays them through one MediaPlayer
 * held by the adapter. Row taps move the checked and playing flags kept in each SongInfo, then
 * start, pause, resume or switch tracks, refresh the list and report the song to the
 * SongClickListener. While a track plays, a Timer posts its progress as a percentage through RxBus
 * each second, and completion posts a finished MusicProInfo. play() and pause() let outside
 * controls drive the same track, and release() stops the timer before freeing the player.
 */
package com.android.soulsense.adapter;

import android.content.Context;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.soulsense.R;
import com.android.soulsense.modle.MusicProInfo;
import com.android.soulsense.modle.SongInfo;
import com.android.soulsense.net.RxBus;
import com.android.soulsense.util.GlideUtils;
import com.android.soulsense.util.MediaUtils;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 音乐选择列表
 */
public class MusicSelectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private LayoutInflater inflater;
    private List<SongInfo> songs;
    /**
     * Set true on the first tap and never cleared; from then on getItemCount adds one extra row
     * that is bound invisible.
     */
    private boolean hasMore;
    private SongClickListener songClickListener;
    private MediaPlayer mediaPlayer;//音频播放
    /**
     * Index into songs of the track loaded in the player; stays 0 until a row is tapped, and
     * play(), pause() and both player callbacks use it.
     */
    private int currentPosition;//当前索引
    private Timer progressTimer;//计时
    private TimerTask progressTask;//任务
    /**
     * Set by the completion callback; tells the next tap or play() to load the track again instead
     * of resuming.
     */
    private boolean isCompleted;//是否完成

    public MusicSelectAdapter(Context context, List<SongInfo> songs) {
        super();
        this.context = context;
        this.songs = songs;
        inflater = LayoutInflater.from(context);
        if (mediaPlayer == null) {//播放
            mediaPlayer = new MediaPlayer();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = inflater.inflate(R.layout.item_select_music, parent, false);
        final SongViewHolder holder = new SongViewHolder(view);
        // If no SongClickListener is set, a tap does nothing at all, not even playback.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (songClickListener != null) {
                    // This local shadows the field; the bound check below skips the extra
                    // invisible row at index songs.size().
                    int currentPosition = holder.getLayoutPosition();
                    if (currentPosition < songs.size()) {
                        //首次播放
                        if (!hasMore) {//是否播放
                            //播放的索引
                            hasMore = true;
                            MusicSelectAdapter.this.currentPosition = currentPosition;
                            //设置选中状态
                            songs.get(currentPosition).setChecked(true);
                            songs.get(currentPosition).setPlay(true);
                            //开始播放
                            playSong(songs.get(currentPosition).getPath());
                        } else {//非首次播放
                            //是否完成
                            if (isCompleted) {
                                //设置成未完成
                                isCompleted = false;
                                //上次位置设置未选中
                                songs.get(MusicSelectAdapter.this.currentPosition).setChecked(false);
                                MusicSelectAdapter.this.currentPosition = currentPosition;
                                //设置选中状态
                                songs.get(currentPosition).setChecked(true);
                                songs.get(currentPosition).setPlay(true);
                                //开始播放
                                playSong(songs.get(currentPosition).getPath());
                            } else {
                                // Same row while loaded: flip the play flag and pause or resume
                                // the player without reloading, so the playback position is kept.
                                if (currentPosition == MusicSelectAdapter.this.currentPosition) {//点击的是当前播放的位置
                                    if (songs.get(currentPosition).isPlay()) {//点击就暂停
                                        songs.get(currentPosition).setPlay(false);
                                        mediaPlayer.pause();
                                    } else {
                                        songs.get(currentPosition).setPlay(true);
                                        mediaPlayer.start();
                                    }
                                } else {
                                    //上次位置设置未选中
                                    songs.get(MusicSelectAdapter.this.currentPosition).setChecked(false);
                                    songs.get(MusicSelectAdapter.this.currentPosition).setPlay(false);
                                    //当前位置变成选中
                                    MusicSelectAdapter.this.currentPosition = currentPosition;
                                    songs.get(currentPosition).setChecked(true);
                                    songs.get(currentPosition).setPlay(true);
                                    playSong(songs.get(currentPosition).getPath());
                                }
                            }
                        }
                        notifyDataSetChanged();
                        // Duration is divided by 1000 to turn milliseconds into seconds, e.g.
                        // 215000 becomes 215. The last argument reads the field, which every
                        // branch has made equal to the tapped position, so it is the tapped song's
                        // play state after the toggle.
                        songClickListener.onClick(currentPosition, songs.get(currentPosition).getPath(), songs.get(currentPosition).getAlbum_path() == null ? null : songs.get(currentPosition).getAlbum_path(), songs.get(currentPosition).getDuration() / 1000, songs.get(MusicSelectAdapter.this.currentPosition).isPlay());
                    }
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SongViewHolder songHolder = (SongViewHolder) holder;
        if (position < songs.size()) {
            songHolder.rootLayout.setVisibility(View.VISIBLE);
            // Album art is looked up on each bind; a found path is stored back in the song so the
            // click callback can pass it on as the image URL.
            if (songs.get(position).getAlbum_id() != null) {
                String albumPic = MediaUtils.queryAlbumArt(songs.get(position).getAlbum_id(), context);
                if (albumPic != null) {
                    songs.get(position).setAlbum_path(albumPic);
                    GlideUtils.loadThumbnail(context, albumPic, songHolder.albumImage);
                } else {
                    GlideUtils.loadResourceImage(context, R.mipmap.ic_album_none, songHolder.albumImage);
                }
            } else {
                GlideUtils.loadResourceImage(context, R.mipmap.ic_album_none, songHolder.albumImage);
            }
            // "<unknown>" is the placeholder Android's media store gives for a missing artist; it
            // is shown as 未知歌手 instead.
            if (songs.get(position).getSinger().equals("<unknown>")) {
                songHolder.authorView.setText("未知歌手");
            } else {
                songHolder.authorView.setText(songs.get(position).getSinger());
            }
            // The background marks the loaded song; the icon below shows whether it is playing.
            if (songs.get(position).isChecked()) {
                songHolder.rootLayout.setBackgroundResource(R.color.color_4c4c4c);
            } else {
                songHolder.rootLayout.setBackgroundResource(R.color.color_282828);
            }
            if (songs.get(position).isPlay()) {
                songHolder.playIcon.setImageResource(R.mipmap.ic_stop_bar);
            } else {
                songHolder.playIcon.setImageResource(R.mipmap.ic_select_play);
            }
            songHolder.durationView.setText(MediaUtils.formatDuration(songs.get(position).getDuration()));
            songHolder.songView.setText(songs.get(position).getSong());
        } else {
            songHolder.rootLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // After the first tap the count is one more than the list, giving the blank trailing row
        // bound in onBindViewHolder's else branch.
        return hasMore ? songs.size() + 1 : songs.size();
    }

    class SongViewHolder extends RecyclerView.ViewHolder {
        TextView songView;//歌名
        TextView authorView;//歌手
        TextView durationView;//时长
        ImageView albumImage;//专辑
        ImageView playIcon;//播放
        RelativeLayout rootLayout;//根结构

        public SongViewHolder(View itemView) {
            super(itemView);
            songView = (TextView) itemView.findViewById(R.id.tv_song);
            authorView = (TextView) itemView.findViewById(R.id.tv_author);
            durationView = (TextView) itemView.findViewById(R.id.tv_duration);
            albumImage = (ImageView) itemView.findViewById(R.id.iv_album);
            playIcon = (ImageView) itemView.findViewById(R.id.iv_play);
            rootLayout = (RelativeLayout) itemView.findViewById(R.id.rl_all);
        }
    }

    public void setSongClickListener(SongClickListener songClickListener) {
        this.songClickListener = songClickListener;
    }

    //点击播放
    public interface SongClickListener {
        void onClick(int position, String play_url, String img_url, int duration, boolean play);
    }

    //播放歌曲
    private void playSong(String url) {
        try {
            // The old track and its progress timer are stopped first so no earlier timer keeps
            // posting progress for another song.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();//播放停止
            }
            if (progressTimer != null) {//计时器停止
                progressTimer.cancel();
                progressTimer = null;
            }
            if (progressTask != null) {//任务停止
                progressTask.cancel();
                progressTask = null;
            }
            mediaPlayer.reset();
            mediaPlayer.setDataSource(url);
            // prepare() loads synchronously and throws IOException for an unreadable path;
            // starting is left to the prepared callback, which also clears isCompleted.
            mediaPlayer.prepare();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    MusicSelectAdapter.this.mediaPlayer.start();
                    isCompleted = false;
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            // On a load failure the current song is shown as not playing, and the method returns
            // before the completion listener and the timer are set.
            songs.get(currentPosition).setPlay(false);
            return;
        }
        //播放器完成
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // On completion the song is marked not playing, isCompleted is set, and a progress
                // of 0 with the completed flag is posted.
                mp.stop();
                songs.get(currentPosition).setPlay(false);
                isCompleted = true;
                RxBus.getInstance().post(new MusicProInfo(0, isCompleted));
                notifyDataSetChanged();
            }
        });
        //发送通知，更新进度条
        if (mediaPlayer != null) {
            progressTimer = new Timer();
            progressTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread and locks the adapter as release() does
                    // around freeing the player, so the player cannot be released and nulled
                    // between the check and the reads below.
                    synchronized (MusicSelectAdapter.this) {
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            // Percentage played, in integer arithmetic: 45000 ms into a 180000 ms
                            // song gives 45000 * 100 / 180000 = 25.
                            int mCurrentPosition = mediaPlayer.getCurrentPosition() * 100 / songs.get(currentPosition).getDuration();
                            RxBus.getInstance().post(new MusicProInfo(mCurrentPosition, isCompleted));
                        }
                    }
                }
            };
            // First tick after one second, then every second until cancelled by the next playSong
            // or by release().
            progressTimer.schedule(progressTask, 1000, 1000);
        }
    }

    //播放
    public void play() {
        // A finished track is loaded again from the start; otherwise the paused player resumes
        // where it stopped.
        if (isCompleted) {
            songs.get(currentPosition).setPlay(true);
            playSong(songs.get(currentPosition).getPath());
            notifyDataSetChanged();
        } else {
            songs.get(currentPosition).setPlay(true);
            mediaPlayer.start();
            notifyDataSetChanged();
        }
    }

    //暂停
    public void pause() {
        songs.get(currentPosition).setPlay(false);
        mediaPlayer.pause();
        notifyDataSetChanged();
    }

    //停止并释放
    public void release() {
        // The timer is cancelled before the player is freed so no further ticks are scheduled; a
        // tick already running holds the lock, so the block below waits for it.
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }
        synchronized (this) {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                // Nulling the field makes the timer task's null check skip any tick that runs
                // after this.
                mediaPlayer = null;
            }
        }
    }
}
