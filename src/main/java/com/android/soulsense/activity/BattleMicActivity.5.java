package com.android.soulsense.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.android.soulsense.R;
import com.android.soulsense.chat.message.BattleMessenger;
import com.android.soulsense.custom.RapperPopup;
import com.android.soulsense.custom.countdown.BattleCountdown;
import com.android.soulsense.util.BattleStatusUtil;
import com.tencent.rtmp.TXLivePusher;
import rx.Subscription;
import com.sina.weibo.sdk.share.WbShareCallback;

/**
 * Drives a three-round battle from one countdown. Role 1 runs the preparation and first-speaker
 * stages; role 2 runs the second-speaker and vote-start stages. Role 1 and role 2 each restart the
 * timer only in the stages they own, so on the other device the timer stops at that stage.
 */
public class BattleMicActivity extends ShareAnalyActivity implements View.OnClickListener
    , WbShareCallback {

    private static final String TAG = "BattleMicActivity";
    /**
     * Used only as an offset. "+ RESTART_COUNT_DOWN - 3" adds 2 to the remaining seconds, and the
     * thresholds 13 and 7 are written in terms of it.
     */
    private static final int RESTART_COUNT_DOWN = 5;

    private String firstPlayerName, secondPlayerName;
    private int role;

    private BattleCountdown countdown2;
    /**
     * Each is passed to countdown2.start() when its stage begins. matchDuration covers one
     * speaker's turn, countdownDuration the vote, and pauseDuration the gaps.
     */
    private int matchDuration, countdownDuration, pauseDuration;
    private float bgmVolume, micVolume;

    /**
     * 标记当前进行的阶段，用来标识是哪个时间段
     */
    private int stage;

    /**
     * 倒计时回调所处的阶段：1、3 为双方说话，2 为投票，4、5 为准备
     */
    private int phase;

    /**
     * 标识当前为第几轮
     */
    private int round;

    /**
     * Read together with countdownDone when stage 0 ends. Role 1 moves to stage 3 only if this is
     * already true.
     */
    private boolean finished;
    private boolean countdownDone;

    private RapperPopup exitGuard;
    private FrameLayout frameContainer;
    private View battleView;

    private BattleMessenger battleMessenger;
    private StringBuilder messageBuilder;

    private TXLivePusher livePusher;
    /**
     * 每轮播放的背景音乐
     */
    private String bgmRound1;
    private String bgmRound2;
    private String bgmRound3;

    private Subscription messageB;
    private Subscription statusSubscription;
    private Subscription eventSubscription;
    private int percent;
    private String battleId;
    private int defaultScore = 100;

    /**
     * 注册倒计时的每秒回调和结束回调，按 stage 推进比赛流程
     */
    private void initCountdown() {
        // One timer serves every stage. Each end handler below sets the next stage and restarts
        // the timer with that stage's duration, so the stage number alone says what the next
        // expiry does.
        countdown2.start(1000, new BattleCountdown.CountdownTickListener() {
            @Override
            public void onTick(BattleCountdown countdown, long millisUntilFinished) {
                // Uses only the seconds within the current minute, plus 2. Example: 7000 ms gives
                // 7 + 2 = 9, and 65000 ms gives 5 + 2 = 7. Durations of a minute or more wrap.
                int second = (int) ((millisUntilFinished % (1000 * 60)) / (1000)) + RESTART_COUNT_DOWN - 3;

                // Checked apart from the chain below, so phase 0 also runs its own preparation
                // countdown.
                if (phase == 0) {
                    // second 5 is 3 seconds remaining.
                    if (second == 5) {
                        showNarration(0, buildNarration(2, getResources().getString(R.string.narrate_28), firstPlayerName, getResources().getString(R.string.narrate_29)));
                    }
                    // Below 13 means fewer than 11 seconds remain. second - 2 passes the real
                    // remaining seconds.
                    if (second < (RESTART_COUNT_DOWN * 2 + 3)) {
                        showPrepareView(true, second - RESTART_COUNT_DOWN + 3, true);
                    }
                }
                if (phase == 1) {
                    if (second == 5) {
                        showNarration(0, buildNarration(2, getResources().getString(R.string
                                .narrate_30), secondPlayerName, getResources().getString(R.string.narrate_29)));
                    }
                } else if (phase == 3) {
                    // Fires at 8, 5 and 3 seconds remaining.
                    if (second == 10 || second == 7 || second == 5)
                        showNarration(R.string.narrate_31, null);
                } else if (phase == 4) {
                    // Runs in the last 4 seconds, since second is below 7. It passes the real
                    // remaining seconds.
                    if (second < 2 + RESTART_COUNT_DOWN) {
                        buildConfigParams(second - RESTART_COUNT_DOWN + 3);
                    }
                } else if (phase == 5) {
                    if (second < 2 + RESTART_COUNT_DOWN) {
                        buildConfigParams(second - RESTART_COUNT_DOWN + 3);
                    }
                }
                // A separate if, not part of the phase chain, so it is tested on every tick.
                if (role == 1 && phase == 2) {
                    if (second == 20) {
                        percent = 0;
                    }
                    // Odd seconds are skipped, so the progress is sent and redrawn every 2
                    // seconds.
                    if (second % 2 == 0) {
                        // Runs 0 to 100 over 20 seconds. Example: second 10 gives (20 - 10) * 100
                        // / 20 = 50.
                        percent = (int) ((20 - second) * 100.0 / 20);
                        // A value of exactly 100 is neither broadcast nor drawn here.
                        if (percent != 100) {
                            if (battleMessenger != null)
                                battleMessenger.send(BattleStatusUtil.buildStatus(messageBuilder, round, percent));

                            Log.e(TAG, "mRound " + round + "  mPercent " + percent);
                            updatePercent(round, percent, false);
                        }
                    }

                }
            }
        });
        countdown2.setOnCountdownEndListener(new BattleCountdown.CountdownEndListener() {
            @Override
            public void onCountdownEnd(BattleCountdown countdown) {
                // Stage order: 0, 3, 4, 6, 7, 8, 9 to 18. Stages 3 to 8 are round 1, 9 to 13 round
                // 2, and 14 to 18 round 3. Stage 5 also leads to 6.
                switch (stage) {
                    case 0:
                        if (role == 2) {
                            livePusher.setMute(true);
                        } else if (role == 1) {
                            // Recorded even when finished is false. In that case no new countdown
                            // starts, and stage stays 0.
                            countdownDone = true;
                            if (finished) {
                                sendBattleEvent("match", "-1", -1, -1, 1);
                                if (battleMessenger != null)
                                    battleMessenger.report(BattleStatusUtil.buildStatus(messageBuilder, 1, "准备"));
                                stage = 3;
                                phase = 4;
                                countdown2.start(pauseDuration);
                                // Unmuted, but the mic volume is zeroed below, so only the
                                // background music at bgmVolume is pushed until stage 3 restores
                                // micVolume.
                                livePusher.setMute(false);

                                livePusher.setMicVolume(0.0f);
                                livePusher.setBGMVolume(bgmVolume);
                                livePusher.playBGM(bgmRound1);

                                startEntranceAnimation(1, new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animator) {
                                    }
                                });
                                Log.e(TAG, "开背景音乐，" + bgmRound1);

                                // The popup is created once and shown again at each round's
                                // preparation.
                                if (exitGuard == null)
                                    exitGuard = new RapperPopup(BattleMicActivity.this);
                                exitGuard.show(battleView);
                            }
                        }
                        // Shown for both roles, whether or not role 1 advanced.
                        showNarration(R.string.narrate_6, null);
                        break;
                    case 3:
                        if (role == 2) {
                        } else if (role == 1) {
                            round = 1;
                            // Restores the mic that the preparation stage set to 0.
                            livePusher.setMicVolume(micVolume);
                            // The fourth argument is the round. The third is 0 when the first
                            // speaker starts and 1 when that turn ends. After the vote it is sent
                            // as ("-1", -1, round, 0).
                            sendBattleEvent("game", battleId, 0, 1, 1);
                            if (battleMessenger != null)
                                battleMessenger.report(BattleStatusUtil.buildStatus(messageBuilder, 1, "开始"));
                            Log.e(TAG, "比赛正式开始，" + firstPlayerName + "开始说话");
                            stage = 4;
                            countdown2.start(matchDuration);
                            phase = 1;
                            showNarration(R.string.narrate_7, null);
                        }
                        break;
                    case 4:
                        if (role == 2) {
                        } else if (role == 1) {
                            Log.e(TAG, "第一轮，" + firstPlayerName + "说话结束");
                            sendBattleEvent("game", battleId, 1, 1, 1);
                            if (battleMessenger != null)
                                battleMessenger.report(BattleStatusUtil.buildStatus(messageBuilder, 1, "结束"));
                            phase = 5;

                            showNarration(0, buildNarration(2, getResources().getString(R.string.narrate_12), secondPlayerName, getResources().getString(R.string.narrate_13)));
                            Log.e(TAG, "5秒后，" + secondPlayerName + "开始说话");
                            stage = 6;
                            countdown2.start(pauseDuration);
                            // Muted with the music stopped for the gap before the second speaker.
                            // Role 2 raises the mic again in stage 6.
                            livePusher.setMute(true);
                            livePusher.stopBGM();
                        }
                        // Runs for both roles, although only role 1 advances the stage here.
                        startEntranceAnimation(2, new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animator) {
                            }
                        });
                        break;
                    // Moves straight to stage 6 without any role check or pusher changes.
                    case 5:
                        Log.e(TAG, "5秒后，" + secondPlayerName + "开始说话");
                        stage = 6;
                        countdown2.start(pauseDuration);
                        break;
                    case 6:
                        if (role == 2) {
                            // The second speaker's device turns its own mic up. Role 1 has no
                            // action in this stage.
                            livePusher.setMicVolume(micVolume);
                            Log.e(TAG, secondPlayerName + "开始说话");
                            showNarration(R.string.narrate_14, null);
                            phase = 3;
                            if (battleMessenger != null)
                                battleMessenger.report(BattleStatusUtil.buildStatus(messageBuilder, 1, "开始"));
                            stage = 7;
                            countdown2.start(matchDuration);
                        } else if (role == 1) {
                        }
                        break;
                    case 7:
                        if (role == 2) {
                            livePusher.setMute(true);
                            livePusher.stopBGM();
                            // Unlike stages 12 and 17, the vote countdown starts only once this
                            // animation ends. Until then stage stays 7 and the timer is stopped.
                            startEntranceAnimation(0, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    Log.e(TAG, "第一轮，" + secondPlayerName + "说话结束");
                                    Log.e(TAG, "第一轮结束，大家抓紧投票");
                                    showNarration(R.string.narrate_15, null);
                                    if (battleMessenger != null)
                                        battleMessenger.report(BattleStatusUtil.buildStatus(messageBuilder, 1, "结束"));
                                    stage = 8;
                                    countdown2.start(countdownDuration);
                                    phase = 2;
                                }
                            });
                            // Called straight away, without waiting for the animation above.
                            buildConfigQqParams(1);
                        } else if (role == 1) {
                        }
                        break;
                    // The stage change and the pause countdown after this branch run for both
                    // roles, so both devices enter stage 9.
                    case 8:
                        if (role == 2) {
                        } else if (role == 1) {
                            sendBattleEvent("game", "-1", -1, 1, 0);
                            Log.e(TAG, "第一轮结束");
                            phase = 4;
                            /*
                             * 广播第一轮投票结束
                             */

                            livePusher.setMute(false);
                            // Same preparation order as in stage 0: unmute, play this round's
                            // music, keep the mic at 0, and set the music volume.
                            livePusher.playBGM(bgmRound2);
                            livePusher.setMicVolume(0.0f);
                            livePusher.setBGMVolume(bgmVolume);
                            if (battleMessenger != null)
                                battleMessenger.report(BattleStatusUtil.buildStatus(messageBuilder, 2, "准备"));
                            startEntranceAnimation(1, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animator) {
                                }
                            });
                            if (exitGuard == null)
                                exitGuard = new RapperPopup(BattleMicActivity.this);
                            exitGuard.show(battleView);
                        }
                        // Runs for both roles.
                        showNarration(R.string.narrate_17, null);
                        Log.e(TAG, "第二轮比赛倒计时");
                        stage = 9;
                        countdown2.start(pauseDuration);
                        break;
                    case 9:
                        if (role == 2) {
                        } else if (role == 1) {
                            // round is updated before the status report, and it is also the round
                            // used by the progress ticks in phase 2.
                            round = 2;
                            livePusher.setMicVolume(micVolume);
                            if (battleMessenger != null)
                                battleMessenger.report(BattleStatusUtil.buildStatus(messageBuilder, 2, "开始"));
                            //房主重新开始比赛
                            sendBattleEvent("game", battleId, 0, 2, 1);
                            Log.e(TAG, "第二轮比赛正式开始，" + firstPlayerName + "开始说话");
                            showNarration(R.string.narrate_7, null);
                            stage = 10;
                            countdown2.start(matchDuration);

                            phase = 1;
                        }
                        break;
                    case 10:
                        if (role == 2) {
                        } else if (role == 1) {
                            Log.e(TAG, "第二轮，" + firstPlayerName + "说话结束");
                            if (battleMessenger != null)
                                battleMessenger.report(BattleStatusUtil.buildStatus(messageBuilder, 2, "结束"));
                            sendBattleEvent("game", battleId, 1, 2, 1);
                            showNarration(0, buildNarration(2, getResources().getString(R.string.narrate_12), secondPlayerName, getResources().getString(R.string.narrate_13)));
                            // Mute and stop the music for the gap before the second speaker.
                            livePusher.setMute(true);
                            livePusher.stopBGM();
                            phase = 5;
                            Log.e(TAG, "5秒后，" + secondPlayerName + "开始说话");
                            stage = 11;
                            countdown2.start(pauseDuration);
                        }
                        // Runs for both roles, as in stage 4.
                        startEntranceAnimation(2, new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animator) {
                            }
                        });
                        break;
                    case 11:
                        if (role == 2) {
                            livePusher.setMicVolume(micVolume);
                            Log.e(TAG, secondPlayerName + "开始说话");
                            showNarration(R.string.narrate_14, null);
                            phase = 3;
                            if (battleMessenger != null)
                                battleMessenger.report(BattleStatusUtil.buildStatus(messageBuilder, 2, "开始"));
                            stage = 12;
                            countdown2.start(matchDuration);
                        } else if (role == 1) {
                        }
                        break;
                    case 12:
                        if (role == 2) {
                            // Here the stage moves on at once. The animation end is not awaited,
                            // unlike stage 7.
                            startEntranceAnimation(0, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animator) {
                                }
                            });
                            livePusher.setMute(true);
                            livePusher.stopBGM();
                            showNarration(R.string.narrate_15, null);
                            Log.e(TAG, "第二轮，" + secondPlayerName + "说话结束");
                            Log.e(TAG, "第二轮结束，大家抓紧投票");
                            if (battleMessenger != null)
                                battleMessenger.report(BattleStatusUtil.buildStatus(messageBuilder, 2, "结束"));
                            stage = 13;
                            countdown2.start(countdownDuration);
                            phase = 2;
                            buildConfigQqParams(2);
                        } else if (role == 1) {
                        }
                        break;
                    // As in stage 8, the stage change and the countdown after this branch run for
                    // both roles.
                    case 13:
                        if (role == 2) {
                        } else if (role == 1) {
                            sendBattleEvent("game", "-1", -1, 2, 0);
                            Log.e(TAG, "第二轮结束");
                            phase = 4;
                            livePusher.setMute(false);
                            livePusher.playBGM(bgmRound3);
                            livePusher.setMicVolume(0.0f);
                            livePusher.setBGMVolume(bgmVolume);
                            if (battleMessenger != null)
                                battleMessenger.report(BattleStatusUtil.buildStatus(messageBuilder, 3, "准备"));
                            startEntranceAnimation(1, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animator) {
                                }
                            });

                            if (exitGuard == null)
                                exitGuard = new RapperPopup(BattleMicActivity.this);
                            exitGuard.show(battleView);
                        }
                        // Runs for both roles.
                        showNarration(R.string.narrate_18, null);
                        Log.e(TAG, "第三轮比赛倒计时");
                        stage = 14;
                        countdown2.start(pauseDuration);
                        break;
                    case 14:
                        if (role == 2) {
                        } else if (role == 1) {
                            round = 3;
                            livePusher.setMicVolume(micVolume);
                            if (battleMessenger != null)
                                battleMessenger.report(BattleStatusUtil.buildStatus(messageBuilder, 3, "开始"));
                            //房主重新开始比赛
                            sendBattleEvent("game", battleId, 0, 3, 1);
                            Log.e(TAG, "第三轮比赛正式开始，" + firstPlayerName + "开始说话");
                            showNarration(R.string.narrate_7, null);
                            stage = 15;
                            countdown2.start(matchDuration);
                            phase = 1;
                        }
                        break;
                    case 15:
                        if (role == 2) {
                        } else if (role == 1) {
                            Log.e(TAG, "第三轮，" + firstPlayerName + "说话结束");
                            if (battleMessenger != null)
                                battleMessenger.report(BattleStatusUtil.buildStatus(messageBuilder, 3, "结束"));
                            sendBattleEvent("game", battleId, 1, 3, 1);
                            livePusher.setMute(true);
                            livePusher.stopBGM();
                            showNarration(0, buildNarration(2, getResources().getString(R.string.narrate_12), secondPlayerName, getResources().getString(R.string.narrate_13)));
                            phase = 5;
                            Log.e(TAG, "5秒后，" + secondPlayerName + "开始说话");
                            stage = 16;
                            countdown2.start(pauseDuration);
                            // Unlike stages 4 and 10, this animation runs only on role 1.
                            startEntranceAnimation(2, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animator) {
                                }
                            });
                        }
                        break;
                    case 16:
                        if (role == 2) {
                            livePusher.setMicVolume(micVolume);
                            Log.e(TAG, secondPlayerName + "开始说话");
                            showNarration(R.string.narrate_14, null);
                            if (battleMessenger != null)
                                battleMessenger.report(BattleStatusUtil.buildStatus(messageBuilder, 3, "开始"));
                            stage = 17;
                            countdown2.start(matchDuration);
                            // phase is set after the timer starts here, while stages 6 and 11 set
                            // it before.
                            phase = 3;
                        } else if (role == 1) {
                        }
                        break;
                    case 17:
                        if (role == 2) {
                            startEntranceAnimation(0, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animator) {

                                }
                            });
                            livePusher.setMute(true);
                            livePusher.stopBGM();
                            showNarration(R.string.narrate_15, null);
                            Log.e(TAG, "第三轮，" + secondPlayerName + "说话结束");
                            Log.e(TAG, "第三轮结束，大家抓紧投票");
                            if (battleMessenger != null)
                                battleMessenger.report(BattleStatusUtil.buildStatus(messageBuilder, 3, "结束"));
                            stage = 18;
                            countdown2.start(countdownDuration);
                            phase = 2;
                            buildConfigQqParams(3);
                        } else if (role == 1) {
                        }
                        break;
                    // Final stage. No countdown is restarted, so the timer stops after round 3's
                    // vote.
                    case 18:
                        if (role == 2) {
                        } else if (role == 1) {
                            Log.e(TAG, "第三轮结束");
                            sendBattleEvent("game", "-1", -1, 3, 0);
                        }
                        break;
                }
            }
        });
    }

}
