package com.android.soulsense.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import rx.Subscription;
import com.android.soulsense.R;
import com.android.soulsense.core.im.BattleMessenger;
import com.android.soulsense.im.message.ChatSender;
import com.android.soulsense.custom.RapperPopup;
import com.android.soulsense.custom.countdown.BattleCountdown;
import com.android.soulsense.custom.giftlayout.GiftAnimLayout;
import com.android.soulsense.custom.giftlayout.GiftIconProvider;
import com.android.soulsense.custom.giftlayout.GiftUserInfo;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.tencent.imsdk.TIMMessage;
import com.tencent.rtmp.TXLivePlayer;
import com.tencent.rtmp.TXLivePusher;

/**
 * Battle screen for a live voice match. It pushes this device's stream with TXLivePusher and plays
 * the opponent's stream with TXLivePlayer. Every client's progress is kept in step by custom group
 * messages sent through BattleMessenger.
 */
public class BattleMicActivity extends ShareAnalyActivity implements View.OnClickListener, WbShareCallback {
    public static final String TAG = "BattleMicActivity";
    private TXLivePusher livePusher;
    private TXLivePlayer livePlayer;
    private BattleMessenger battleMessenger;
    private String firstPlayerName, secondPlayerName;
    private Subscription confirmDialog, usersSubscription,
            infoSubscription, alertDialog,
            messageB;
    //直播间组id
    private String groupId;
    private BattleCountdown countdown2;
    // 用户自定义消息类型
    public static final int MSG_BATTLE = 6; //battle 对战
    public static final int MSG_BATTLE_POST_MIX = 7; //混音
    public static final int MSG_BATTLE_TIME = 8; //时间
    public static final int MSG_BATTLE_GIFT = 9; //送礼
    public static final int MSG_BATTLE_COMPETITION_SITUATION = 10; //battle比分

    public static final int MSG_NORMAL_SUB = 11;

    private Handler heartHandler;
    private String playUrl, eventType;
    private String firstPlayerResult, opponentAvatarUrl;
    private int role, percent;
    private StringBuilder messageBuilder;
    private int defaultScore = 100;
    //当前轮次
    private int round;
    private boolean replyPending, mixPending, finished;
    private View battleView;
    private RapperPopup exitGuard;
    private String bgmRound1, bgmRound2, bgmRound3;
    private Runnable startPlayTask, postMixTask;
    private Handler startHandler, postMixHandler;
    private FrameLayout frameLayout;
    private GiftAnimLayout giftAnimLayout;
    private int stage;
    private float bgmVolume2;
    private String currentUserId;
    private String battleId;
    private int phase;
    private int voteCountA, voteCountB;
    private int pauseDuration, countdownDuration, matchDuration;
    private final int battleType;

