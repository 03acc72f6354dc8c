/*
 * Sets up the battle viewer: initViews binds the widgets, and initData writes into them, so it
 * needs those bindings in place first. initData reads the intent, fills in the poster, title,
 * names and avatars, starts the live player and begins a once-per-second clock. The play listener
 * maps player events to the state label. The clock task re-posts itself on the main handler until
 * onDestroy removes it and stops the player.
 */
package com.android.soulsense.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.soulsense.R;
import com.android.soulsense.base.BaseActivity;
import com.android.soulsense.modle.BattleInfo;
import com.android.soulsense.util.GlideUtils;
import com.android.soulsense.util.ListUtil;
import com.tencent.rtmp.ITXLivePlayListener;
import com.tencent.rtmp.TXLiveConstants;
import com.tencent.rtmp.TXLivePlayer;

import java.util.List;

/**
 * Watching a battle of page_type 1 (its rappers are not on the app's mic; the show comes as one
 * mixed live stream). Started by BattlePrepareActivity once the start time is near, with
 * "battle_info" and "time" (server clock minus device clock, in ms). Plays the first play_url the
 * same way the battle screens play the stream for a viewer, shows both rappers and the time since
 * the start by the server's clock.
 */
public class BattlePlayActivity extends BaseActivity implements View.OnClickListener {
    private ImageView backgroundView;
    private ImageView backButton;
    private TextView titleText;
    private ImageView leftHead;
    private ImageView rightHead;
    private TextView leftName;
    private TextView rightName;
    private TextView stateText;
    private TextView timeText;

    private BattleInfo battleInfo;
    /**
     * Milliseconds added to the device clock to get server time; it is 0 when the extra is absent.
     */
    private long timeOffset;
    private TXLivePlayer player;

    private final Handler handler = new Handler();
    /**
     * Updates the elapsed time and schedules itself again one second later, so it keeps ticking
     * until its callbacks are removed.
     */
    private final Runnable clockTask = new Runnable() {
        @Override
        public void run() {
            showElapsed();
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_battle_play;
    }

    @Override
    protected void initViews() {
        backgroundView = (ImageView) findViewById(R.id.iv_battle_play_bg);
        backButton = (ImageView) findViewById(R.id.iv_battle_play_back);
        titleText = (TextView) findViewById(R.id.tv_battle_play_title);
        leftHead = (ImageView) findViewById(R.id.iv_battle_play_left);
        rightHead = (ImageView) findViewById(R.id.iv_battle_play_right);
        leftName = (TextView) findViewById(R.id.tv_battle_play_left);
        rightName = (TextView) findViewById(R.id.tv_battle_play_right);
        stateText = (TextView) findViewById(R.id.tv_battle_play_state);
        timeText = (TextView) findViewById(R.id.tv_battle_play_time);
        backButton.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        battleInfo = (BattleInfo) getIntent().getSerializableExtra("battle_info");
        // Without a battle there is nothing to show, and the early return means no player is
        // created and the clock never starts.
        if (battleInfo == null) {
            finish();
            return;
        }
        timeOffset = getIntent().getLongExtra("time", 0);

        GlideUtils.loadImage(this, battleInfo.getPoster_url(), backgroundView);
        titleText.setText(battleInfo.getTitle());
        leftName.setText(battleInfo.getUser1_name());
        rightName.setText(battleInfo.getUser2_name());
        GlideUtils.loadRoundedImage(this, battleInfo.getUser1_avatar_url(), leftHead, R.mipmap.ic_default_circle_head);
        GlideUtils.loadRoundedImage(this, battleInfo.getUser2_avatar_url(), rightHead, R.mipmap.ic_default_circle_head);

        player = new TXLivePlayer(this);
        player.setPlayListener(new ITXLivePlayListener() {
            @Override
            public void onPlayEvent(int event, Bundle param) {
                // Events only change the label: a network disconnect reads the same as the end of
                // the show, and no reconnect is attempted.
                if (event == TXLiveConstants.PLAY_EVT_PLAY_BEGIN) {
                    stateText.setText(R.string.battle_play_live);
                } else if (event == TXLiveConstants.PLAY_EVT_PLAY_END
                        || event == TXLiveConstants.PLAY_ERR_NET_DISCONNECT) {
                    stateText.setText(R.string.battle_play_over);
                }
            }

            @Override
            public void onNetStatus(Bundle status) {
            }
        });
        List<String> playUrls = battleInfo.getPlay_url();
        // Only the first URL is played; with an empty or missing list the player stays idle, but
        // the clock still runs.
        if (ListUtil.isNotEmpty(playUrls)) {
            stateText.setText(R.string.battle_play_connecting);
            player.startPlay(playUrls.get(0), 0);
        } else {
            stateText.setText(R.string.battle_play_no_stream);
        }
        // post rather than postDelayed, so the first tick shows the time at once.
        handler.post(clockTask);
    }

    /**
     * Time since start_time (seconds) by the server's clock; nothing before the start.
     */
    private void showElapsed() {
        // Example: a device time of 1,000,000 ms with an offset of 5,000 ms gives a server time of
        // 1005 s; with start_time 1000, elapsed is 5 s. Integer division drops the part below a
        // second.
        long elapsed = (System.currentTimeMillis() + timeOffset) / 1000 - battleInfo.getStart_time();
        // Before the start the field is left blank rather than showing a negative count.
        if (elapsed < 0) {
            timeText.setText("");
        } else {
            timeText.setText(getString(R.string.battle_play_elapsed, ListUtil.formatSeconds((int) elapsed)));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_battle_play_back:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the callback ends the self-rescheduling loop, which would otherwise keep
        // touching this screen's views.
        handler.removeCallbacks(clockTask);
        // player is still null when initData returned early because there was no battle.
        if (player != null) {
            player.stopPlay(true);
            player.setPlayListener(null);
        }
    }
}
