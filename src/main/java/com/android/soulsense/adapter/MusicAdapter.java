/*
 * Shows a numbered list of tracks and streams a tapped track's URL through one MediaPlayer owned
 * by the adapter. A tap stores the row in selectedPosition, asks the previous and the new row to
 * rebind, then loads and starts the new URL. Each row's play icon and highlight are drawn from the
 * item's own selected and clicked flags.
 */
package com.android.soulsense.adapter;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.soulsense.R;
import com.android.soulsense.base.BaseAdapter;
import com.android.soulsense.base.BaseViewHolder;
import com.android.soulsense.modle.MusicInfo;

import java.io.IOException;
import java.util.List;

/**
 * 音乐列表
 */
public class MusicAdapter extends BaseAdapter<MusicInfo> {
    /**
     * Single player shared by every row; startPlayback resets it before each new track.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * -1 means no row has been tapped yet, so there is no previous row to refresh.
     */
    private int selectedPosition = -1;
    private Context context;

    public MusicAdapter(Context context, List<MusicInfo> list) {
        super(context, list);
        this.context = context;
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_music;
    }

    @Override
    public void bindItem(BaseViewHolder holder, int position, MusicInfo musicInfo) {
        TextView tv_num = (TextView) holder.getView(R.id.tv_num);//序号
        TextView tv_title = (TextView) holder.getView(R.id.tv_title);//歌曲名
        TextView tv_author = (TextView) holder.getView(R.id.tv_artist);//歌手
        TextView tv_album = (TextView) holder.getView(R.id.tv_album);//专辑
        ImageView iv_play = (ImageView) holder.getView(R.id.iv_play);//播放
        //标记
        ImageView iv_tag_bar = (ImageView) holder.getView(R.id.iv_tag);
        //行容器
        View rl_root = holder.getView(R.id.rl_root);
        // The listener is set again on every bind, so it acts on the position from this row's
        // latest bind.
        holder.getView(R.id.rl_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap on the selected row only pauses; a further tap still finds
                // selectedPosition equal and returns again, so playback is not resumed here.
                if (selectedPosition == position) { // 再次点击当前项则暂停
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();//暂停
                    }
                    return;
                }
                int lastPosition = selectedPosition; // 获取之前选中的项的位置
                selectedPosition = position; // 更新选中的项的位置
                if (lastPosition != -1) {
                    notifyItemChanged(lastPosition); // 更新之前选中的项
                }
                notifyItemChanged(position); // 更新当前选中的项
                //播放音乐
                startPlayback(musicInfo.getPlay_url());
            }
        });
        tv_title.setText(musicInfo.getTitle());
        tv_author.setText(musicInfo.getArtist());
        tv_num.setText((position + 1) + "");
        tv_album.setText("-" + musicInfo.getAlbum());
        if (musicInfo.isSelected()) {
            iv_tag_bar.setVisibility(View.VISIBLE);
            iv_play.setImageResource(R.mipmap.ic_stop_bar);
        } else {
            iv_tag_bar.setVisibility(View.INVISIBLE);
            iv_play.setImageResource(R.mipmap.ic_play_bar);
        }
        // This block runs after the one above and sets the tag bar again, so its final visibility
        // follows isClicked, while isSelected only decides the play icon.
        if (musicInfo.isClicked()) {
            iv_tag_bar.setVisibility(View.VISIBLE);
            tv_num.setTextColor(context.getResources().getColor(R.color.color_ffffff));
            rl_root.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.draw_323232));
        } else {
            iv_tag_bar.setVisibility(View.INVISIBLE);
            tv_num.setTextColor(context.getResources().getColor(R.color.color_777777));
            rl_root.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.draw_282828));
        }
    }

    /**
     * Releases the shared player; the list's fragment calls it when its view goes.
     */
    public void release() {
        mediaPlayer.release();
    }

    private void startPlayback(String mp3Url) {
        try {
            // reset() returns the player to idle so a new data source can be set even while
            // another track plays; prepare() then loads the URL synchronously before start().
            mediaPlayer.reset();//停止播放
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(mp3Url);
                mediaPlayer.prepare();
                mediaPlayer.start();
            }
        } catch (IOException e) {
            // A failed load is only logged; selectedPosition and the refreshed rows already point
            // at the new item.
            e.printStackTrace();
        }
    }

}
