/*
 * Voice bubble whose tap toggles a MediaPlayer between playing and paused and swaps the start icon
 * to match. initPlayer prepares the player synchronously from setUrl or on attach, so the duration
 * is in place before setUrl sets the bubble width and label. Detaching releases the player and
 * restores the idle icon.
 */
package com.android.soulsense.custom;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.soulsense.R;
import com.android.soulsense.util.ViewUtils;

public class VoiceView1 extends LinearLayout implements View.OnClickListener {
    private Context context;
    private ImageView startIcon;
    private TextView durationText;
    private LinearLayout contentLayout;
    private MediaPlayer mediaPlayer;
    private int duration;
    private String url;
    /**
     * Flipped on every tap and cleared by completion and detach; it follows taps, not the player.
     */
    private boolean isPlaying;

    public VoiceView1(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public VoiceView1(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    private void init() {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_voice_view, this);
        contentLayout = view.findViewById(R.id.ll_contant);
        startIcon = view.findViewById(R.id.iv_start);
        durationText = view.findViewById(R.id.tv_duration);

        contentLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_contant:
                // The icon switches even without a player, for example before setUrl or after a
                // failed prepare.
                if (isPlaying) {
                    startIcon.setImageResource(R.mipmap.ic_voice_start);
                    if (mediaPlayer != null)
                        mediaPlayer.pause();
                } else {
                    startIcon.setImageResource(R.mipmap.ic_voice_pause);
                    if (mediaPlayer != null)
                        mediaPlayer.start();
                }
                isPlaying = !isPlaying;
                break;
        }
    }

    /**
     * The player is created and prepared once, so later setUrl calls keep the first source.
     * prepare() blocks while url loads, and a failure is logged and the player is dropped.
     */
    private void initPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Completion restores the start icon, so the next tap restarts playback from
                    // the beginning.
                    isPlaying = false;
                    startIcon.setImageResource(R.mipmap.ic_voice_start);
                }
            });
            try {
                mediaPlayer.reset();//把各项参数恢复到初始状态
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(url);
                mediaPlayer.prepare();//进行缓冲
                // Milliseconds become whole seconds by truncation, so 47800 gives 47, which
                // updateWidth maps to 225dp.
                duration = mediaPlayer.getDuration() / 1000;
            } catch (Exception e) {
                e.printStackTrace();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    public void setUrl(String url) {
        this.url = url;
        initPlayer();
        // Because preparing is synchronous, the new duration is used here. If preparing failed,
        // the previous value stays; it is 0 at first, which leaves the width unchanged.
        updateWidth();
        durationText.setText(duration + context.getResources().getString(R.string.quotes));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A reattach after a detach builds and prepares a fresh player, blocking the UI thread for
        // that call.
        if (mediaPlayer == null && url != null) {
            initPlayer();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // The flag and icon are reset whether or not a player existed.
        isPlaying = false;
        startIcon.setImageResource(R.mipmap.ic_voice_start);
    }

    private void updateWidth() {
        // Nothing changes at 19 seconds or less. Above that the width steps every 10 seconds, so
        // 33 gives 180dp and 55 gives 270dp, and the cast needs a LinearLayout parent for the
        // bubble.
        if (duration > 19) {
            LayoutParams params = (LayoutParams) contentLayout.getLayoutParams();
            if (duration > 19 && duration <= 29) {
                params.width = ViewUtils.dp2px(context, 135);
            } else if (duration > 29 && duration <= 39) {
                params.width = ViewUtils.dp2px(context, 180);
            } else if (duration > 39 && duration <= 49) {
                params.width = ViewUtils.dp2px(context, 225);
            } else if (duration > 49) {
                params.width = ViewUtils.dp2px(context, 270);
            }
            contentLayout.setLayoutParams(params);
        }
    }
}