    /**
     * Gets the messenger and joins the group before the listener is attached. If getInstance
     * returns null, no listener is set and no battle messages are handled.
     */
    private void setupImCallbacks() {
        battleMessenger = BattleMessenger.getInstance(getApplicationContext());
        initImGroup();
        if (battleMessenger != null) {
            battleMessenger.setMessageListener(new BattleMessenger.ImMessageListener() {
                @Override
                public void onJoinGroupCallback(int code, String msg) {
                    Log.e(TAG, "onJoinGroupCallback code " + code + " msg  " + msg);
                    // Both role 1 and role 2 wake heartHandler with message 0 whatever the join
                    // code is. Any other role gets no heartbeat from here.
                    if (role == 2) {
                        if (heartHandler != null) {
                            Log.e(TAG, "mHeartHandler.sendEmptyMessage sub");
                            heartHandler.sendEmptyMessage(0);
                        }
                    } else if (role == 1) {
                        if (heartHandler != null) {
                            Log.e(TAG, "mHeartHandler.sendEmptyMessage main");
                            heartHandler.sendEmptyMessage(0);

                        }
                    }

                }

                @Override
                public void onSendMsgCallback(int code, TIMMessage timMessage) {
                    Log.e(TAG, "onSendMsgCallback code " + code + " timMessage  " + timMessage);
                    if (timMessage != null) {
                        timMessage.getElement(0);
                    }
                }

                @Override
                public void onReceiveMsg(int type, ChatSender sender, String content) {
                    Log.e(TAG, "onReceiveMsg type " + type + " userInfo  " + sender.userId + " content " + content);
                    if (type == MSG_BATTLE) {
                        // Role 2 waits for the MSG_BATTLE reply. Removing startPlayTask and
                        // nulling it makes playback start only once, because later MSG_BATTLE
                        // messages find the task null and do nothing.
                        if (role == 2) {
                            if (startPlayTask != null) {
                                startHandler.removeCallbacks(startPlayTask);
                                startPlayTask = null;
                                livePusher.setVideoQuality(5, false, false);
                                livePlayer.startPlay(playUrl, 5);
                            }
                        } else if (role == 1) {
                            // Role 1 answers with the same type so role 2 can cancel its pending
                            // task. replyPending is not cleared here, so every MSG_BATTLE received
                            // while it is true sends another reply and calls startPlay again.
                            if (replyPending) {
                                if (battleMessenger != null) {
                                    String string = "回复";
                                    battleMessenger.sendGroupMessage(groupId, MSG_BATTLE, string);
                                }
                                livePusher.setVideoQuality(4, false, false);
                                livePlayer.startPlay(playUrl, 5);
                            }
                        }
                    }
                    if (type == MSG_BATTLE_POST_MIX) {
                        if (role == 2) {
                            // Role 2 only cancels its scheduled postMixTask. Setting it to null
                            // makes repeated replies a no-op.
                            if (postMixTask != null) {
                                postMixHandler.removeCallbacks(postMixTask);
                                postMixTask = null;
                            }
                        } else if (role == 1) {
                            // Once finished is set, role 1 neither replies nor mixes, however many
                            // MSG_BATTLE_POST_MIX messages still arrive.
                            if (finished) {
                                return;
                            }
                            if (mixPending) {
                                if (battleMessenger != null) {
                                    String string = "回复";
                                    battleMessenger.sendGroupMessage(groupId, MSG_BATTLE_POST_MIX, string);
                                }
                                postMix();
                                Log.e(TAG, "postMix");
                            }
                        }
                    }

                    if (type == MSG_BATTLE_TIME) {
                        if (TextUtils.isEmpty(content)) {
                            return;
                        }
                        // Content is "round,event", for example "2,开始", which gives round 2 and
                        // eventType "开始". Fewer than two fields, or a round that is not a number,
                        // drops the message. In that case round and eventType are both left as
                        // they were, because round is parsed before eventType is assigned. Fields
                        // after the second are ignored.
                        String[] split = content.split(",");
                        if (split.length < 2) {
                            return;
                        }
                        try {
                            round = Integer.valueOf(split[0]);
                        } catch (NumberFormatException e) {
                            return;
                        }
                        eventType = split[1];
                        // There are three branches. Role 2 and role 1 each have fixed behaviour.
                        // Every other role works out who is speaking by comparing the sender with
                        // currentUserId.
                        if (role == 2) {
                            if ("开始".equals(eventType)) {//计时开始
                                phase = 1;
                                showNarration(R.string.narrate_7, null);
                                // A round outside 1 to 3 still sets phase and shows the narration,
                                // but no countdown is started.
                                if (round == 1) {
                                    Log.e(TAG, "比赛正式开始，" + firstPlayerName + "开始说话");
                                    stage = 4;
                                    countdown2.start(matchDuration);
                                } else if (round == 2) {
                                    Log.e(TAG, "第二轮比赛正式开始，" + firstPlayerName + "开始说话");
                                    stage = 10;
                                    countdown2.start(matchDuration);
                                } else if (round == 3) {
                                    Log.e(TAG, "第三轮比赛正式开始，" + firstPlayerName + "开始说话");
                                    stage = 15;
                                    countdown2.start(matchDuration);
                                }
                            } else if ("结束".equals(eventType)) {//计时结束
                                animateSpeaker(2, new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                    }

                                });
                                if (exitGuard == null) {
                                    exitGuard = new RapperPopup(BattleMicActivity.this);
                                }
                                exitGuard.show(battleView);
                                showNarration(0, buildNarration(2, getResources()
                                        .getString(R.string.narrate_12), secondPlayerName, getResources()
                                        .getString(R.string.narrate_13)));
                                phase = 5;
                                // The round decides which BGM track is started. The pusher is
                                // unmuted before the BGM starts, so the track is heard in the
                                // stream.
                                if (round == 1) {
                                    Log.e(TAG, "第一轮，" + firstPlayerName + "说话结束");
                                    Log.e(TAG, "5秒后，" + secondPlayerName + "开始说话");
                                    stage = 6;
                                    countdown2.start(pauseDuration);
                                    livePusher.setMute(false);
                                    livePusher.playBGM(bgmRound1);
                                    livePusher.setMicVolume(0);//开始播放时要把人声的音量值置低
                                    livePusher.setBGMVolume(bgmVolume2);
                                } else if (round == 2) {
                                    Log.e(TAG, "第二轮，" + firstPlayerName + "说话结束");
                                    Log.e(TAG, "5秒后，" + secondPlayerName + "开始说话");
                                    stage = 11;
                                    countdown2.start(pauseDuration);
                                    livePusher.setMute(false);
                                    livePusher.playBGM(bgmRound2);
                                    livePusher.setMicVolume(0);//开始播放时要把人声的音量值置低
                                    livePusher.setBGMVolume(bgmVolume2);
                                } else if (round == 3) {
                                    Log.e(TAG, "第三轮，" + firstPlayerName + "说话结束");
                                    Log.e(TAG, "5秒后，" + secondPlayerName + "开始说话");
                                    stage = 16;
                                    countdown2.start(pauseDuration);
                                    livePusher.setMute(false);
                                    livePusher.playBGM(bgmRound3);
                                    livePusher.setMicVolume(0);//开始播放时要把人声的音量值置低
                                    livePusher.setBGMVolume(bgmVolume2);
                                }
                            } else if ("本轮结束".equals(eventType)) {
                                // This passes a fixed 100 as the score value, not the last
                                // received percent.
                                updateScore(round, 100, false);
                            } else if ("试麦开始".equals(eventType)) {
                                // Test-mic events whose sender id equals battleId are skipped.
                                // battleId must be non-null before these events arrive.
                                if (!battleId.equals(sender.userId)) {
                                    animateSpeaker(1, new AnimatorListenerAdapter(){
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            Log.e(TAG, "比赛开始，" + firstPlayerName + "选手开始试麦");
                                            stage = 1;
                                            countdown2.start(3000L);
                                            showNarration(0, buildNarration(2, getResources()
                                                    .getString(R.string.narrate_4), firstPlayerName, getResources()
                                                    .getString(R.string.narrate_5)));
                                        }

                                    });
                                }
                            } else if ("试麦结束".equals(eventType)) {
                                if (!battleId.equals(sender.userId)) {
                                    Log.e(TAG, firstPlayerName + "选手试麦完成");
                                    Log.e(TAG, "3秒后，" + secondPlayerName + "试麦");
                                    stage = 20;
                                    countdown2.start(3000L);
                                    animateSpeaker(0, new AnimatorListenerAdapter(){
                                        public void onAnimationEnd(Animator animation) {

                                        }
                                    });
                                }
                            } else if ("比赛结束".equals(eventType)) {
                                // In this event round carries the winner: 1 shows the first player
                                // and 2 shows the second. Any other value shows no winner, but the
                                // pusher is still muted and the BGM stopped.
                                if (round == 1) {
                                    showWinner(firstPlayerName, firstPlayerResult);
                                    Log.e(TAG, "比赛结束，" + firstPlayerName + "胜利");
                                } else if (round == 2) {
                                    Log.e(TAG, "比赛结束，" + secondPlayerName + "胜利");
                                    showWinner(secondPlayerName, opponentAvatarUrl);
                                }
                                livePusher.setMute(true);
                                livePusher.stopBGM();
                            } else if ("准备".equals(eventType)) {
                                phase = 4;
                                Log.e(TAG, firstPlayerName + "5秒准备");
                                Log.e(TAG, round + "   mRound");
                                // The pause countdown for "准备" starts only in rounds 1 and 3. In
                                // round 2 only the speaker animation runs.
                                if (round == 3 || round == 1) {
                                    stage = 14;
                                    countdown2.start(pauseDuration);
                                }
                                animateSpeaker(1, new AnimatorListenerAdapter() {});
                            }
                        } else if (role == 1) {
                            if ("开始".equals(eventType)) {//计时开始
                                phase = 3;
                                showNarration(R.string.narrate_14, null);
                                if (round == 1) {
                                    // The round number is reported with the state. The third
                                    // argument is 0 when speaking starts here and 1 when it ends
                                    // in the "结束" branch.
                                    reportGameState("game", groupId, 0, 1, 1);
                                    Log.e(TAG, "第一轮，" + secondPlayerName + "开始说话");
                                    stage = 7;
                                    countdown2.start(matchDuration);
                                } else if (round == 2) {
                                    reportGameState("game", groupId, 0, 2, 1);
                                    Log.e(TAG, "第二轮，" + secondPlayerName + "开始说话");
                                    stage = 12;
                                    countdown2.start(matchDuration);
                                } else if (round == 3) {
                                    reportGameState("game", groupId, 0, 3, 1);
                                    Log.e(TAG, "第三轮，" + secondPlayerName + "开始说话");
                                    stage = 17;
                                    countdown2.start(matchDuration);
                                }
                            } else if ("结束".equals(eventType)) {//计时结束
                                animateSpeaker(0, new AnimatorListenerAdapter() {
                                });
                                phase = 2;
                                showNarration(R.string.narrate_15, null);
                                if (round == 1) {
                                    reportGameState("game", groupId, 1, 1, 1);
                                    Log.e(TAG, "第一轮，" + secondPlayerName + "说话结束");
                                    Log.e(TAG, "第一轮结束，大家抓紧投票");
                                    stage = 8;
                                    // countdownDuration is used for the voting window after the
                                    // second speaker, not matchDuration or pauseDuration.
                                    countdown2.start(countdownDuration);
                                    buildConfigQqParams(1);
                                } else if (round == 2) {
                                    reportGameState("game", groupId, 1, 2, 1);
                                    Log.e(TAG, "第二轮，" + secondPlayerName + "说话结束");
                                    Log.e(TAG, "第二轮结束，大家抓紧投票");
                                    stage = 13;
                                    countdown2.start(countdownDuration);
                                    buildConfigQqParams(2);
                                } else if (round == 3) {
                                    reportGameState("game", groupId, 1, 3, 1);
                                    Log.e(TAG, "第三轮，" + secondPlayerName + "说话结束");
                                    Log.e(TAG, "第三轮结束，大家抓紧投票");
                                    stage = 18;
                                    countdown2.start(countdownDuration);
                                    buildConfigQqParams(3);
                                }
                            } else if ("本轮结束".equals(eventType)) {
                            } else if ("试麦开始".equals(eventType)) {
                                if (!battleId.equals(sender.userId)) {
                                    animateSpeaker(2, new AnimatorListenerAdapter() {});
                                    showNarration(0, buildNarration(2, getResources()
                                            .getString(R.string.narrate_4), secondPlayerName, getResources()
                                            .getString(R.string.narrate_5)));
                                    Log.e(TAG, secondPlayerName + "开始试麦");
                                    stage = 2;
                                    countdown2.start(3000L);
                                }
                            } else if ("试麦结束".equals(eventType)) {
                                if (!battleId.equals(sender.userId)) {
                                    animateSpeaker(0, new AnimatorListenerAdapter() {
                                    });
                                    Log.e(TAG, secondPlayerName + "试麦完成");
                                    // After the second test-mic ends, role 1 unmutes and starts
                                    // the round 1 BGM before the 3000 ms countdown to the first
                                    // round.
                                    livePusher.setMute(false);
                                    livePusher.playBGM(bgmRound1);
                                    stage = 3;
                                    countdown2.start(3000L);
                                    showNarration(R.string.narrate_6, null);
                                }
                            } else if ("比赛结束".equals(eventType)) {
                                if (round == 1) {
                                    showWinner(firstPlayerName, firstPlayerResult);
                                    Log.e(TAG, "比赛结束，" + firstPlayerName + "胜利");
                                } else if (round == 2) {
                                    Log.e(TAG, "比赛结束，" + secondPlayerName + "胜利");
                                    showWinner(secondPlayerName, opponentAvatarUrl);
                                }
                                livePusher.setMute(true);
                                livePusher.stopBGM();
                            }

                        } else {
                            if ("开始".equals(eventType)) {//计时开始
                                // currentUserId must be non-null here. A sender equal to
                                // currentUserId is treated as the first player, and any other
                                // sender as the second.
                                if (currentUserId.equals(sender.userId)) {
                                    phase = 1;
                                    showNarration(R.string.narrate_7, null);
                                    if (round == 1) {
                                        Log.e(TAG, "比赛正式开始，" + firstPlayerName + "开始说话");
                                        stage = 4;
                                        countdown2.start(matchDuration);
                                    } else if (round == 2) {
                                        Log.e(TAG, "第二轮比赛正式开始，" + firstPlayerName + "开始说话");
                                        stage = 10;
                                        countdown2.start(matchDuration);
                                    } else if (round == 3) {
                                        Log.e(TAG, "第三轮比赛正式开始，" + firstPlayerName + "开始说话");
                                        stage = 15;
                                        countdown2.start(matchDuration);
                                    }
                                } else {
                                    phase = 3;
                                    showNarration(R.string.narrate_14, null);
                                    if (round == 1) {
                                        Log.e(TAG, secondPlayerName + "开始说话");
                                        stage = 7;
                                        countdown2.start(matchDuration);
                                    } else if (round == 2) {
                                        Log.e(TAG, "第二轮" + secondPlayerName + "开始说话");
                                        stage = 12;
                                        countdown2.start(matchDuration);
                                    } else if (round == 3) {
                                        Log.e(TAG, "第三轮" + secondPlayerName + "开始说话");
                                        stage = 17;
                                        countdown2.start(matchDuration);
                                    }
                                }
                            } else if ("结束".equals(eventType)) {//计时结束
                                if (currentUserId.equals(sender.userId)) {
                                    phase = 5;
                                    animateSpeaker(2, new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                        }

                                    });
                                    // This branch uses stage 14 and pauseDuration in every round
                                    // and starts no BGM, because nothing here touches livePusher.
                                    stage = 14;
                                    countdown2.start(pauseDuration);
                                    showNarration(0, buildNarration(2, getResources()
                                            .getString(R.string.narrate_12), secondPlayerName, getResources()
                                            .getString(R.string.narrate_13)));
                                    if (round == 1) {
                                        Log.e(TAG, "第一轮，" + firstPlayerName + "说话结束");
                                    } else if (round == 2) {
                                        Log.e(TAG, "第二轮，" + firstPlayerName + "说话结束");
                                    } else if (round == 3) {
                                        Log.e(TAG, "第三轮，" + firstPlayerName + "说话结束");
                                    }
                                } else {
                                    //唱歌结束，去投票
                                    phase = 2;
                                    animateSpeaker(0, new AnimatorListenerAdapter() {
                                    });
                                    showNarration(R.string.narrate_15, null);
                                    if (round == 1) {
                                        Log.e(TAG, "第一轮，" + secondPlayerName + "说话结束");
                                        Log.e(TAG, "第一轮结束，大家抓紧投票");
                                        stage = 8;
                                        countdown2.start(countdownDuration);
                                        buildConfigQqParams(1);
                                    } else if (round == 2) {
                                        Log.e(TAG, "第二轮，" + secondPlayerName + "说话结束");
                                        Log.e(TAG, "第二轮结束，大家抓紧投票");
                                        stage = 13;
                                        countdown2.start(countdownDuration);
                                        buildConfigQqParams(2);
                                    } else if (round == 3) {
                                        Log.e(TAG, "第三轮，" + secondPlayerName + "说话结束");
                                        Log.e(TAG, "第三轮结束，大家抓紧投票");
                                        stage = 18;
                                        countdown2.start(countdownDuration);
                                        buildConfigQqParams(3);
                                    }
                                }
                            } else if ("本轮结束".equals(eventType)) {
                                updateScore(round, 100, false);
                            } else if ("试麦开始".equals(eventType)) {
                                if (currentUserId.equals(sender.userId)) {
                                    animateSpeaker(1, new AnimatorListenerAdapter(){});
                                    showNarration(0, buildNarration(2, getResources()
                                            .getString(R.string.narrate_4), firstPlayerName, getResources()
                                            .getString(R.string.narrate_5)));
                                    Log.e(TAG, "比赛开始，" + firstPlayerName + "开始试麦");
                                    stage = 1;
                                    countdown2.start(3000L);
                                } else {
                                    animateSpeaker(2, new AnimatorListenerAdapter(){});
                                    showNarration(0, buildNarration(2, getResources()
                                            .getString(R.string.narrate_4), secondPlayerName, getResources()
                                            .getString(R.string.narrate_5)));
                                    Log.e(TAG, secondPlayerName + "开始试麦");
                                    stage = 2;
                                    countdown2.start(3000L);
                                }
                            } else if ("试麦结束".equals(eventType)) {
                                // The speaker animation resets to 0 whichever player finished the
                                // test-mic.
                                animateSpeaker(0, new AnimatorListenerAdapter() {
                                });
                                if (currentUserId.equals(sender.userId)) {
                                    Log.e(TAG, firstPlayerName + "试麦完成");
                                    Log.e(TAG, secondPlayerName + "准备试麦");
                                    // After the first player's test-mic, the 3000 ms countdown
                                    // runs with stage 2, the same stage the second player's
                                    // test-mic start uses.
                                    stage = 2;
                                    countdown2.start(3000L);
                                } else {
                                    Log.e(TAG, secondPlayerName + "试麦完成");
                                    stage = 3;
                                    countdown2.start(3000L);
                                    showNarration(R.string.narrate_6, null);
                                }
                            } else if ("比赛结束".equals(eventType)) {
                                // Unlike roles 1 and 2, this branch leaves livePusher muted state
                                // and BGM unchanged.
                                if (round == 1) {
                                    showWinner(firstPlayerName, firstPlayerResult);
                                    Log.e(TAG, "比赛结束，" + firstPlayerName + "胜利");
                                } else if (round == 2) {
                                    Log.e(TAG, "比赛结束，" + secondPlayerName + "胜利");
                                    showWinner(secondPlayerName, opponentAvatarUrl);
                                }
                            } else if ("准备".equals(eventType)) {
                                phase = 4;
                                Log.e(TAG, firstPlayerName + "5秒准备");
                                Log.e(TAG, round + "mRound");
                                if (round == 3 || round == 1) {
                                    stage = 14;
                                    countdown2.start(pauseDuration);
                                }
                                animateSpeaker(1, new AnimatorListenerAdapter() {});
                            }
                        }


                    }
                    if (type == MSG_BATTLE_GIFT) {
                        if (TextUtils.isEmpty(content)) {
                            return;
                        }
                        // Content "1" shows nothing. Codes 101, 102 and 103 each pick an icon and
                        // a name. Any other non-empty value still shows a gift, with icon resource
                        // 0 and an empty name.
                        if (!"1".equals(content)) {
                            int giftIconRes = 0;
                            String giftName = "";
                            if ("101".equals(content)) {
                                giftIconRes = R.mipmap.ic_gift_666;
                                giftName = getResources().getString(R.string.give_666);
                            } else if ("102".equals(content)) {
                                giftIconRes = R.mipmap.ic_gift_cool;
                                giftName = getResources().getString(R.string.give_cool);
                            } else if ("103".equals(content)) {
                                giftIconRes = R.mipmap.ic_gift_diss;
                                giftName = getResources().getString(R.string.give_diss);
                            }
                            // Anonymous classes may capture only final or effectively final
                            // locals, so the values are copied into finals. sender is captured the
                            // same way and must not be reassigned.
                            final String finalGiftName = giftName;
                            final int finalGiftIconRes = giftIconRes;
                            giftAnimLayout.showGift(BattleMicActivity.this, new GiftUserInfo() {
                                @Override
                                public String getUserName() {
                                    return sender.nickName;
                                }

                                @Override
                                public String getUserId() {
                                    return sender.userId;
                                }

                                @Override
                                public String getUserAvatar() {
                                    return sender.faceUrl;
                                }

                                @Override
                                public String getGiftName() {
                                    return finalGiftName;
                                }
                            }, new GiftIconProvider() {
                                @Override
                                public int getGiftIcon() {
                                    return finalGiftIconRes;
                                }
                            });
                        }
                    }
                    if (type == MSG_BATTLE_COMPETITION_SITUATION) {//battle实时比分
                        if (TextUtils.isEmpty(content)) {
                            return;
                        }
                        // Role 1 ignores live score messages. For the other roles, content is
                        // "x,percent", for example "a,60", which gives percent 60. The score is
                        // applied to the round from the last MSG_BATTLE_TIME message.
                        if (role != 1) {
                            String[] split = content.split(",");
                            if (split.length < 2) {
                                return;
                            }
                            try {
                                // percent is assigned only when the parse succeeds. A bad value
                                // keeps the previous percent and skips the update.
                                percent = Integer.valueOf(split[1]);
                            } catch (NumberFormatException e) {
                                return;
                            }
                            updateScore(round, percent, false);
                        }
                    }
                    // Resets one vote counter. Role 2 resets A and role 1 resets B. Any other role
                    // resets A when the sender is currentUserId and B otherwise.
                    if (type == MSG_NORMAL_SUB && sender != null) {
                        if (role == 2) {
                            voteCountA = 0;
                        } else if (role == 1) {
                            voteCountB = 0;
                        } else {
                            if (currentUserId.equals(sender.userId)) {
                                voteCountA = 0;
                            } else {
                                voteCountB = 0;
                            }
                        }
                    }
                }

                @Override
                public void onGroupDelete() {
                    Log.e(TAG, "onGroupDelete ");
                }
            });
        }
    }
}
