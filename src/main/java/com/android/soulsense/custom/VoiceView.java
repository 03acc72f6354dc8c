/*
 * Voice message bubble: a tap toggles playback of the audio at url, switches the start and wave
 * icons between a playing and an idle look, and tells an optional VoiceActionListener. initPlayer
 * builds the MediaPlayer from setUrl or on attach, and detaching releases it, so each attach cycle
 * gets a fresh player. The duration in whole seconds comes from setDuration or the prepared
 * player, and sets the label and, through updateWidth, the bubble width.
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
import com.android.soulsense.util.GlideUtils;
import com.android.soulsense.util.ViewUtils;

public class VoiceView extends LinearLayout implements View.OnClickListener {
    private Context context;
    private ImageView startIcon;
    private ImageView waveIcon;
    private TextView durationText;
    private LinearLayout contentLayout;
    private MediaPlayer mediaPlayer;
    /**
     * Whole seconds, starting at 0, which leaves the bubble width as laid out.
     */
    private int duration;
    private String url;
    /**
     * Flipped on every tap and cleared by completion or detach; it tracks taps rather than asking
     * the player.
     */
    private boolean isPlaying;
    private VoiceActionListener listener;

    public VoiceView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public VoiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public VoiceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    private void init() {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_voice_view, this);
        contentLayout = view.findViewById(R.id.ll_contant);
        startIcon = view.findViewById(R.id.iv_start);
        waveIcon = view.findViewById(R.id.iv_wave);
        durationText = view.findViewById(R.id.tv_duration);

        contentLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The listener hears every tap first, before the play or pause branch runs.
            case R.id.ll_contant:
                if (listener != null)
                    listener.onClick();

                // The icon changes sit in both the player branch and the listener branch, so
                // either one alone switches the look; with neither present, only isPlaying flips.
                if (isPlaying) {
                    if (mediaPlayer != null) {
                        GlideUtils.loadImageById(context, R.mipmap.ic_wave_repeat, waveIcon);
                        startIcon.setImageResource(R.mipmap.ic_voice_start);
                        mediaPlayer.pause();
                    }
                    if (listener != null) {
                        GlideUtils.loadImageById(context, R.mipmap.ic_wave_repeat, waveIcon);
                        startIcon.setImageResource(R.mipmap.ic_voice_start);
                        listener.onPause();
                    }
                } else {
                    if (mediaPlayer != null) {
                        GlideUtils.loadImageById(context, R.mipmap.ic_wave_repeat_move, waveIcon);
                        startIcon.setImageResource(R.mipmap.ic_voice_pause);
                        mediaPlayer.start();
                    }
                    if (listener != null) {
                        GlideUtils.loadImageById(context, R.mipmap.ic_wave_repeat_move, waveIcon);
                        startIcon.setImageResource(R.mipmap.ic_voice_pause);
                        listener.onPlay();
                    }
                }
                isPlaying = !isPlaying;
                break;
        }
    }

    /**
     * This changes icons only and leaves isPlaying and the player as they are. true shows the
     * moving wave with the pause icon, and false shows the still wave with the start icon.
     */
    public void setCompletion(boolean isAuto) {
        if (isAuto) {
            GlideUtils.loadImageById(context, R.mipmap.ic_wave_repeat_move, waveIcon);
            startIcon.setImageResource(R.mipmap.ic_voice_pause);
        } else {
            startIcon.setImageResource(R.mipmap.ic_voice_start);
            GlideUtils.loadImageById(context, R.mipmap.ic_wave_repeat, waveIcon);
        }
    }

    public void setOnActionListener(VoiceActionListener listener) {
        this.listener = listener;
    }

    /**
     * For example, 25 sets the bubble to 135dp and the label to 25 followed by the quotes string.
     */
    public void setDuration(int duration) {
        this.duration = duration;
        updateWidth();
        durationText.setText(duration + context.getResources().getString(R.string.quotes));
    }

    /**
     * The player is created and prepared only once, so later setUrl calls keep the first source.
     * It is prepared in the background, and duration takes the player's once it is ready. A
     * failure to set the source is logged and the player is dropped so a later setUrl tries again,
     * and duration keeps its previous value.
     */
    private void initPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Completion restores the idle look, so the next tap calls start again, which
                    // replays from the beginning.
                    isPlaying = false;
                    startIcon.setImageResource(R.mipmap.ic_voice_start);
                    GlideUtils.loadImageById(context, R.mipmap.ic_wave_repeat, waveIcon);
                }
            });
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Integer division truncates, so 25900 ms gives 25. The width and label are
                    // not redrawn here and keep the last value they were given.
                    duration = mp.getDuration() / 1000;
                }
            });
            try {
                mediaPlayer.reset();//把各项参数恢复到初始状态
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(url);
                mediaPlayer.prepareAsync();//进行缓冲
            } catch (Exception e) {
                e.printStackTrace();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    public void setUrl(String url) {
        this.url = url;
        // The width and text use the duration known so far; the player's comes once it is prepared.
        initPlayer();
        updateWidth();
        durationText.setText(duration + context.getResources().getString(R.string.quotes));
    }

    /**
     * After a detach released the player, a reattach builds a new one from the stored url; it
     * starts paused, and isPlaying is already false.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (url != null && mediaPlayer == null) {
            initPlayer();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The flag and icons are reset only when a player existed.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            isPlaying = false;
            setCompletion(false);
        }
    }

    /**
     * Durations up to 19 keep the current width. Above that the width steps every 10 seconds: 20
     * to 29 gives 135dp, 30 to 39 gives 180dp, 40 to 49 gives 225dp, and 50 and up gives 270dp.
     */
    private void updateWidth() {
        if (duration > 19) {
            // The cast needs the bubble's parent in the inflated layout to be a LinearLayout.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentLayout.getLayoutParams();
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

    /**
     * onClick comes before onPlay or onPause, and which of those two runs depends on isPlaying
     * before it flips.
     */
    public interface VoiceActionListener {
        void onPlay();

        void onPause();

        void onClick();
    }
}
