/*
 * Runs one match from opening to result dialog, with set-up in a fixed order. initViews binds
 * views, then initShareViews reads the battle_info extra, attaches the timer listeners, starts the
 * first countdown and creates the streams. After that, initConversation's signature request leads
 * to setupImCallbacks and startBattle. Two inputs then move the match forward: the countdown2 end
 * listener, which switches on the stage field, and MSG_BATTLE_TIME group messages, which set
 * round, phase and stage on devices that do not own the current step. stage picks what happens
 * when the timer ends, while phase picks what the tick listener and stream recovery do, so the two
 * change together. Votes go out through submitRapper, and totals, win counts and the round-three
 * decision come back through updateVotes.
 */
package com.android.soulsense.activity;

import android.Manifest;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import rx.Subscription;

import com.android.soulsense.R;
import com.android.soulsense.adapter.ChatAdapter;
import com.android.soulsense.im.message.BattleMessenger;
import com.android.soulsense.custom.ColorTextView;
import com.android.soulsense.custom.DeleteDialog;
import com.android.soulsense.custom.FinishDialog;
import com.android.soulsense.custom.GiftPopup;
import com.android.soulsense.custom.GunPopup;
import com.android.soulsense.custom.RapperPopup;
import com.android.soulsense.custom.ReportPopup;
import com.android.soulsense.custom.ShareDetailPopup;
import com.android.soulsense.custom.SharePopup;
import com.android.soulsense.custom.VolumeView;
import com.android.soulsense.custom.VoteDialog;
import com.android.soulsense.custom.VoteSuccessDialog;
import com.android.soulsense.custom.countdown.BattleCountdown;
import com.android.soulsense.custom.giftlayout.FavorLayout;
import com.android.soulsense.custom.giftlayout.GiftAnimLayout;
import com.android.soulsense.custom.recycler.LRecyclerView;
import com.android.soulsense.custom.recycler.LRecyclerViewAdapter;
import com.android.soulsense.modle.BattleInfo;
import com.android.soulsense.modle.ChatInfo;
import com.android.soulsense.modle.UserInfo;
import com.android.soulsense.net.ApiService;
import com.android.soulsense.util.AppPreferences;
import com.android.soulsense.util.ListUtil;
import com.android.soulsense.util.TextFormatUtils;
import com.android.soulsense.util.ViewUtils;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.tencent.rtmp.TXLivePlayer;
import com.tencent.rtmp.TXLivePushConfig;
import com.tencent.rtmp.TXLivePusher;
import java.util.List;
import java.util.Random;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.ViewTreeObserver;
import com.android.soulsense.base.BaseActivity;
import com.android.soulsense.custom.ChatHeadView;
import com.android.soulsense.custom.giftlayout.GiftIconProvider;
import com.android.soulsense.custom.giftlayout.GiftUserInfo;
import com.android.soulsense.custom.recycler.NoBugLinearLayoutManager;
import com.android.soulsense.modle.StatusInfo;
import com.android.soulsense.modle.UserSign;
import com.android.soulsense.im.login.ImLoginHelper;
import com.tencent.imsdk.TIMCallBack;
import com.android.soulsense.net.ApiClient;
import com.android.soulsense.net.HttpResult;
import com.android.soulsense.im.event.ConversationNotifier;
import com.android.soulsense.util.ActivityLauncher;
import com.android.soulsense.util.FileUtils2;
import com.android.soulsense.util.GlideUtils;
import com.tencent.rtmp.ITXLivePlayListener;
import com.tencent.rtmp.ITXLivePushListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import com.android.soulsense.im.message.ChatSender;
import com.tencent.imsdk.TIMMessage;
import rx.Subscriber;
import com.android.soulsense.modle.VotesInfo;
import com.android.soulsense.util.ToastUtils;
import com.google.gson.Gson;
import com.android.soulsense.util.BattleStatusUtil;
import android.animation.ObjectAnimator;
import com.android.soulsense.abs.ToggleListener;
import android.animation.PropertyValuesHolder;
import android.view.animation.AnimationUtils;
import com.android.soulsense.modle.UserCountInfo;
import com.android.soulsense.net.RxBus;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import java.util.Collections;

/**
 * Screen for a live mic battle. It handles its own view clicks and receives Weibo share callbacks.
 * Most timed behaviour runs as self-rescheduling Handler loops declared below.
 *
 * Battle screen for two singers and their viewers. It picks a role from the local user id, pushes
 * and plays audio streams, runs the countdowns, and shows chat, narration and gifts.
 *
 * Battle screen for a live voice match. It pushes this device's stream with TXLivePusher and plays
 * the opponent's stream with TXLivePlayer. Every client's progress is kept in step by custom group
 * messages sent through BattleMessenger.
 *
 * Drives a three-round battle from one countdown. Role 1 runs the preparation and first-speaker
 * stages; role 2 runs the second-speaker and vote-start stages. Role 1 and role 2 each restart the
 * timer only in the stages they own, so on the other device the timer stops at that stage.
 *
 * The two-player battle screen. It runs the avatar swap for each player's turn, the countdown
 * images, the result narration, and the step to the next battle or the closing dialog.
 */
public class BattleMicActivity extends ShareAnalyActivity implements View.OnClickListener, WbShareCallback {

    private static final String TAG = "BattleMicActivity";

    private ImageView blueImage;
    private ImageView ivFlash;
    private ImageView ivLeftHead;
    private ImageView gunIcon;
    private ImageView giftIcon;
    private ImageView leftImage;
    private ImageView ivRightHead;
    private ImageView ivHeadExtra;
    private ImageView rightShareImage;
    private ImageView battleShareImage;
    private GiftPopup giftPopup;
    private ReportPopup reportPopup;
    private RapperPopup rapperPopup;
    private ColorTextView countdownText;
    private SharePopup sharePopup;
    private ShareDetailPopup shareDetailPopup;
    private FrameLayout frameLeft;
    private FrameLayout frameLeftPanel;
    private FrameLayout frameResultPanel;
    private LinearLayout layoutPrepare;
    private RelativeLayout layoutLeftAvatar;
    private RelativeLayout layoutRightAvatar;
    private RelativeLayout layoutVsPanel;
    private ImageView ivPrepareAction;
    private ImageView countDownImage;
    private View bottomLayout;
    private LRecyclerView messageList;
    private LRecyclerViewAdapter recyclerViewAdapter;
    private ChatAdapter chatAdapter;
    private List<ChatInfo> chatList;
    private BattleInfo battleInfo;
    private ValueAnimator valueAnimator;
    private GiftAnimLayout giftAnimLayout;
    private TextView countText;
    private Animation animation;
    private FavorLayout favorLayout;
    private ImageView floatIcon;
    private ImageView bigGunImage;
    private TextView grayOneText;
    private TextView grayTwoText;
    private TextView grayMidText;
    private TextView grayLeftText;
    private TextView grayRightText;
    private TextView mainNameText;
    private TextView subNameText;
    private TextView midNameText;
    private TextView rightNameText;
    private TextView leftNameText;
    private Random random;
    private boolean isLoaded;
    private ImageView ivCountdown;
    private TXLivePlayer livePlayer;
    private TXLivePusher livePusher;
    private TXLivePushConfig livePushConfig;
    private List<UserInfo> userList;
    private List<UserInfo> pendingUsers;
    private String roomId;
    private String roomName;
    private String firstPlayerName;
    private String secondPlayerName;
    private String avatarUrl;
    private String secondPlayerId;
    private String firstPlayerId;
    //歌手 1是主播 2是副播
    private int role;
    /**
     * 标记当前进行的阶段，用来标识是哪个时间段
     */
    private int stage;
    /**
     * Becomes true only when requestMix gets code "0". After that, play event 2002 is ignored,
     * role 1 drops any further MSG_BATTLE_POST_MIX, and the stage 0 end listener may start the
     * preparation stage by itself.
     */
    private boolean finished;
    /**
     * Blocks both vote buttons while true. It is set after a vote, or when the stored signature
     * shows this round was already voted. It is cleared when the dialog opens unvoted, when the
     * dialog's own close timer fires, or when a viewer's final round-3 count closes the dialog.
     */
    private boolean voteLocked;
    /**
     * The match timer. Its tick and end listeners are attached once in initCountdown, so every
     * countdown2.start call in this class leads into the stage switch there when it ends.
     */
    private BattleCountdown countdown2;
    /**
     * Secondary timer view. It is only given matchDuration as a display value in initShareViews
     * and is shown or hidden by buildConfigParams.
     */
    private BattleCountdown countdownTemp;
    /**
     * Battle start in milliseconds (start_time times 1000). It sets the length of the first
     * countdown and is also passed into every vote signature.
     */
    private long timestamp;
    /**
     * Last vote progress value. Role 1 computes it in the tick listener, and other roles read it
     * from the second field of a MSG_BATTLE_COMPETITION_SITUATION message.
     */
    private int percent;
    private String shareUrl;
    private String sharePlayerName;
    /**
     * Id of the player this device last voted for. subscribeShareResult posts that vote again when
     * a share response arrives while the vote success dialog is open.
     */
    private String votedUser;
    private StringBuilder signBuffer;
    private View gunView;
    /**
     * Counters that tagHandler raises every 5 s and that MSG_NORMAL_SUB resets to 0. At 2 or more,
     * the gray labels for that side show. Example: with no MSG_NORMAL_SUB for 10 s, two ticks
     * raise A from 0 to 2 and the left labels appear.
     */
    private int voteCountA;
    private int voteCountB;
    /**
     * Set on role 1 when the stage 0 countdown ends. requestMix reads it, so preparation starts
     * from whichever finishes last: the countdown or the mix.
     */
    private boolean countdownDone;
    private String avatarA;
    private String avatarB;
    private VolumeView volumeView;
    /**
     * Role 1 flag set by push event 1002. While it is true, each arriving MSG_BATTLE gets a
     * MSG_BATTLE reply and a startPlay call. Nothing in this class sets it back to false.
     */
    private boolean replyPending;
    /**
     * Role 1 flag set by play event 2002 while the mix has not yet succeeded. A
     * MSG_BATTLE_POST_MIX that arrives while it is true gets a reply and a requestMix call.
     */
    private boolean mixPending;
    private int retryCount;
    /**
     * Role 2 runnable that resends status 6 every second once the push has started. The MSG_BATTLE
     * reply removes it, and playback of role 1's stream starts at that point.
     */
    private Runnable startPlayTask;
    /**
     * Role 2 runnable that resends status 7 every second once playback has started. It stops when
     * a MSG_BATTLE_POST_MIX arrives.
     */
    private Runnable postMixTask;
    private int useGiftId;
    private List<Integer> giftIds;
    private List<String> giftNames;
    /**
     * 倒计时回调所处的阶段：1、3 为双方说话，2 为投票，4、5 为准备
     */
    private int phase;
    private List<Integer> scoreList;
    private BattleInfo.ExtraInfo extraInfo;
    private int scoreA;
    private int scoreB;
    private List<String> speakerQueue;
    private int giftIndex;
    private DeleteDialog deleteDialog;
    private VoteDialog voteDialog;
    private VoteSuccessDialog voteSuccessDialog;
    /**
     * Time in ms of the last intro started by message 0 of gunIntroScheduler. The next such intro
     * needs a random 6 to 10 s to have passed since this time.
     */
    private long lastSpeakTime;
    private View battleView;
    private String eventType;
    //直播间组id
    private String opponentId;
    private String shareType;
    /**
     * Preferences that hold the local user id, nickname and head URL. Per round, they also hold
     * the stored vote signature and, under that signature as key, the id of the player voted for.
     */
    private AppPreferences voteStore;
    /**
     * Pixel offsets from measureLayout between the centre of each small avatar and the centre of
     * its target head. startEntranceAnimation uses them as translation targets.
     */
    private int leftOffsetX;
    private int leftOffsetY;
    private int rightOffsetX;
    private int rightOffsetY;
    private int vsHeadWidth;
    private int rightHeadWidth;
    private int midHeadWidth;
    private int midHeadHeight;
    /**
     * Width ratios from measureLayout, used as scale targets. A ratio of 2.0 doubles an avatar
     * layout as it moves into place.
     */
    private float leftScale;
    private float rightScale;
    /**
     * Name label offsets, centre to centre: the main name to the middle name, and the sub name to
     * the right name. Stage 2 of the entrance animation uses them crosswise with X negated.
     */
    private float leftMarkOffsetX;
    private float leftMarkOffsetY;
    private float leftTagOffsetX;
    private float leftTagOffsetY;
    private Handler sceneHandler;
    private Subscription roomSubscription;
    private Subscription infoSubscription;
    private Subscription giftSubscription;
    private Subscription chatSubscription;
    private Subscription messageSubscription;
    private Subscription countdownSubscription;
    private Subscription reportSubscription;
    private Subscription usersSubscription;
    private Subscription resultSubscription;
    private Subscription alertSubscription;
    private Subscription confirmSubscription;
    private ApiService apiClient;
    private BattleMessenger battleMessenger;
    private String userId;
    /**
     * Reused builder handed to ListUtil and BattleStatusUtil for each outgoing round, status or
     * vote message.
     */
    private StringBuilder messageBuilder;
    private String avatarGroupId;
    private TextView tvTitle;
    private TextView onlineNumText;
    private TextView aggregateScoreText;
    private ImageView avatarLeft;
    private ImageView avatarRight;
    private ImageView avatarExtra;
    private int defaultScore = 100;
    private final int battleType = 0;
    /**
     * Taps left before a gun intro. It starts at 20, each tap on the gun or the bottom bar lowers
     * it by one, and it is reset to 20 when it reaches zero.
     */
    private int countdown = 20;
    /**
     * Speaking turn length in ms. countdownDuration (20000) is the vote window and also the delay
     * before the vote dialog closes itself. pauseDuration (6000) is the gap between turns and
     * before each round.
     */
    private int matchDuration = 45000;
    private int countdownDuration = 20000;
    private int pauseDuration = 6000;
    /**
     * bgmVolume is used by role 1's preparation stages, and bgmVolume2 when role 2 starts the
     * backing track before its turn. In both cases the mic is held at 0 until the turn begins and
     * micVolume is set.
     */
    private float bgmVolume = 0.5f;
    private float bgmVolume2 = 0.85f;
    private float micVolume = 2.0f;
    private String firstPlayerAvatarUrl = "";
    private String secondPlayerAvatarUrl = "";

    /**
     * Checked on API 23 and up before the IM login. If any of them is denied, a dialog offers the
     * app settings, and initConversation is not called on this screen.
     */
    private String[] permissions = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    };

    /**
     * Plain delay handlers. delayHandler and countdownHandler hide countdown images and close the
     * vote dialog. startHandler and postMixHandler repost the role 2 handshake runnables.
     * onDestroy clears the first two with removeCallbacksAndMessages.
     */
    private Handler delayHandler = new Handler();
    private Handler countdownHandler = new Handler();
    private Handler startHandler = new Handler();
    private Handler postMixHandler = new Handler();
    /**
     * Heartbeat loop for the two players, started by onJoinGroupCallback. Each message sends one
     * heartbeat and queues the next one 5 s later. The field check stops the loop once onDestroy
     * has set the field to null.
     */
    private Handler heartHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (battleMessenger != null) {
                battleMessenger.sendHeartbeat("");
            }
            if (heartHandler != null) {
                Log.e(TAG, "mHeartHandler.sendEmptyMessageDelayed");
                heartHandler.sendEmptyMessageDelayed(0, 5000);
            }
        }
    };

    /**
     * Runs every 5 s once startBattle has queued it. Role 2 checks only side A, role 1 only side
     * B, and viewers both sides. The middle label follows side A only in phase 1 and side B only
     * in phase 3.
     */
    private Handler tagHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (role == 2) {
                voteCountA++;
                if (voteCountA >= 2) {
                    grayOneText.setVisibility(View.VISIBLE);
                    grayLeftText.setVisibility(View.VISIBLE);
                    if (phase == 1) {
                        grayMidText.setVisibility(View.VISIBLE);
                        grayMidText.setText(R.string.come_soon);
                    }

                } else {
                    grayOneText.setVisibility(View.INVISIBLE);
                    grayLeftText.setVisibility(View.INVISIBLE);
                    if (phase == 1) {
                        grayMidText.setVisibility(View.INVISIBLE);
                    }
                }
            } else if (role == 1) {
                voteCountB++;
                if (voteCountB >= 2) {
                    grayTwoText.setVisibility(View.VISIBLE);
                    grayRightText.setVisibility(View.VISIBLE);
                    if (phase == 3)  {
                        grayMidText.setVisibility(View.VISIBLE);
                        grayMidText.setText(R.string.come_soon);
                    }
                } else {
                    grayTwoText.setVisibility(View.INVISIBLE);
                    grayRightText.setVisibility(View.INVISIBLE);
                    if (phase == 3)  {
                        grayMidText.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                // Viewers raise both counters together and apply the same two-tick rule to each
                // side on its own.
                voteCountA++;
                voteCountB++;
                if (voteCountA >= 2) {
                    grayOneText.setVisibility(View.VISIBLE);
                    grayLeftText.setVisibility(View.VISIBLE);
                    if (phase == 1) {
                        grayMidText.setVisibility(View.VISIBLE);
                        grayMidText.setText(R.string.come_soon);
                    }
                } else {
                    grayOneText.setVisibility(View.INVISIBLE);
                    grayLeftText.setVisibility(View.INVISIBLE);
                    if (phase == 1) {
                        grayMidText.setVisibility(View.INVISIBLE);
                    }
                }
                if (voteCountB >= 2) {
                    grayTwoText.setVisibility(View.VISIBLE);
                    grayRightText.setVisibility(View.VISIBLE);
                    if (phase == 3)  {
                        grayMidText.setVisibility(View.VISIBLE);
                        grayMidText.setText(R.string.come_soon);
                    }
                } else {
                    grayTwoText.setVisibility(View.INVISIBLE);
                    grayRightText.setVisibility(View.INVISIBLE);
                    if (phase == 3)  {
                        grayMidText.setVisibility(View.INVISIBLE);
                    }
                }
            }

            if (tagHandler != null) {
                tagHandler.sendEmptyMessageDelayed(0, 5000);
            }
        }
    };

    /**
     * Two message kinds drive the gun intro. what 0 plays one intro for each speakerQueue entry,
     * spaced by a random delay. what 1 comes from the tap counter and waits in 1 s steps until
     * canVote is true.
     */
    private Handler gunIntroScheduler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                case 0:
                    // Message 0 does nothing when speakerQueue is empty. In that case it is not
                    // queued again, and the loop ends.
                    if (ListUtil.isNotEmpty(speakerQueue)) {
                        //当前时间-上一次执行时间
                        long curTime = System.currentTimeMillis();
                        // nextInt(5) gives 0 to 4, so time is 6 to 10 s. Example: a draw of 2
                        // needs 8000 ms since lastSpeakTime, and the next check is queued 8 s
                        // later. If too little time has passed, nothing is queued.
                        int time = new Random().nextInt(5) + 6;
                        if (curTime - lastSpeakTime >= time * 1000) {
                            lastSpeakTime = curTime;
                            // The entry is removed before the intro plays, so each entry gives
                            // exactly one intro.
                            speakerQueue.remove(0);
                            playGunIntro(battleView);
                            if (gunIntroScheduler != null) {
                                gunIntroScheduler.sendEmptyMessageDelayed(0, time * 1000);
                            }
                        }
                    }
                    break;
                case 1:
                    // canVote is false from playGunIntro until that intro's message 3. A trigger
                    // during an intro is therefore retried every second, not run as a second
                    // overlapping intro.
                    if (canVote) {
                        playGunIntro(battleView);
                    } else {
                        if (gunIntroScheduler != null) {
                            gunIntroScheduler.sendEmptyMessageDelayed(1, 1000);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Level loop for the volume bars, running from startVolumeAnimation until stopVolumeAnimation.
     * The next message is queued before setVolume, and each level is random from 0 to one less
     * than 20 dp in pixels.
     */
    private Handler volumeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            volumeHandler.sendEmptyMessageDelayed(0, 50);
            volumeView.setVolume(random.nextInt(ViewUtils.dp2px(BattleMicActivity.this, 20)));
        }
    };

    /**
     * Hides the preparation banner. showPrepareView queues it 1.5 s after the banner shows image 1
     * or 0.
     */
    private Handler prepareHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            layoutPrepare.setVisibility(View.GONE);
        }
    };

    /**
     * Start values for the next animateHeadsTransition call, which overwrites them with its own
     * targets. They begin at scale 1 and offset 0, the avatars' laid-out position.
     */
    private float leftScaleFrom = 1.0f;
    private float leftXFrom = 0.0f;
    private float leftYFrom = 0.0f;
    private float rightScaleFrom = 1.0f;
    private float rightXFrom = 0.0f;
    private float subNameXFrom = 0.0f;
    private float subNameYFrom = 0.0f;
    private float mainNameXFrom = 0.0f;
    private float mainNameYFrom = 0.0f;
    private float rightYFrom = 0.0f;
    /**
     * Starts as true, so a what 1 message to gunIntroScheduler animates at once unless voting has
     * been disabled first.
     */
    private boolean canVote = true;

    /**
     * Welcome ticker driven by showCountdown. Each message takes the next user from userList. When
     * the list is empty, getShuffledUsers refills it from the pool and the same message is sent
     * again at once.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Message 0 shows the first name, adds it to chat, and hands over to message 1,
                // which runs every 100 ms.
                case 0:
                    if (ListUtil.isNotEmpty(userList)) {
                        if (resultHandler != null) {
                            resultHandler.sendEmptyMessageDelayed(1, 100);
                        }
                        UserInfo userInfo = userList.remove(0);
                        if (userInfo != null) {
                            countdownText.setText(Html.fromHtml(TextFormatUtils.buildWelcomeText(BattleMicActivity.this, userInfo.getNickname())));
                            addChatUser(userInfo.getNickname());
                        }
                    } else {
                        // The list is refilled before the retry, so the resent message finds users
                        // as long as the pool has any.
                        getShuffledUsers();
                        if (resultHandler != null) {
                            resultHandler.sendEmptyMessage(0);
                        }
                    }
                    break;
                // Message 1 cycles names on screen every 100 ms without adding chat lines, which
                // gives a rolling effect until message 2 cancels it.
                case 1:
                    if (ListUtil.isNotEmpty(userList)) {
                        if (resultHandler != null) {
                            resultHandler.sendEmptyMessageDelayed(1, 100);
                        }
                        UserInfo userInfo = userList.remove(0);
                        if (userInfo != null) {
                            countdownText.setText(Html.fromHtml(TextFormatUtils.buildWelcomeText(BattleMicActivity.this, userInfo.getNickname())));
                        }
                    } else {
                        getShuffledUsers();
                        if (resultHandler != null) {
                            resultHandler.sendEmptyMessage(1);
                        }
                    }
                    break;
                // Message 2 cancels the 0 and 1 cycle and settles on one more name, which is also
                // added to chat. Timeline from showCountdown: a name at 0 ms, new names about
                // every 100 ms, the final name at 400 ms, and the text hidden at 500 ms.
                case 2:
                    if (resultHandler != null) {
                        resultHandler.removeMessages(0);
                        resultHandler.removeMessages(1);
                    }
                    if (ListUtil.isNotEmpty(userList)) {
                        UserInfo userInfo = userList.remove(0);
                        if (userInfo != null) {
                            countdownText.setText(Html.fromHtml(TextFormatUtils.buildWelcomeText(BattleMicActivity.this, userInfo.getNickname())));
                            addChatUser(userInfo.getNickname());
                        }
                    } else {
                        getShuffledUsers();
                        if (resultHandler != null) {
                            resultHandler.sendEmptyMessage(2);
                        }
                    }
                    break;
                // Message 3 ends the show. It cancels any pending 2 or 3 and hides the ticker
                // text.
                case 3:
                    if (resultHandler != null) {
                        resultHandler.removeMessages(2);
                        resultHandler.removeMessages(3);
                    }
                    countdownText.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    };

    // Repeats every 5 to 7 seconds at random
    private Handler countdownShowHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (countdownShowHandler != null) {
                    countdownShowHandler.sendEmptyMessageDelayed(0, (new Random().nextInt(3) + 5) * 1000);
                }
                showCountdown();
            }
        }
    };

    /**
     * Online-count loop. The next message is queued before the request is made, so a slow reply
     * does not push back the next refresh.
     */
    private Handler onlineCountHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (onlineCountHandler != null) {
                    onlineCountHandler.sendEmptyMessageDelayed(0, 5000);
                }
                loadOnlineCount();
            }
        }
    };
    private final int presetValue = 0;
    private List<String> tagNames;
    private List<Integer> indexList;
    //当前轮数
    //当前轮次
    /**
     * 标识当前为第几轮
     */
    private int round;
    private Handler countdownHandler3;
    /**
     * 每轮播放的背景音乐
     */
    private String bgmRound1;
    private String bgmRound2;
    private String bgmRound3;
    private ImageView firstIcon;
    private FrameLayout layoutContainer;
    private String pushUrl;
    private String playUrl;
    private String fallbackPlayUrl;
    private LRecyclerViewAdapter messageListAdapter;
    private List<String> nameList;
    private Subscription statusSubscription;
    private Subscription statusReportSubscription;
    private Subscription musicDownloadSubscription;
    private int giftKeyIndex;
    private Subscription voteSubscription;
    // 用户自定义消息类型
    public static final int MSG_BATTLE = 6; //battle 对战
    public static final int MSG_BATTLE_POST_MIX = 7; //混音
    public static final int MSG_BATTLE_TIME = 8; //时间
    public static final int MSG_BATTLE_GIFT = 9; //送礼
    public static final int MSG_BATTLE_COMPETITION_SITUATION = 10; //battle比分

    /**
     * Group message that resets the side counters raised by tagHandler. Which counter is reset
     * depends on this device's role and, for viewers, on the sender.
     */
    public static final int MSG_NORMAL_SUB = 11;
    private RapperPopup exitGuard;
    private FrameLayout frameLayout;
    private FrameLayout container;
    private VoteDialog votePanel;
    /**
     * Rounds won by the first (main) and second (sub) player. updateVotes counts each round once,
     * when percent reaches 100. lastCountedRound holds the last round counted, so repeated final
     * fetches for the same round do not count it twice.
     */
    private int mainWins;
    private int subWins;
    private int lastCountedRound;
    private boolean listFilled;

    private GiftPopup giftPanel;
    private DeleteDialog giveUpDialog;
    private List<Integer> volumeList;

    private Subscription enterSubscription;
    private Subscription mixSubscription;
    /**
     * Offset used by the tick listener. second is the seconds left plus RESTART_COUNT_DOWN minus
     * 3, which is plus 2, and each image index subtracts the same 2 again. Example: 4000 ms left
     * gives second 6 and image index 4.
     */
    private static final int RESTART_COUNT_DOWN = 5;
    private FrameLayout frameContainer;
    private Subscription eventSubscription;
    private ImageView ivSecondHead;
    private ImageView ivIcon;
    private GunPopup gunPopup;
    private FrameLayout frameRightPanel;
    private ValueAnimator pendingAnimator;
    private TextView tvHint;
    private FinishDialog finishDialog;
    private int screenWidth;
    private int screenHeight;
    private String url;
    private String firstAvatarUrl;
    private String secondAvatarUrl;
    private FrameLayout contentLayout;
    private ImageView rightIcon;
    private Handler introHandler;
    private int floatOffset;
    private View leftView1;
    private Subscription onlineCountSubscription;
    private Subscription shareRespSubscription;
    private VoteSuccessDialog resultDialog;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_battle_mic;
    }

    /**
     * Binds every view by id and routes taps on the two share icons, the gift icon, the gun, the
     * bottom bar and the close button to onClick. No data is set here.
     */
    @Override
    protected void initViews() {
        // The flag is cleared again in onDestroy.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        messageBuilder = new StringBuilder();
        signBuffer = new StringBuilder();
        countdown2 = (BattleCountdown) findViewById(R.id.chronometer);
        countdownTemp = (BattleCountdown) findViewById(R.id.chronometer_temp);
        tvHint = findViewById(R.id.tv_hint);

        battleView = findViewById(R.id.rl_root);
        //中间文字
        tvTitle = findViewById(R.id.tv_vs);
        //总比分
        aggregateScoreText = findViewById(R.id.tv_aggregate_score);
        grayOneText = findViewById(R.id.tv_gray_one);
        grayTwoText = findViewById(R.id.tv_gray_two);
        grayMidText = findViewById(R.id.tv_gray_mid);
        grayLeftText = findViewById(R.id.tv_gray_left);
        grayRightText = findViewById(R.id.tv_gray_right);
        mainNameText = findViewById(R.id.tv_main_name);
        subNameText = findViewById(R.id.tv_sub_name);
        midNameText = findViewById(R.id.tv_mid_name);
        rightNameText = findViewById(R.id.tv_right_name);
        leftNameText = findViewById(R.id.tv_left_name);
        avatarLeft = findViewById(R.id.iv_head_one);
        avatarRight = findViewById(R.id.iv_head_two);
        rightShareImage = findViewById(R.id.iv_right_share);
        ivCountdown = findViewById(R.id.iv_time);
        avatarExtra = findViewById(R.id.iv_red);
        blueImage = findViewById(R.id.iv_blue);
        messageList = findViewById(R.id.rv_msg);
        layoutLeftAvatar = findViewById(R.id.rl_main);
        layoutRightAvatar = findViewById(R.id.rl_sub);
        layoutVsPanel = findViewById(R.id.rl_middle);
        frameLeft = findViewById(R.id.fl_left);
        frameLeftPanel = findViewById(R.id.fl_right);
        frameResultPanel = findViewById(R.id.fl_vv);
        ivLeftHead = findViewById(R.id.iv_head_mid);
        gunIcon = findViewById(R.id.iv_mid);
        giftIcon = findViewById(R.id.iv_head_left);
        leftImage = findViewById(R.id.iv_left);
        ivRightHead = findViewById(R.id.iv_head_right);
        ivHeadExtra = findViewById(R.id.iv_right);
        ivFlash = findViewById(R.id.iv_vs);
        countText = findViewById(R.id.tv_gun_num);
        onlineNumText = findViewById(R.id.tv_online_num);
        countdownText = findViewById(R.id.tv_user);
        volumeView = findViewById(R.id.vv);
        floatIcon = findViewById(R.id.iv_money);
        bigGunImage = findViewById(R.id.iv_big_gun);
        favorLayout = findViewById(R.id.fl_zan);
        giftAnimLayout = findViewById(R.id.gift_layout);
        layoutPrepare = findViewById(R.id.ll_toast);
        ivPrepareAction = findViewById(R.id.iv_show);
        countDownImage = findViewById(R.id.iv_count_down);
        gunView = findViewById(R.id.iv_gun);
        bottomLayout = findViewById(R.id.rl_bottom);
        battleShareImage = findViewById(R.id.iv_battle_share);
        battleShareImage.setOnClickListener(this);
        findViewById(R.id.iv_gift).setOnClickListener(this);
        gunView.setOnClickListener(this);
        bottomLayout.setOnClickListener(this);
        findViewById(R.id.iv_close).setOnClickListener(this);
        rightShareImage.setOnClickListener(this);

    }

    @Override
    protected void initShareViews() {
        // Shows the full 45 s turn length on the secondary timer before any turn has started.
        countdownTemp.updateShow(matchDuration);
        final ViewTreeObserver viewTreeObserver = avatarLeft.getViewTreeObserver();
        aggregateScoreText.setText(String.format(getResources().getString(R.string.aggregate_score), 0, 0));
        // Avatar positions exist only after layout, so measureLayout waits for the first global
        // layout pass. The listener removes itself so the offsets are measured once.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                avatarLeft.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                measureLayout();
            }
        });
        // The tick and end listeners are attached here, before countdown2 is started further down.
        initCountdown();
        initGiftLayout();
        // The lists are created before initChatList, whose adapter wraps chatList, and before
        // loadUsers fills pendingUsers.
        chatList = new ArrayList<>();
        indexList = new ArrayList<>();
        tagNames = new ArrayList<>();
        scoreList = new ArrayList<>();
        nameList = new ArrayList<>();
        userList = new ArrayList<>();
        pendingUsers = new ArrayList<>();
        random = new Random();
        initChatList();
        battleInfo = (BattleInfo) getIntent().getSerializableExtra("battle_info");
        // Without battle_info nothing else can run. The screen closes before any network, stream
        // or IM set-up.
        if (battleInfo == null) {
            finish();
            return;
        }
        List<String> beat_url = battleInfo.getBeat_url();
        apiClient = ApiClient.getRetrofit(this).create(ApiService.class);
        // Each beat URL is cached to a file whose path is recorded for its round (index 0 to 2)
        // before the download finishes.
        if (ListUtil.isNotEmpty(beat_url)) {
            for (int i = 0; i < beat_url.size(); i++) {
                downloadMusic(beat_url.get(i), i);
            }
        }
        // start_time is in seconds.
        timestamp = battleInfo.getStart_time() * 1000;
        long now_time = getIntent().getLongExtra("time", 0);
        long current_time = System.currentTimeMillis();
        // time from the intent is added to the device clock as an offset in ms. Example:
        // start_time 1000 s gives timestamp 1,000,000. With time 0 and a clock of 990,000, the
        // first countdown lasts 10,000 ms. A start that has already passed gives a 1 s countdown,
        // so stage 0 ends almost at once.
        long countdown = timestamp - (now_time + current_time);
        if (timestamp > now_time + current_time) {
            countdown2.start(countdown);
        } else {
            countdown2.start(1000L);
        }
        // userId must be set before bindBattleInfo, which compares it with both players' ids.
        voteStore = AppPreferences.getInstance(getApplicationContext());
        userId = voteStore.getUserId();
        bindBattleInfo(battleInfo);
        // loadUsers fills the welcome ticker pool. initLivePlayers creates the pusher and player
        // that startBattle starts later.
        loadUsers();
        initLivePlayers();
        // On API 23 and up, the IM set-up and therefore startBattle wait for all three
        // permissions. On a denial, a dialog offers the app settings, and the match does not start
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermissions(permissions, new BaseActivity.PermissionCallback() {

                @Override
                public void onGranted() {
                    initConversation();
                }

                @RequiresApi(api = Build.VERSION_CODES.M)
                @Override
                public void onDenied() {
                    showPermissionDialog(getResources().getString(R.string.request_all_permission), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    ActivityLauncher.openManageApplications(BattleMicActivity.this);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            }
                    );
                }
            });
        } else {
            initConversation();
        }
    }

    /**
     * Gift animation area settings: at most 5 * 4 = 20 gifts on screen, each shown for 1 s.
     */
    private void initGiftLayout() {
        giftAnimLayout.setMaxShowCount(5 * 4);
        giftAnimLayout.setMustAnimHide(true);
        giftAnimLayout.setAllowAcrossAnimBug(false);
        giftAnimLayout.setThanQueueClearFirstAndNotAddQueue(false);
        giftAnimLayout.setAcrossDValue(1);
        giftAnimLayout.setShowDuration(1000);
        // giftKeyIndex grows with every key, so two identical gifts from the same user still get
        // different keys. Example: icon res + user id + 7, then + 8.
        giftAnimLayout.setKeyGenerationRuleHolder(new GiftAnimLayout.KeyGenerationRule() {
            @Override
            public String generateKey(GiftIconProvider iconProvider, GiftUserInfo userInfo) {
                return iconProvider.getIconRes() + userInfo.getUserId() + (giftKeyIndex++);
            }
        });

        giftAnimLayout.setThanMaxShowClearZero(true);
    }

    /**
     * A ChatHeadView header sits before the chat rows. Pull refresh and load more are off, so the
     * list only grows through addChatItem and addChatUser.
     */
    private void initChatList() {
        chatAdapter = new ChatAdapter(this, chatList);
        messageListAdapter = new LRecyclerViewAdapter(chatAdapter);
        final ChatHeadView view = new ChatHeadView(this);
        messageListAdapter.addHeaderView(view);
        messageList.setAdapter(messageListAdapter);
        messageList.setLayoutManager(new NoBugLinearLayoutManager(this));
        messageList.setPullRefreshEnabled(false);
        messageList.setLoadMoreEnabled(false);
    }

    private void initLivePlayers() {
        livePlayer = new TXLivePlayer(this);
        livePlayer.setPlayListener(new ITXLivePlayListener() {
            @Override
            public void onPlayEvent(int i, Bundle bundle) {
                Log.e("BattleMicActivity", "onPlayEvent i " + i);
                // Play event 2002 while the mix has not succeeded. Role 2 sends status 7, the same
                // number as MSG_BATTLE_POST_MIX, now and then every second until role 1 answers.
                // Role 1 only sets mixPending and waits for that message.
                if (i == 2002) {
                    if (!finished) {
                        if (role == 2) {
                            if (battleMessenger != null) {
                                battleMessenger.sendStatus(opponentId, 7, "成功");
                            }
                            // The runnable is built once and reused. The field is nulled when the
                            // answer arrives, so a later 2002 builds a fresh one.
                            if (postMixTask == null) {
                                postMixTask = new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.e("BattleMicActivity", "mSubMicHandler send ");
                                        if (battleMessenger != null) {
                                            battleMessenger.sendStatus(opponentId, 7, "成功");
                                        }
                                        postMixHandler.postDelayed(this, 1000);
                                    }
                                };
                            }
                            postMixHandler.postDelayed(postMixTask, 1000);
                        } else if (role == 1) {
                            mixPending = true;
                        }
                    }
                } else if (i != 2103 && (i == -2301 || i == -2302 || i == -2303 || i == 3005 || i == 3001 || i == 3002 || i == 3003 || i == 2102)) {
                    //如果是主播 或者副播 则开始重新开启播放
                    if (role == 2) {
                        // For the listed play events, a player restarts the other player's stream.
                        // BGM is resumed only in the phases where this device plays it: phases 3
                        // and 5 on role 2, phases 1 and 4 on role 1. A viewer restarts the
                        // fallback URL only if one was set.
                        livePlayer.startPlay(playUrl, 5);
                        if (phase == 3 || phase == 5) {
                            livePusher.resumeBGM();
                        }
                    } else if (role == 1) {
                        livePlayer.startPlay(playUrl, 5);
                        if (phase == 1 || phase == 4) {
                            livePusher.resumeBGM();
                        }
                    } else {
                        if (!TextUtils.isEmpty(fallbackPlayUrl)) {
                            livePlayer.startPlay(fallbackPlayUrl, 0);
                        }
                    }
                }
            }

            @Override
            public void onNetStatus(Bundle bundle) {
            }
        });
        // The pusher is audio only and starts muted. It stays muted until a preparation or turn
        // step calls setMute(false).
        livePusher = new TXLivePusher(this);
        livePushConfig = new TXLivePushConfig();
        livePushConfig.enablePureAudioPush(true);
        livePusher.setConfig(livePushConfig);
        livePusher.setPushListener(new ITXLivePushListener() {
            @Override
            public void onPushEvent(int i, Bundle bundle) {
                Log.e("BattleMicActivity", "onPushEvent i " + i);
                // Push event 1002 starts the handshake. Role 2 sends status 6, the same number as
                // MSG_BATTLE, now and then every second through startPlayTask until role 1's
                // MSG_BATTLE reply arrives. Role 1 only sets replyPending.
                if (i == 1002) {
                    if (role == 2) {
                        if (battleMessenger != null) {
                            battleMessenger.sendStatus(opponentId, 6, "成功");
                        }
                        if (startPlayTask == null) {
                            startPlayTask = new Runnable() {
                                @Override
                                public void run() {
                                    Log.e("BattleMicActivity", "mSubPushRun send ");
                                    if (battleMessenger != null) {
                                        battleMessenger.sendStatus(opponentId, 6, "成功");
                                    }
                                    startHandler.postDelayed(this, 1000);
                                }
                            };
                        }
                        startHandler.postDelayed(startPlayTask, 1000);
                    } else if (role == 1) {
                        replyPending = true;
                    }
                } else if (i == -1307 || i == -1304 || i == -1302 || i == -1304 || i == -1303 || i == -1306) {
                    if (role == 2) {
                        // For the listed push events, the quality is set again: 5 on role 2 and 4
                        // on role 1. These are the same values applied when the MSG_BATTLE
                        // handshake completes.
                        livePusher.setVideoQuality(5, false, false);
                    } else if (role == 1) {
                        livePusher.setVideoQuality(4, false, false);
                    }
                }
            }

            @Override
            public void onNetStatus(Bundle bundle) {
            }
        });
        livePusher.setMute(true);
        // Registered here, so a share response can post the vote again while the vote success
        // dialog is open.
        subscribeShareResult();
    }

    private void initConversation() {
        //初始化消息
        ConversationNotifier.init();
        // The room's messages go through the IM group, so it logs in to IM first with the battle user sig, as the
        // other battle screens do (BattleMicActivity1/2, BattleControlActivity); the room opens either way.
        apiClient.getUserSign("api/battles/usersig").compose(getRxTransformer()).subscribe(new Subscriber<HttpResult<UserSign>>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                ToastUtils.showToast(BattleMicActivity.this, "获取登录sign失败");
                setupImCallbacks();
            }

            @Override
            public void onNext(HttpResult<UserSign> result) {
                ImLoginHelper.login(voteStore.getUserId(), result.getData().getUsersig(), new TIMCallBack() {
                    @Override
                    public void onError(int code, String desc) {
                        setupImCallbacks();
                    }

                    @Override
                    public void onSuccess() {
                        setupImCallbacks();
                    }
                });
            }
        });
    }

    private void bindBattleInfo(BattleInfo battleInfo) {
        // Role comes from the local user id. Role 1 is user1 and role 2 is user2, and for both
        // opponentId is set to the other player's id, which status messages are sent to. Anyone
        // else is a viewer (role 0), and opponentId stays unset.
        if (userId.equals(battleInfo.getUser1_id())) {
            opponentId = battleInfo.getUser2_id();
            role = 1;
        } else if (userId.equals(battleInfo.getUser2_id())) {
            opponentId = battleInfo.getUser1_id();
            role = 2;
        } else {
            role = 0;
        }
        firstPlayerId = battleInfo.getUser1_id();
        secondPlayerId = battleInfo.getUser2_id();
        firstPlayerAvatarUrl = battleInfo.getUser1_avatar_url();
        secondPlayerAvatarUrl = battleInfo.getUser2_avatar_url();
        firstPlayerName = battleInfo.getUser1_name();
        secondPlayerName = battleInfo.getUser2_name();
        // Names are cut to 8 characters by ListUtil.ellipsize. The first name goes to the main and
        // left labels, and the second name to the sub and right labels.
        if (!TextUtils.isEmpty(firstPlayerName)) {
            mainNameText.setText(ListUtil.ellipsize(8, firstPlayerName));
            leftNameText.setText(ListUtil.ellipsize(8, firstPlayerName));
        }
        if (!TextUtils.isEmpty(secondPlayerName)) {
            subNameText.setText(ListUtil.ellipsize(8, secondPlayerName));
            rightNameText.setText(ListUtil.ellipsize(8, secondPlayerName));
        }
        tvTitle.setText(battleInfo.getTitle());
        // A fixed 5000 is shown at first. loadOnlineCount is the only other code in this class
        // that writes this label.
        onlineNumText.setText(String.format(getResources().getString(R.string.online_num), 5000));
        // Only viewers see the battle share icon. Players still have the right share icon, which
        // also offers the report entry.
        if (role == 2 || role == 1) {
            battleShareImage.setVisibility(View.INVISIBLE);
        } else {
            battleShareImage.setVisibility(View.VISIBLE);
        }
        // The left slots (avatarLeft, giftIcon) get the first player and the right slots
        // (avatarRight, ivRightHead) the second. The end of entrance stage 2 later reloads
        // ivLeftHead and giftIcon the other way round.
        GlideUtils.loadCircleImage(this, firstPlayerAvatarUrl, avatarLeft, R.mipmap.ic_default_circle_head);
        GlideUtils.loadCircleImage(this, secondPlayerAvatarUrl, avatarRight, R.mipmap.ic_default_circle_head);
        GlideUtils.loadCircleImage(this, secondPlayerAvatarUrl, ivRightHead, R.mipmap.ic_default_circle_head);
        GlideUtils.loadCircleImage(this, firstPlayerAvatarUrl, giftIcon, R.mipmap.ic_default_circle_head);
    }

    /**
     * Called from setupImCallbacks once the IM step is over, whether it succeeded or failed. It
     * joins the room, starts the streams for this role, posts the opening narration and starts the
     * side-label loop.
     */
    private void startBattle() {
        extraInfo = battleInfo.getExtra();
        BattleInfo.ShareBean share = battleInfo.getShare();
        if (share != null) {
            shareUrl = share.getUrl();
        }
        // b_id is the room id for IM and for every battle API call. It must be set before joinRoom
        // and before any status, vote, count or mix request.
        roomId = battleInfo.getB_id();
        if (battleMessenger != null) {
            battleMessenger.joinRoom(roomId);
        }
        int status = battleInfo.getStatus();
        if (status == 0 || status == 1) {
            countdown2.setVisibility(View.GONE);
        } else {
            countdown2.setVisibility(View.VISIBLE);
        }
        countdown2.setVisibility(View.VISIBLE);
        // push_url holds one URL per player: index 0 for user1 and index 1 for user2. Each player
        // pushes its own entry and plays the other's, which sets playUrl for the handshake and for
        // stream recovery.
        if (userId.equals(battleInfo.getUser1_id())) {
            pushUrl = battleInfo.getPush_url().get(0);
            livePusher.startPusher(pushUrl);
            playUrl = battleInfo.getPush_url().get(1);
        } else if (userId.equals(battleInfo.getUser2_id())) {
            pushUrl = battleInfo.getPush_url().get(1);
            opponentId = battleInfo.getUser1_id();
            playUrl = battleInfo.getPush_url().get(0);
            livePusher.startPusher(pushUrl);
        } else {
            // Anyone else listens only to the first play_url. Because fetchBattleStatus runs once
            // here, a viewer who joins mid-round gets the current speaker or vote dialog.
            role = 0;
            List<String> play_url = battleInfo.getPlay_url();
            if (ListUtil.isNotEmpty(play_url)) {
                fallbackPlayUrl = play_url.get(0);
                livePlayer.startPlay(fallbackPlayUrl, 0);
            }
            fetchBattleStatus();
        }
        // The match type text in extra picks the welcome line. Any other desc, or no extra at all,
        // adds none.
        if (extraInfo != null) {
            if ("积分赛".equals(extraInfo.getDesc())) {
                //积分赛
                addChatItem(R.string.welcom_homie, null);
            } else if ("淘汰赛".equals(extraInfo.getDesc())) {
                addChatItem(R.string.narrate_23, null);
            } else if ("半决赛".equals(extraInfo.getDesc())) {
                addChatItem(R.string.narrate_27, null);
            }
        }
        // Round 1 form of buildNarrateList: three text pieces with the two player names between
        // them.
        addChatItem(0, buildNarrateList(1, getResources().getString(R.string.narrate_1), getResources().getString(R.string.narrate_2), getResources().getString(R.string.narrate_3)));
        // Own join line in chat: the nickname, or the user id if no nickname is stored.
        addChatUser(TextUtils.isEmpty(voteStore.getNicName()) ? voteStore.getUserId() : voteStore.getNicName());
        if (countdownHandler3 != null) {
            countdownHandler3.sendEmptyMessageDelayed(0, (new Random().nextInt(4) + 2) * 1000);
        }
        if (sceneHandler != null) {
            sceneHandler.sendEmptyMessage(0);
        }
        // First tagHandler tick after 5 s. The handler then queues its own later ticks.
        if (tagHandler != null) {
            tagHandler.sendEmptyMessageDelayed(0, 5000);
        }
    }

    /**
     * Caches one beat under external storage /music/, named by ListUtil.toFileName(url) plus .mp3.
     * The round path is recorded before the existence check, so a cached file is used without
     * downloading. Indexes past 2 are downloaded but never assigned to a round.
     */
    private void downloadMusic(String url, int index) {
        String filePath = Environment.getExternalStorageDirectory().getPath() + "/music/" + ListUtil.toFileName(url) + ".mp3";
        if (index == 0) {
            bgmRound1 = filePath;
        } else if (index == 1) {
            bgmRound2 = filePath;
        } else if (index == 2) {
            bgmRound3 = filePath;
        }
        final File musicFile = new File(filePath);
        if (!musicFile.exists()) {
            // The body is read on an io thread, written to the file on a computation thread and
            // reported on the main thread. The subscriber ignores items and only logs errors.
            musicDownloadSubscription = apiClient.downloadFile(url).subscribeOn(rx.schedulers.Schedulers.io()).unsubscribeOn(rx.schedulers.Schedulers.io()).map(new rx.functions.Func1<okhttp3.ResponseBody, InputStream>() {
                @Override
                public InputStream call(okhttp3.ResponseBody responseBody) {
                    return responseBody.byteStream();
                }
            }).observeOn(rx.schedulers.Schedulers.computation()).doOnNext(new rx.functions.Action1<InputStream>() {

                @Override
                public void call(InputStream input) {
                    try {
                        // A write failure is printed, not rethrown, and its partial file removed.
                        FileUtils2.writeStream(input, musicFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                        musicFile.delete();
                    }
                }
            }).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.Subscriber<InputStream>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                    Log.e("BattleMicActivity", "onError: " + e.getMessage());
                }

                @Override
                public void onNext(InputStream inputStream) {

                }
            });
        }
    }

    /**
     * Builds the pieces of one narration line. Round 1 interleaves both names: s1, first name, s2,
     * second name, s3. Any other value returns s1, s2 and s3 as given, so callers put a name in
     * s2, for example narrate_12, second name, narrate_13.
     */
    private List<String> buildNarrateList(int round, String s1, String s2, String s3) {
        List<String> contentList = new ArrayList<>();
        if (round == 1) {
            contentList.add(s1);
            contentList.add(firstPlayerName);
            contentList.add(s2);
            contentList.add(secondPlayerName);
            contentList.add(s3);
        } else {
            contentList.add(s1);
            contentList.add(s2);
            contentList.add(s3);
        }
        return contentList;
    }

    private void addChatItem(int contentId, List<String> contentList) {
        ChatInfo chatInfo = new ChatInfo();
        // A contentId of 0 means contentList is used instead. Any nonzero id is a string resource,
        // and the list is then ignored.
        if (contentId != 0) {
            chatInfo.setCotentId(contentId);
        } else {
            chatInfo.setCotentList(contentList);
        }
        chatList.add(chatInfo);
        chatAdapter.notifyDataSetChanged();
        // The scroll target is chatList.size() + 1, which counts the header. After the third item,
        // for example, it is 4.
        messageList.scrollToPosition(chatList.size() + 1);
    }

    /**
     * Adds a chat line that carries only a user name. It is used for the own join line and for the
     * ticker's names.
     */
    private void addChatUser(String content) {
        ChatInfo chatInfo = new ChatInfo();
        chatInfo.setUserName(content);
        chatList.add(chatInfo);
        chatAdapter.notifyDataSetChanged();
        messageList.scrollToPosition(chatList.size() + 1);
    }


    /**
     * Viewer catch-up: asks once, at start, for the game status of this room. Errors are ignored,
     * and the viewer then depends on MSG_BATTLE_TIME alone.
     */
    private void fetchBattleStatus() {
        Map<String, String> params = new HashMap<>();
        params.put("type", "game");
        statusSubscription = apiClient.getBattleStatus(roomId, params).compose(getRxTransformer()).subscribe(new rx.Subscriber<HttpResult<StatusInfo>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(HttpResult<StatusInfo> statusInfoHttpResult) {
                handleStatusResult(statusInfoHttpResult);
            }

            void handleStatusResult(HttpResult<StatusInfo> result) {
                // Only code "0" with data is used. is_finish 0 is only logged. Otherwise rapper_id
                // names the player at the mic, and "-1" makes the method return with no change.
                if (result != null && "0".equals(result.code)) {
                    StatusInfo statusInfo = result.getData();
                    if (statusInfo != null) {
                        int is_finish = statusInfo.getIs_finish();
                        int round = statusInfo.getRound();
                        // The server's round overwrites this screen's round field, which later
                        // vote progress and count fetches use.
                        BattleMicActivity.this.round = round;
                        int status = statusInfo.getStatus();
                        if (is_finish == 0) {
                            Log.e("BattleMicActivity", "第" + round + "轮结束");
                            if (round == 3) {
                                //比赛结束
                                Log.e("BattleMicActivity", "比赛结束");
                            }
                        } else {
                            String rapper_id = statusInfo.getRapper_id();
                            if ("-1".equals(rapper_id)) {
                                return;
                            }
                            // The first player at status 0 gets the first-speaker animation. Any
                            // other rapper id is treated as the second player: status 0 brings the
                            // second-speaker animation, and any other status opens the vote dialog
                            // for the returned round.
                            if (firstPlayerId.equals(rapper_id)) {
                                if (status == 0) {
                                    //第一个人开始说话
                                    Log.e("BattleMicActivity", "第" + round + "轮" + firstPlayerName + "开始说");
                                    startEntranceAnimation(1, new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                        }
                                    });
                                } else {
                                    //第一个人说完
                                    Log.e("BattleMicActivity", "第" + round + "轮" + firstPlayerName + "说完");
                                }
                            } else {
                                if (status == 0) {
                                    //第二个人开始说话
                                    Log.e("BattleMicActivity", "第" + round + "轮" + secondPlayerName + "开始说");
                                    startEntranceAnimation(2, new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                        }
                                    });
                                } else {
                                    //第二个人说完
                                    Log.e("BattleMicActivity", "第" + round + "轮" + secondPlayerName + "说完");
                                    Log.e("BattleMicActivity", "第" + round + "轮轮开始投票");
                                    showVoteDialog(round);
                                }
                            }
                        }
                    }
                }
            }
        });
    }


    /**
     * Posts match or round progress. Type "match" sends only is_finish (when isFinish is 0) or
     * is_start (otherwise). Every other type sends rapper_id, status, round and is_finish.
     * rapperId is parsed as a long, so it must be numeric text such as a user id or "-1".
     */
    private void reportBattleStatus(final String type, String rapperId, final int status, final int round, final int isFinish) {
        Map<String, Object> params = new HashMap<>(4);
        if ("match".equals(type)) {
            if (isFinish == 0) {
                params.put("is_finish", isFinish);
            } else {
                params.put("is_start", isFinish);
            }
        } else {
            params.put("rapper_id", Long.parseLong(rapperId));
            params.put("status", status);
            params.put("round", round);
            params.put("is_finish", isFinish);
        }
        // type is always added last, for both forms.
        params.put("type", type);
        statusReportSubscription = apiClient.postBattleStatus(roomId, params).compose(getRxTransformer()).subscribe(new rx.Subscriber<HttpResult>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(HttpResult httpResult) {
                handleResult(httpResult);
            }

            void handleResult(HttpResult result) {
                // The reply body is not checked. Any reply to a "game" report with isFinish 0
                // broadcasts the round end and fetches that round's final count. Example: role 1
                // reports ("game", "-1", -1, 2, 0) when the second vote ends. The reply then sends
                // the round-2 end message and calls updateVotes(2, 100, true).
                if ("game".equals(type)) {
                    if (isFinish == 0) {
                        if (battleMessenger != null) {
                            battleMessenger.sendRoomMessage(ListUtil.buildRoundMessage(messageBuilder, round, "本轮结束"));
                        }
                        Log.e("BattleMicActivity", "round " + round + "  mPercent postBattleStatus 100");
                        updateVotes(round, 100, true);
                    }
                }
            }
        });
    }

    /**
     * Gets the shared BattleMessenger, starts the battle, and then attaches the listener that
     * every group message on this screen goes through. startBattle runs before the listener is
     * attached.
     */
    private void setupImCallbacks() {
        battleMessenger = BattleMessenger.getInstance(getApplicationContext());
        startBattle();
        if (battleMessenger != null) {
            battleMessenger.setMessageListener(new BattleMessenger.ImMessageListener() {
                @Override
                public void onJoinGroupCallback(int code, String msg) {
                    Log.e(TAG, "onJoinGroupCallback code " + code + " msg  " + msg);
                    // Only the two players send heartbeats. Each join callback sends message 0 to
                    // start the loop.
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
                    // MSG_BATTLE completes the push handshake. Role 2 stops resending status 6,
                    // sets quality 5 and plays role 1's stream. Role 1, once its own push has
                    // started, replies with MSG_BATTLE and plays role 2's stream.
                    if (type == MSG_BATTLE) {
                        if (role == 2) {
                            if (startPlayTask != null) {
                                startHandler.removeCallbacks(startPlayTask);
                                startPlayTask = null;
                                livePusher.setVideoQuality(5, false, false);
                                livePlayer.startPlay(playUrl, 5);
                            }
                        } else if (role == 1) {
                            if (replyPending) {
                                if (battleMessenger != null) {
                                    String string = "回复";
                                    battleMessenger.sendGroupMessage(opponentId, MSG_BATTLE, string);
                                }
                                livePusher.setVideoQuality(4, false, false);
                                livePlayer.startPlay(playUrl, 5);
                            }
                        }
                    }
                    // MSG_BATTLE_POST_MIX completes the mix handshake. Role 2 stops resending
                    // status 7. Role 1, while the mix has not succeeded and its playback has
                    // started, replies and calls requestMix.
                    if (type == MSG_BATTLE_POST_MIX) {
                        if (role == 2) {
                            if (postMixTask != null) {
                                postMixHandler.removeCallbacks(postMixTask);
                                postMixTask = null;
                            }
                        } else if (role == 1) {
                            if (finished) {
                                return;
                            }
                            if (mixPending) {
                                if (battleMessenger != null) {
                                    String string = "回复";
                                    battleMessenger.sendGroupMessage(opponentId, MSG_BATTLE_POST_MIX, string);
                                }
                                requestMix();
                                Log.e(TAG, "postMix");
                            }
                        }
                    }

                    // Round timing events. Content is "round,event", with events such as 开始
                    // (start), 结束 (end), 本轮结束 (round end), 试麦开始 and 试麦结束 (mic test start and end),
                    // 比赛结束 (match end) and 准备 (prepare). Content with fewer than two fields or a
                    // non-numeric round is dropped before anything changes.
                    if (type == MSG_BATTLE_TIME) {
                        if (TextUtils.isEmpty(content)) {
                            return;
                        }
                        String[] split = content.split(",");
                        if (split.length < 2) {
                            return;
                        }
                        try {
                            // round is taken from the sender, so this device's round follows the
                            // peer's. Example: "2,结束" sets round to 2 and eventType to "结束".
                            round = Integer.valueOf(split[0]);
                        } catch (NumberFormatException e) {
                            return;
                        }
                        eventType = split[1];
                        // There are three branches. Role 2 and role 1 each have fixed behaviour.
                        // Every other role works out who is speaking by comparing the sender with
                        // firstPlayerId.
                        if (role == 2) {
                            // Role 1 sends "开始" when its turn begins. Role 2 only mirrors stage
                            // and the 45 s timer. When that timer ends, role 2 runs at most the
                            // entrance animation, and its next step comes from role 1's "结束".
                            if ("开始".equals(eventType)) {//计时开始
                                phase = 1;
                                addChatItem(R.string.narrate_7, null);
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
                                // Role 1's turn has ended, so role 2 prepares its own turn. It
                                // shows exitGuard, sets phase 5 and starts a 6 s pause with the
                                // round's backing track playing and the mic at 0. The end of stage
                                // 6, 11 or 16 then raises the mic and starts its turn.
                                startEntranceAnimation(2, new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                    }

                                });
                                if (exitGuard == null) {
                                    exitGuard = new RapperPopup(BattleMicActivity.this);
                                }
                                exitGuard.show(battleView);
                                addChatItem(0, buildNarrateList(2, getResources()
                                        .getString(R.string.narrate_12), secondPlayerName, getResources()
                                        .getString(R.string.narrate_13)));
                                phase = 5;
                                if (round == 1) {
                                    Log.e(TAG, "第一轮，" + firstPlayerName + "说话结束");
                                    Log.e(TAG, "5秒后，" + secondPlayerName + "开始说话");
                                    stage = 6;
                                    // The mic stays at 0 through the pause. micVolume is applied
                                    // when the stage 6 end starts the turn.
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
                                // Round-end broadcast that follows role 1's report. Role 2 fetches
                                // the final count for that round.
                                updateVotes(round, 100, false);
                            } else if ("试麦开始".equals(eventType)) {
                                // Test-mic events whose sender id equals userId are skipped.
                                // userId must be non-null before these events arrive.
                                if (!userId.equals(sender.userId)) {
                                    startEntranceAnimation(1, new AnimatorListenerAdapter(){
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            Log.e(TAG, "比赛开始，" + firstPlayerName + "选手开始试麦");
                                            stage = 1;
                                            // This 3 s timer starts only when the entrance
                                            // animation ends, about 1 s after the message.
                                            countdown2.start(3000L);
                                            addChatItem(0, buildNarrateList(2, getResources()
                                                    .getString(R.string.narrate_4), firstPlayerName, getResources()
                                                    .getString(R.string.narrate_5)));
                                        }

                                    });
                                }
                            } else if ("试麦结束".equals(eventType)) {
                                if (!userId.equals(sender.userId)) {
                                    Log.e(TAG, firstPlayerName + "选手试麦完成");
                                    Log.e(TAG, "3秒后，" + secondPlayerName + "试麦");
                                    stage = 20;
                                    countdown2.start(3000L);
                                    startEntranceAnimation(0, new AnimatorListenerAdapter(){
                                        public void onAnimationEnd(Animator animation) {

                                        }
                                    });
                                }
                            } else if ("比赛结束".equals(eventType)) {
                                // The leading number is the winner index that updateVotes sends, 1
                                // for the first player and 2 for the second. After this message,
                                // the round field holds that index.
                                if (round == 1) {
                                    showBattleResult(firstPlayerName, firstPlayerAvatarUrl);
                                    Log.e(TAG, "比赛结束，" + firstPlayerName + "胜利");
                                } else if (round == 2) {
                                    Log.e(TAG, "比赛结束，" + secondPlayerName + "胜利");
                                    showBattleResult(secondPlayerName, secondPlayerAvatarUrl);
                                }
                                // The push is silenced and the track stopped once the result is
                                // shown.
                                livePusher.setMute(true);
                                livePusher.stopBGM();
                            } else if ("准备".equals(eventType)) {
                                // Preparation for a round. Only rounds 1 and 3 start a 6 s stage
                                // 14 timer here. Role 2's end listener does nothing at stage 14,
                                // so that timer only drives the countdown images through phase 4
                                // ticks.
                                phase = 4;
                                Log.e(TAG, firstPlayerName + "5秒准备");
                                Log.e(TAG, round + "   mRound");
                                if (round == 3 || round == 1) {
                                    stage = 14;
                                    countdown2.start(pauseDuration);
                                }
                                startEntranceAnimation(1, new AnimatorListenerAdapter() {});
                            }
                        } else if (role == 1) {
                            // Role 2 sends "开始" when its turn begins. Role 1 reports the second
                            // player at status 0 for the round and mirrors stage 7, 12 or 17. Its
                            // end listener does nothing at those stages.
                            if ("开始".equals(eventType)) {//计时开始
                                phase = 3;
                                addChatItem(R.string.narrate_14, null);
                                if (round == 1) {
                                    // opponentId is user2's id on role 1, so the report names the
                                    // second player.
                                    reportBattleStatus("game", opponentId, 0, 1, 1);
                                    Log.e(TAG, "第一轮，" + secondPlayerName + "开始说话");
                                    stage = 7;
                                    countdown2.start(matchDuration);
                                } else if (round == 2) {
                                    reportBattleStatus("game", opponentId, 0, 2, 1);
                                    Log.e(TAG, "第二轮，" + secondPlayerName + "开始说话");
                                    stage = 12;
                                    countdown2.start(matchDuration);
                                } else if (round == 3) {
                                    reportBattleStatus("game", opponentId, 0, 3, 1);
                                    Log.e(TAG, "第三轮，" + secondPlayerName + "开始说话");
                                    stage = 17;
                                    countdown2.start(matchDuration);
                                }
                            } else if ("结束".equals(eventType)) {//计时结束
                                // Role 2's turn has ended. Role 1 reports status 1 for the second
                                // player and runs the 20 s vote window. When stage 8, 13 or 18
                                // ends on role 1, it closes the round.
                                startEntranceAnimation(0, new AnimatorListenerAdapter() {
                                });
                                phase = 2;
                                addChatItem(R.string.narrate_15, null);
                                if (round == 1) {
                                    reportBattleStatus("game", opponentId, 1, 1, 1);
                                    Log.e(TAG, "第一轮，" + secondPlayerName + "说话结束");
                                    Log.e(TAG, "第一轮结束，大家抓紧投票");
                                    stage = 8;
                                    countdown2.start(countdownDuration);
                                    showVoteDialog(1);
                                } else if (round == 2) {
                                    reportBattleStatus("game", opponentId, 1, 2, 1);
                                    Log.e(TAG, "第二轮，" + secondPlayerName + "说话结束");
                                    Log.e(TAG, "第二轮结束，大家抓紧投票");
                                    stage = 13;
                                    countdown2.start(countdownDuration);
                                    showVoteDialog(2);
                                } else if (round == 3) {
                                    reportBattleStatus("game", opponentId, 1, 3, 1);
                                    Log.e(TAG, "第三轮，" + secondPlayerName + "说话结束");
                                    Log.e(TAG, "第三轮结束，大家抓紧投票");
                                    stage = 18;
                                    countdown2.start(countdownDuration);
                                    showVoteDialog(3);
                                }
                            } else if ("本轮结束".equals(eventType)) {
                            } else if ("试麦开始".equals(eventType)) {
                                // The second player's mic test as seen by role 1. After "试麦结束",
                                // role 1 unmutes, starts the round 1 track and sets stage 3. The
                                // end of stage 3 then starts round 1 from this device.
                                if (!userId.equals(sender.userId)) {
                                    startEntranceAnimation(2, new AnimatorListenerAdapter() {});
                                    addChatItem(0, buildNarrateList(2, getResources()
                                            .getString(R.string.narrate_4), secondPlayerName, getResources()
                                            .getString(R.string.narrate_5)));
                                    Log.e(TAG, secondPlayerName + "开始试麦");
                                    stage = 2;
                                    countdown2.start(3000L);
                                }
                            } else if ("试麦结束".equals(eventType)) {
                                if (!userId.equals(sender.userId)) {
                                    startEntranceAnimation(0, new AnimatorListenerAdapter() {
                                    });
                                    Log.e(TAG, secondPlayerName + "试麦完成");
                                    livePusher.setMute(false);
                                    livePusher.playBGM(bgmRound1);
                                    stage = 3;
                                    countdown2.start(3000L);
                                    addChatItem(R.string.narrate_6, null);
                                }
                            } else if ("比赛结束".equals(eventType)) {
                                if (round == 1) {
                                    showBattleResult(firstPlayerName, firstPlayerAvatarUrl);
                                    Log.e(TAG, "比赛结束，" + firstPlayerName + "胜利");
                                } else if (round == 2) {
                                    Log.e(TAG, "比赛结束，" + secondPlayerName + "胜利");
                                    showBattleResult(secondPlayerName, secondPlayerAvatarUrl);
                                }
                                livePusher.setMute(true);
                                livePusher.stopBGM();
                            }

                        } else {
                            if ("开始".equals(eventType)) {//计时开始
                                // firstPlayerId must be non-null here. A sender equal to
                                // firstPlayerId is treated as the first player, and any other
                                // sender as the second.
                                if (firstPlayerId.equals(sender.userId)) {
                                    phase = 1;
                                    addChatItem(R.string.narrate_7, null);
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
                                    addChatItem(R.string.narrate_14, null);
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
                                // A turn end from the first player puts viewers into the pause
                                // before the second turn. Viewers use stage 14 for every round,
                                // and their end listener has no step there, so this timer only
                                // drives the countdown images.
                                if (firstPlayerId.equals(sender.userId)) {
                                    phase = 5;
                                    startEntranceAnimation(2, new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                        }

                                    });
                                    // Phase 5 was set above, so the last seconds of this pause
                                    // show the countdown images.
                                    stage = 14;
                                    countdown2.start(pauseDuration);
                                    addChatItem(0, buildNarrateList(2, getResources()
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
                                    startEntranceAnimation(0, new AnimatorListenerAdapter() {
                                    });
                                    addChatItem(R.string.narrate_15, null);
                                    if (round == 1) {
                                        Log.e(TAG, "第一轮，" + secondPlayerName + "说话结束");
                                        Log.e(TAG, "第一轮结束，大家抓紧投票");
                                        stage = 8;
                                        countdown2.start(countdownDuration);
                                        showVoteDialog(1);
                                    } else if (round == 2) {
                                        Log.e(TAG, "第二轮，" + secondPlayerName + "说话结束");
                                        Log.e(TAG, "第二轮结束，大家抓紧投票");
                                        stage = 13;
                                        countdown2.start(countdownDuration);
                                        showVoteDialog(2);
                                    } else if (round == 3) {
                                        Log.e(TAG, "第三轮，" + secondPlayerName + "说话结束");
                                        Log.e(TAG, "第三轮结束，大家抓紧投票");
                                        stage = 18;
                                        countdown2.start(countdownDuration);
                                        showVoteDialog(3);
                                    }
                                }
                            } else if ("本轮结束".equals(eventType)) {
                                updateVotes(round, 100, false);
                            } else if ("试麦开始".equals(eventType)) {
                                // Mic test start from either player. The matching side animates in
                                // and a 3 s stage 1 or 2 timer runs. The end listener has no case
                                // for those stages.
                                if (firstPlayerId.equals(sender.userId)) {
                                    startEntranceAnimation(1, new AnimatorListenerAdapter(){});
                                    addChatItem(0, buildNarrateList(2, getResources()
                                            .getString(R.string.narrate_4), firstPlayerName, getResources()
                                            .getString(R.string.narrate_5)));
                                    Log.e(TAG, "比赛开始，" + firstPlayerName + "开始试麦");
                                    stage = 1;
                                    countdown2.start(3000L);
                                } else {
                                    startEntranceAnimation(2, new AnimatorListenerAdapter(){});
                                    addChatItem(0, buildNarrateList(2, getResources()
                                            .getString(R.string.narrate_4), secondPlayerName, getResources()
                                            .getString(R.string.narrate_5)));
                                    Log.e(TAG, secondPlayerName + "开始试麦");
                                    stage = 2;
                                    countdown2.start(3000L);
                                }
                            } else if ("试麦结束".equals(eventType)) {
                                // Viewers animate back to the neutral layout and run a 3 s timer
                                // before the next step: stage 2 after the first player, stage 3
                                // after the second. The end listener has no viewer step for either
                                // stage.
                                startEntranceAnimation(0, new AnimatorListenerAdapter() {
                                });
                                if (firstPlayerId.equals(sender.userId)) {
                                    Log.e(TAG, firstPlayerName + "试麦完成");
                                    Log.e(TAG, secondPlayerName + "准备试麦");
                                    stage = 2;
                                    countdown2.start(3000L);
                                } else {
                                    Log.e(TAG, secondPlayerName + "试麦完成");
                                    stage = 3;
                                    countdown2.start(3000L);
                                    addChatItem(R.string.narrate_6, null);
                                }
                            } else if ("比赛结束".equals(eventType)) {
                                if (round == 1) {
                                    showBattleResult(firstPlayerName, firstPlayerAvatarUrl);
                                    Log.e(TAG, "比赛结束，" + firstPlayerName + "胜利");
                                } else if (round == 2) {
                                    Log.e(TAG, "比赛结束，" + secondPlayerName + "胜利");
                                    showBattleResult(secondPlayerName, secondPlayerAvatarUrl);
                                }
                            } else if ("准备".equals(eventType)) {
                                phase = 4;
                                Log.e(TAG, firstPlayerName + "5秒准备");
                                Log.e(TAG, round + "mRound");
                                if (round == 3 || round == 1) {
                                    stage = 14;
                                    countdown2.start(pauseDuration);
                                }
                                startEntranceAnimation(1, new AnimatorListenerAdapter() {});
                            }
                        }


                    }
                    // Gift codes are the ones the gift panel sends: "101", "102" and "103". "1" is
                    // ignored, and any other code is shown with icon 0 and an empty name.
                    if (type == MSG_BATTLE_GIFT) {
                        if (TextUtils.isEmpty(content)) {
                            return;
                        }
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
                            final String finalGiftName = giftName;
                            final int finalGiftIconRes = giftIconRes;
                            // The sender's nickname, or its user id when there is none, labels the
                            // animation. The key rule from initGiftLayout keeps each gift
                            // separate.
                            giftAnimLayout.showGift(BattleMicActivity.this, new GiftUserInfo() {
                                @Override
                                public String getNickname() {
                                    return TextUtils.isEmpty(sender.nickname) ? sender.userId : sender.nickname;
                                }

                                @Override
                                public String getUserId() {
                                    return sender.userId;
                                }

                                @Override
                                public String getAvatarUrl() {
                                    return sender.avatarUrl;
                                }

                                @Override
                                public String getGiftName() {
                                    return finalGiftName;
                                }
                            }, new GiftIconProvider() {
                                @Override
                                public int getIconRes() {
                                    return finalGiftIconRes;
                                }
                            });
                        }
                    }
                    if (type == MSG_BATTLE_COMPETITION_SITUATION) {//battle实时比分
                        if (TextUtils.isEmpty(content)) {
                            return;
                        }
                        // Role 1 produces these progress messages from its tick listener, so only
                        // other roles apply them. The second field is the percent, and the round
                        // used is this device's own round field.
                        if (role != 1) {
                            String[] split = content.split(",");
                            if (split.length < 2) {
                                return;
                            }
                            try {
                                percent = Integer.valueOf(split[1]);
                            } catch (NumberFormatException e) {
                                return;
                            }
                            updateVotes(round, percent, false);
                        }
                    }
                    // Resets one vote counter. Role 2 resets A and role 1 resets B. Any other role
                    // resets A when the sender is firstPlayerId and B otherwise.
                    if (type == MSG_NORMAL_SUB && sender != null) {
                        if (role == 2) {
                            voteCountA = 0;
                        } else if (role == 1) {
                            voteCountB = 0;
                        } else {
                            if (firstPlayerId.equals(sender.userId)) {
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

    @Override
    protected void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The room is left before super.onDestroy. The pusher and player are stopped further down.
        if (battleMessenger != null) {
            battleMessenger.leave(roomId);
        }
        super.onDestroy();
        cancelAnimator();
        // Open request subscriptions are cancelled one by one. Each field holds only the latest
        // subscription of its kind.
        if (enterSubscription != null && !enterSubscription.isUnsubscribed()) {
            enterSubscription.unsubscribe();
        }
        if (roomSubscription != null && !roomSubscription.isUnsubscribed()) {
            roomSubscription.unsubscribe();
        }
        if (startPlayTask != null) {
            startHandler.removeCallbacks(startPlayTask);
            startPlayTask = null;
        }
        if (postMixTask != null) {
            postMixHandler.removeCallbacks(postMixTask);
            postMixTask = null;
        }
        // The self-rescheduling handlers are cleared and their fields set to null. Their
        // handleMessage code checks the field before queuing again, so a message already running
        // does not restart a loop.
        if (resultHandler != null) {
            resultHandler.removeMessages(0);
            resultHandler.removeMessages(1);
            resultHandler.removeMessages(2);
            resultHandler.removeMessages(3);
            resultHandler = null;
        }
        if (countdownHandler3 != null) {
            countdownHandler3.removeMessages(0);
            countdownHandler3 = null;
        }
        if (sceneHandler != null) {
            sceneHandler.removeMessages(0);
            sceneHandler = null;
        }
        if (heartHandler != null) {
            heartHandler.removeMessages(0);
            heartHandler = null;
        }
        if (tagHandler != null) {
            tagHandler.removeMessages(0);
            tagHandler = null;
        }
        if (prepareHandler != null) {
            prepareHandler.removeMessages(0);
            prepareHandler = null;
        }
        if (gunIntroScheduler != null) {
            gunIntroScheduler.removeMessages(0);
            gunIntroScheduler.removeMessages(1);
            gunIntroScheduler = null;
        }
        if (delayHandler != null) {
            delayHandler.removeCallbacksAndMessages(null);
            delayHandler = null;
        }
        if (countdownHandler != null) {
            countdownHandler.removeCallbacksAndMessages(null);
            countdownHandler = null;
        }
        // The give-up dialog is dismissed if one was built.
        if (giveUpDialog != null){
            giveUpDialog.dismissDialog();
            giveUpDialog = null;
        }
        if (mixSubscription != null && !mixSubscription.isUnsubscribed()) {
            mixSubscription.unsubscribe();
        }
        if (musicDownloadSubscription != null && !musicDownloadSubscription.isUnsubscribed()) {
            musicDownloadSubscription.unsubscribe();
        }
        if (usersSubscription != null && !usersSubscription.isUnsubscribed()) {
            usersSubscription.unsubscribe();
        }
        if (resultSubscription != null && !resultSubscription.isUnsubscribed()) {
            resultSubscription.unsubscribe();
        }
        if (infoSubscription != null && !infoSubscription.isUnsubscribed()) {
            infoSubscription.unsubscribe();
        }
        if (voteSubscription != null && !voteSubscription.isUnsubscribed()) {
            voteSubscription.unsubscribe();
        }
        if (reportSubscription != null && !reportSubscription.isUnsubscribed()) {
            reportSubscription.unsubscribe();
        }
        if (countdownSubscription != null && !countdownSubscription.isUnsubscribed()) {
            countdownSubscription.unsubscribe();
        }
        if (statusReportSubscription != null && !statusReportSubscription.isUnsubscribed()) {
            statusReportSubscription.unsubscribe();
        }
        if (shareRespSubscription != null && !shareRespSubscription.isUnsubscribed()) {
            shareRespSubscription.unsubscribe();
        }
        // The pusher is muted and its track stopped before the push ends. Both listeners are
        // detached, so no stream event reaches the destroyed screen.
        if (livePusher != null) {
            livePusher.setMute(true);
            livePusher.stopBGM();
            livePusher.stopPusher();
            livePusher.setPushListener(null);
        }
        if (livePlayer != null) {
            livePlayer.stopPlay(true);
            livePlayer.setPlayListener(null);
        }
        if (volumeHandler != null) {
            volumeHandler.removeMessages(0);
            volumeHandler = null;
        }
        if (giftPanel != null) {
            giftPanel.dismiss();
        }
        if (gunPopup != null) {
            gunPopup.dismiss();
            gunPopup.startMoneyAnimation();
        }
        if (countdown2 != null) {
            countdown2.stop();
        }
    }

    /**
     * indexList is filled only on the first call, with 20 random values from 0 to 19. Later calls
     * only post message 0 again to volumeHandler.
     */
    private void startVolumeAnimation() {
        if (!listFilled) {
            listFilled = true;

            for (int i = 0; i < 20; i++) {
                indexList.add(random.nextInt(20));
            }
            volumeView.setList(indexList);
        }
        if (volumeHandler != null) {
            volumeHandler.sendEmptyMessage(0);
        }
    }
    private void stopVolumeAnimation() {
        if (volumeHandler != null) {
            volumeHandler.removeMessages(0);
        }
    }

    /**
     * Asks the server to mix the two streams; role 1 calls it from the MSG_BATTLE_POST_MIX
     * handshake. A null result or a code other than "0" sends the request again at once. A network
     * error only shows a toast.
     */
    private void requestMix() {
        mixSubscription = apiClient.postBattleMix(roomId)
                .compose(getRxTransformer())
                .subscribe(new Subscriber() {

                    @Override
                    public void onNext(Object value) {
                        handleResult((HttpResult) value);
                    }

                    public void handleResult(HttpResult t) {
                        if (t == null) {
                            // retry until the mix request succeeds
                            requestMix();
                            return;
                        }
                        // Success sets finished, which ends the mix handshake. If role 1's stage 0
                        // countdown has already ended, preparation starts here. Otherwise the
                        // stage 0 end listener starts it when it sees finished.
                        if ("0".equals(t.code)) {
                            finished = true;
                            ToastUtils.showToast(BattleMicActivity.this, "混流成功");
                            if (role == 1 && countdownDone) {
                                reportBattleStatus("match", "-1", -1, -1, 1);
                                if (battleMessenger != null) {
                                    // This path announces "准备" through send with buildMessage,
                                    // while the stage 0 path uses report with buildStatus. Both
                                    // pass round 1.
                                    battleMessenger.send(ListUtil.buildMessage(messageBuilder, 1, "准备"));
                                }
                                stage = 3;
                                phase = 4;
                                // Same preparation steps as the stage 0 end: stage 3 with a 6 s
                                // timer, phase 4, the round 1 track at bgmVolume with the mic at
                                // 0, the first-speaker animation and exitGuard.
                                countdown2.start(pauseDuration);
                                livePusher.setMute(false);
                                livePusher.setMicVolume(0.f);
                                livePusher.setBGMVolume(bgmVolume);
                                livePusher.playBGM(bgmRound1);
                                startEntranceAnimation(1, new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                    }
                                });
                                Log.e("BattleMicActivity", "开背景音乐，" + bgmRound1);
                                if (exitGuard ==null) exitGuard = new RapperPopup(BattleMicActivity.this);
                                exitGuard.show(battleView);
                            }
                        } else {
                            requestMix();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.showToast(BattleMicActivity.this, "请求混流失败");
                    }

                    @Override
                    public void onCompleted() {

                    }
                });

    }

    /**
     * Posts one vote for rapperId in the given round. The reply is not acted on, and the caller
     * has already written the local vote record.
     */
    private void submitRapper(String rapperId, int roundForRequest) {
        HashMap<String, String> params = new HashMap<>(2);
        params.put("rapper_id", rapperId);
        params.put("round", String.valueOf(roundForRequest));
        voteSubscription = apiClient.postBattleVote(roomId, params)
                .compose(getRxTransformer())
                .subscribe(new Subscriber() {

                    @Override
                    public void onNext(Object value) {
                        handleResult((HttpResult) value);
                    }

                    public void handleResult(HttpResult t) {
                        if (t != null && "0".equals(t.code)) {

                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onCompleted() {

                    }
                });
    }
    private void updateVotes(final int roundForRequest, final int percent, final boolean forceRefresh) {
        HashMap<String, String> params = new HashMap<>(2);
        params.put("round", String.valueOf(roundForRequest));
        // percent is sent as a fraction. Example: 40 becomes "0.4" and 100 becomes "1.0".
        params.put("percent", String.valueOf((float) (percent / 100.0)));

        voteSubscription = apiClient.getBattleVotes(roomId, params)
                .compose(getRxTransformer())
                .subscribe(new Subscriber() {

                    @Override
                    public void onNext(Object value) {
                        handleResult((HttpResult) value);
                    }

                    public void handleResult(HttpResult<VotesInfo> t) {
                        if (t == null) {
                            return;
                        }
                        if ("0".equals(t.code)) {
                            // vote_list must hold at least two entries. Which entry belongs to the
                            // first player depends on v1's user id, so the scores are reordered
                            // before the dialog shows them first player first.
                            List<VotesInfo.Vote> vote_list = t.getData().getVote_list();
                            VotesInfo.Vote v1 = vote_list.get(0);
                            VotesInfo.Vote v2 = vote_list.get(1);
                            String rapperId = v1.getUser_id();
                            int s1 = v1.getVote();
                            int s2 = v2.getVote();
                            if (firstPlayerId.equals(rapperId)) {
                                // Wins are counted only at percent 100, and only once per round. A
                                // tie goes to the player in v1. Example: v1 is the second player
                                // with 12 votes and v2 the first with 12; s1 >= s2, so subWins
                                // grows.
                                if (percent == 100 && lastCountedRound != roundForRequest) {
                                    lastCountedRound = roundForRequest;
                                    if (s1 >= s2) {
                                        mainWins++;
                                    } else {
                                        subWins++;
                                    }
                                }
                                if (votePanel != null) {
                                    // votePanel is null until the first vote dialog opens, so
                                    // earlier counts only update the score line.
                                    votePanel.setScore(s1, s2);
                                }
                            } else {
                                if (votePanel != null) {
                                    votePanel.setScore(s2, s1);
                                }

                                if (percent == 100 && lastCountedRound != roundForRequest) {
                                    lastCountedRound = roundForRequest;
                                    if (s1 >= s2) {
                                        subWins++;
                                    } else {
                                        mainWins++;
                                    }
                                }
                            }

                            Log.e("BattleMicActivity", "mMainWinNum " + mainWins + " mSubWinNum " + subWins);

                            aggregateScoreText.setText(String.format(getResources().getString(com.android.soulsense.R.string.aggregate_score), mainWins, subWins));
                            if(votePanel != null){
                                votePanel.setDiceBackground(ListUtil.getWinState(mainWins,subWins));
                            }
                            // After the final count of round 3, role 1 announces the winner once a
                            // side has 2 wins. It sends 1 or 2 with "比赛结束", reports the match
                            // finished and shows the result. Viewers close the vote dialog if it
                            // belongs to the current round. Role 2 waits for role 1's message.
                            if (roundForRequest == 3 && percent == 100) {
                                if (role != 2) {
                                    if (role == 1) {
                                        // If neither side has 2 wins, role 1 shows no result here.
                                        if (mainWins >= 2) {
                                            livePusher.setMute(true);
                                            livePusher.stopBGM();
                                            if (battleMessenger != null) {
                                                battleMessenger.send(ListUtil.buildMessage(messageBuilder, 1, "比赛结束"));
                                            }
                                            reportBattleStatus("match", "-1", -1, -1, 0);

                                            showBattleResult(firstPlayerName, firstPlayerAvatarUrl);
                                        } else if (subWins >= 2) {
                                            livePusher.setMute(true);
                                            livePusher.stopBGM();
                                            if (battleMessenger != null) {
                                                battleMessenger.send(ListUtil.buildMessage(messageBuilder, 2, "比赛结束"));
                                            }
                                            reportBattleStatus("match", "-1", -1, -1, 0);
                                            showBattleResult(secondPlayerName, secondPlayerAvatarUrl);
                                        }
                                    } else {
                                        if (percent == 100 && round == roundForRequest && votePanel != null && votePanel.isShowing()) {
                                            voteLocked = false;
                                            votePanel.dismiss();
                                        }
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onCompleted() {

                    }
                });
    }
    /**
     * Reports the battle. battleId must parse as a long, since Long.valueOf throws
     * NumberFormatException on null or non-numeric text. The map is serialized to JSON before it
     * is cleared and reused. For battleId "42", content is the string {"battle_id":42}.
     * reporterId is not sent.
     */
    private void reportBattle(String reporterId, String reason, String battleId) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("battle_id", Long.valueOf(battleId));
        Gson gson = new Gson();
        String content = gson.toJson(params);
        params.clear();
        params.put("type", "battle");
        params.put("content", content);
        params.put("description", reason);
        reportSubscription = apiClient.postObjectForm("v2/api/sns/report",params)
                .compose(getRxTransformer())
                .subscribe(new Subscriber() {

                    @Override
                    public void onNext(Object value) {
                        handleResult((HttpResult) value);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.showToast(BattleMicActivity.this, "举报失败");
                    }

                    public void handleResult(HttpResult result) {
                        // Any non-null reply shows the success toast. The reply code is not read.
                        if (result != null) {
                            ToastUtils.showToast(BattleMicActivity.this, "举报成功");
                        }
                    }
                });
    }

    /**
     * 注册倒计时的每秒回调和结束回调，按 stage 推进比赛流程
     */
    private void initCountdown() {
        countdown2.setOnCountdownIntervalListener(1000, new BattleCountdown.CountdownTickListener() {
            @Override
            public void onTick(BattleCountdown countdown, long millisUntilFinished) {
                // second is the whole seconds left within the minute, plus 2. Example: 16000 ms
                // left gives 18, and 45000 ms gives 47.
                int second = (int) ((millisUntilFinished % (1000 * 60)) / (1000)) + RESTART_COUNT_DOWN - 3;

                // Phase 0 is the wait for the scheduled start. A narration line is added when
                // second is 5, and the preparation banner shows once second is below 13, with
                // image index second - 2. So 8000 ms left shows image 8.
                if (phase == 0) {
                    if (second == 5) {
                        addChatItem(0, buildNarrateList(2, getResources().getString(R.string.narrate_28), firstPlayerName, getResources().getString(R.string.narrate_29)));
                    }
                    if (second < (RESTART_COUNT_DOWN * 2 + 3)) {
                        showPrepareView(true, second - RESTART_COUNT_DOWN + 3, true);
                    }
                }
                // During the first speaker's turn, the next speaker is announced at second 5.
                // During the second speaker's turn, narrate_31 is added at seconds 10, 7 and 5.
                if (phase == 1) {
                    if (second == 5) {
                        addChatItem(0, buildNarrateList(2, getResources().getString(R.string
                                .narrate_30), secondPlayerName, getResources().getString(R.string.narrate_29)));
                    }
                } else if (phase == 3) {
                    if (second == 10 || second == 7 || second == 5)
                        addChatItem(R.string.narrate_31, null);
                } else if (phase == 4) {
                    // In the pauses (phases 4 and 5), countdown images show from second 6 down,
                    // with index second - 2, which covers 4 to 0 s left.
                    if (second < 2 + RESTART_COUNT_DOWN) {
                        buildConfigParams(second - RESTART_COUNT_DOWN + 3);
                    }
                } else if (phase == 5) {
                    if (second < 2 + RESTART_COUNT_DOWN) {
                        buildConfigParams(second - RESTART_COUNT_DOWN + 3);
                    }
                }
                // Role 1 drives the shared vote progress. On even seconds it sets percent to (20 -
                // second) * 5, broadcasts it and fetches the totals. Example: 16000 ms left gives
                // second 18 and percent 10. Percent 100 never comes from here; the final count
                // comes through reportBattleStatus.
                if (role == 1 && phase == 2) {
                    if (second == 20) {
                        percent = 0;
                    }
                    if (second % 2 == 0) {
                        percent = (int) ((20 - second) * 100.0 / 20);
                        if (percent != 100) {
                            if (battleMessenger != null)
                                battleMessenger.sendVoteStatus(BattleStatusUtil.buildStatus(messageBuilder, round, percent));

                            Log.e(TAG, "mRound " + round + "  mPercent " + percent);
                            updateVotes(round, percent, false);
                        }
                    }

                }
            }
        });
        countdown2.setOnCountdownEndListener(new BattleCountdown.CountdownEndListener() {
            @Override
            public void onCountdownEnd(BattleCountdown countdown) {
                switch (stage) {
                    // Stage 0 is the countdown to the scheduled start. Role 2 mutes. Role 1 sets
                    // countdownDone and starts preparation only if the mix has already succeeded;
                    // otherwise requestMix starts it later.
                    case 0:
                        if (role == 2) {
                            livePusher.setMute(true);
                        } else if (role == 1) {
                            countdownDone = true;
                            if (finished) {
                                reportBattleStatus("match", "-1", -1, -1, 1);
                                if (battleMessenger != null)
                                    battleMessenger.report(BattleStatusUtil.buildStatus(messageBuilder, 1, "准备"));
                                stage = 3;
                                phase = 4;
                                countdown2.start(pauseDuration);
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

                                if (exitGuard == null)
                                    exitGuard = new RapperPopup(BattleMicActivity.this);
                                exitGuard.show(battleView);
                            }
                        }
                        // narrate_6 is added on every device when stage 0 ends, whether or not
                        // preparation starts.
                        addChatItem(R.string.narrate_6, null);
                        break;
                    // Stage 3 ends preparation. Role 1 opens round 1, raises its mic, reports
                    // itself at status 0, sends "开始" and starts its 45 s turn as stage 4.
                    case 3:
                        if (role == 2) {
                        } else if (role == 1) {
                            round = 1;
                            livePusher.setMicVolume(micVolume);
                            reportBattleStatus("game", userId, 0, 1, 1);
                            if (battleMessenger != null)
                                battleMessenger.report(BattleStatusUtil.buildStatus(messageBuilder, 1, "开始"));
                            Log.e(TAG, "比赛正式开始，" + firstPlayerName + "开始说话");
                            stage = 4;
                            countdown2.start(matchDuration);
                            phase = 1;
                            addChatItem(R.string.narrate_7, null);
                        }
                        break;
                    // Stage 4 ends role 1's first turn. It reports status 1, sends "结束", mutes,
                    // stops the track and starts the 6 s pause as stage 6. Every role then moves
                    // the avatars to the second player's layout.
                    case 4:
                        if (role == 2) {
                        } else if (role == 1) {
                            Log.e(TAG, "第一轮，" + firstPlayerName + "说话结束");
                            reportBattleStatus("game", userId, 1, 1, 1);
                            if (battleMessenger != null)
                                battleMessenger.report(BattleStatusUtil.buildStatus(messageBuilder, 1, "结束"));
                            phase = 5;

                            addChatItem(0, buildNarrateList(2, getResources().getString(R.string.narrate_12), secondPlayerName, getResources().getString(R.string.narrate_13)));
                            Log.e(TAG, "5秒后，" + secondPlayerName + "开始说话");
                            stage = 6;
                            countdown2.start(pauseDuration);
                            livePusher.setMute(true);
                            livePusher.stopBGM();
                        }
                        startEntranceAnimation(2, new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animator) {
                            }
                        });
                        break;
                    case 5:
                        Log.e(TAG, "5秒后，" + secondPlayerName + "开始说话");
                        stage = 6;
                        countdown2.start(pauseDuration);
                        break;
                    // Stage 6 ends the pause on role 2. It raises its mic, sends "开始" and starts
                    // its own 45 s turn as stage 7.
                    case 6:
                        if (role == 2) {
                            livePusher.setMicVolume(micVolume);
                            Log.e(TAG, secondPlayerName + "开始说话");
                            addChatItem(R.string.narrate_14, null);
                            phase = 3;
                            if (battleMessenger != null)
                                battleMessenger.report(BattleStatusUtil.buildStatus(messageBuilder, 1, "开始"));
                            stage = 7;
                            countdown2.start(matchDuration);
                        } else if (role == 1) {
                        }
                        break;
                    // Stage 7 ends role 2's first turn. It mutes at once. The "结束" message and the
                    // 20 s vote stage 8 start only when the neutral avatar animation ends, about 1
                    // s later.
                    case 7:
                        if (role == 2) {
                            livePusher.setMute(true);
                            livePusher.stopBGM();
                            startEntranceAnimation(0, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    Log.e(TAG, "第一轮，" + secondPlayerName + "说话结束");
                                    Log.e(TAG, "第一轮结束，大家抓紧投票");
                                    addChatItem(R.string.narrate_15, null);
                                    if (battleMessenger != null)
                                        battleMessenger.report(BattleStatusUtil.buildStatus(messageBuilder, 1, "结束"));
                                    stage = 8;
                                    countdown2.start(countdownDuration);
                                    phase = 2;
                                }
                            });
                            showVoteDialog(1);
                        } else if (role == 1) {
                        }
                        break;
                    // Stage 8 ends the first vote window. Role 1 reports the round finished and
                    // starts round 2 preparation with the round 2 track at mic 0.
                    case 8:
                        if (role == 2) {
                        } else if (role == 1) {
                            // isFinish 0 makes the reply broadcast the round end and fetch the
                            // final round-1 count.
                            reportBattleStatus("game", "-1", -1, 1, 0);
                            Log.e(TAG, "第一轮结束");
                            phase = 4;
                            /*
                             * 广播第一轮投票结束
                             */

                            livePusher.setMute(false);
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
                        // Role 2 and viewers also reach this point when their own stage 8 timer
                        // ends, and they run the same 6 s stage 9 pause.
                        addChatItem(R.string.narrate_17, null);
                        Log.e(TAG, "第二轮比赛倒计时");
                        stage = 9;
                        countdown2.start(pauseDuration);
                        break;
                    case 9:
                        if (role == 2) {
                        } else if (role == 1) {
                            // Only role 1 sets round here. Other devices take it from the "开始"
                            // message.
                            round = 2;
                            livePusher.setMicVolume(micVolume);
                            if (battleMessenger != null)
                                battleMessenger.report(BattleStatusUtil.buildStatus(messageBuilder, 2, "开始"));
                            //房主重新开始比赛
                            reportBattleStatus("game", userId, 0, 2, 1);
                            Log.e(TAG, "第二轮比赛正式开始，" + firstPlayerName + "开始说话");
                            addChatItem(R.string.narrate_7, null);
                            stage = 10;
                            countdown2.start(matchDuration);

                            phase = 1;
                        }
                        break;
                    // Stages 10 to 13 repeat stages 4, 6, 7 and 8 for round 2. Stage 13 ends with
                    // round 3 preparation, using bgmRound3 and the stage 14 pause.
                    case 10:
                        if (role == 2) {
                        } else if (role == 1) {
                            Log.e(TAG, "第二轮，" + firstPlayerName + "说话结束");
                            if (battleMessenger != null)
                                battleMessenger.report(BattleStatusUtil.buildStatus(messageBuilder, 2, "结束"));
                            reportBattleStatus("game", userId, 1, 2, 1);
                            addChatItem(0, buildNarrateList(2, getResources().getString(R.string.narrate_12), secondPlayerName, getResources().getString(R.string.narrate_13)));
                            livePusher.setMute(true);
                            livePusher.stopBGM();
                            phase = 5;
                            Log.e(TAG, "5秒后，" + secondPlayerName + "开始说话");
                            stage = 11;
                            countdown2.start(pauseDuration);
                        }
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
                            addChatItem(R.string.narrate_14, null);
                            phase = 3;
                            if (battleMessenger != null)
                                battleMessenger.report(BattleStatusUtil.buildStatus(messageBuilder, 2, "开始"));
                            stage = 12;
                            countdown2.start(matchDuration);
                        } else if (role == 1) {
                        }
                        break;
                    // Unlike stage 7, stage 12 sends "结束" and starts the vote window at once,
                    // without waiting for the animation to end.
                    case 12:
                        if (role == 2) {
                            startEntranceAnimation(0, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animator) {
                                }
                            });
                            livePusher.setMute(true);
                            livePusher.stopBGM();
                            addChatItem(R.string.narrate_15, null);
                            Log.e(TAG, "第二轮，" + secondPlayerName + "说话结束");
                            Log.e(TAG, "第二轮结束，大家抓紧投票");
                            if (battleMessenger != null)
                                battleMessenger.report(BattleStatusUtil.buildStatus(messageBuilder, 2, "结束"));
                            stage = 13;
                            countdown2.start(countdownDuration);
                            phase = 2;
                            showVoteDialog(2);
                        } else if (role == 1) {
                        }
                        break;
                    case 13:
                        if (role == 2) {
                        } else if (role == 1) {
                            reportBattleStatus("game", "-1", -1, 2, 0);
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
                        addChatItem(R.string.narrate_18, null);
                        Log.e(TAG, "第三轮比赛倒计时");
                        stage = 14;
                        countdown2.start(pauseDuration);
                        break;
                    // Stages 14 to 18 repeat the pattern for round 3. The stage 15 entrance
                    // animation runs only on role 1, and stage 18 only reports the round finished.
                    // The match result comes from the final count in updateVotes.
                    case 14:
                        if (role == 2) {
                        } else if (role == 1) {
                            round = 3;
                            livePusher.setMicVolume(micVolume);
                            if (battleMessenger != null)
                                battleMessenger.report(BattleStatusUtil.buildStatus(messageBuilder, 3, "开始"));
                            //房主重新开始比赛
                            reportBattleStatus("game", userId, 0, 3, 1);
                            Log.e(TAG, "第三轮比赛正式开始，" + firstPlayerName + "开始说话");
                            addChatItem(R.string.narrate_7, null);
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
                            reportBattleStatus("game", userId, 1, 3, 1);
                            livePusher.setMute(true);
                            livePusher.stopBGM();
                            addChatItem(0, buildNarrateList(2, getResources().getString(R.string.narrate_12), secondPlayerName, getResources().getString(R.string.narrate_13)));
                            phase = 5;
                            Log.e(TAG, "5秒后，" + secondPlayerName + "开始说话");
                            stage = 16;
                            countdown2.start(pauseDuration);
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
                            addChatItem(R.string.narrate_14, null);
                            if (battleMessenger != null)
                                battleMessenger.report(BattleStatusUtil.buildStatus(messageBuilder, 3, "开始"));
                            stage = 17;
                            countdown2.start(matchDuration);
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
                            addChatItem(R.string.narrate_15, null);
                            Log.e(TAG, "第三轮，" + secondPlayerName + "说话结束");
                            Log.e(TAG, "第三轮结束，大家抓紧投票");
                            if (battleMessenger != null)
                                battleMessenger.report(BattleStatusUtil.buildStatus(messageBuilder, 3, "结束"));
                            stage = 18;
                            countdown2.start(countdownDuration);
                            phase = 2;
                            showVoteDialog(3);
                        } else if (role == 1) {
                        }
                        break;
                    case 18:
                        if (role == 2) {
                        } else if (role == 1) {
                            Log.e(TAG, "第三轮结束");
                            reportBattleStatus("game", "-1", -1, 3, 0);
                        }
                        break;
                }
            }
        });
    }

    /**
     * Shows countdown image index 0 to 10 and reveals the secondary timer. Index 0 hides the image
     * at once and the timer and hint after 1 s. Index 1 hides all three after 2 s, and index 3
     * after 3 s. Other indexes only set the image, and values outside 0 to 10 only make the views
     * visible.
     */
    private void buildConfigParams(int index) {
        ivCountdown.setVisibility(View.VISIBLE);
        countdownTemp.setVisibility(View.VISIBLE);
        switch (index) {
            case 0:
                ivCountdown.setImageResource(R.mipmap.ic_count_down_0);
                ivCountdown.setVisibility(View.INVISIBLE);
                if (countdownHandler != null) {
                    countdownHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tvHint.setVisibility(View.INVISIBLE);
                            countdownTemp.setVisibility(View.INVISIBLE);
                        }
                    }, 1000L);
                }
                break;
            case 1:
                ivCountdown.setImageResource(R.mipmap.ic_count_down_1);
                if (countdownHandler != null) {
                    countdownHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ivCountdown.setVisibility(View.INVISIBLE);
                            tvHint.setVisibility(View.INVISIBLE);
                            countdownTemp.setVisibility(View.INVISIBLE);
                        }
                    }, 2000L);
                }
                break;
            case 2:
                ivCountdown.setImageResource(R.mipmap.ic_count_down_2);
                break;
            case 3:
                ivCountdown.setImageResource(R.mipmap.ic_count_down_3);
                if (delayHandler != null) {
                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ivCountdown.setVisibility(View.INVISIBLE);
                            tvHint.setVisibility(View.INVISIBLE);
                            countdownTemp.setVisibility(View.INVISIBLE);
                        }
                    }, 3000L);
                }
                break;
            case 4:
                ivCountdown.setImageResource(R.mipmap.ic_count_down_4);
                break;
            case 5:
                ivCountdown.setImageResource(R.mipmap.ic_count_down_5);
                break;
            case 6:
                ivCountdown.setImageResource(R.mipmap.ic_count_down_6);
                break;
            case 7:
                ivCountdown.setImageResource(R.mipmap.ic_count_down_7);
                break;
            case 8:
                ivCountdown.setImageResource(R.mipmap.ic_count_down_8);
                break;
            case 9:
                ivCountdown.setImageResource(R.mipmap.ic_count_down_9);
                break;
            case 10:
                ivCountdown.setImageResource(R.mipmap.ic_count_down_10);
                break;
        }
    }

    /**
     * Shows the preparation banner with image index 0 to 10. With showStart, the start graphic and
     * the first player's name are shown. Indexes 1 and 0 hide the banner 1.5 s later through
     * prepareHandler.
     */
    private void showPrepareView(boolean visible, int index, boolean showStart) {
        if (visible) {
            layoutPrepare.setVisibility(View.VISIBLE);
            if (showStart) {
                ivPrepareAction.setBackgroundResource(R.mipmap.ic_show_start2);
                ((TextView) findViewById(R.id.tv_prepare_name)).setText(firstPlayerName);
            } else {
                ivPrepareAction.setBackgroundResource(R.mipmap.ic_show_stop);
            }
            switch (index) {
                case 0:
                    countDownImage.setBackgroundResource(R.mipmap.ic_count_down_0);
                    if (prepareHandler != null) {
                        prepareHandler.sendEmptyMessageDelayed(0, 1500L);
                    }
                    break;
                case 1:
                    countDownImage.setBackgroundResource(R.mipmap.ic_count_down_1);
                    if (prepareHandler != null) {
                        prepareHandler.sendEmptyMessageDelayed(0, 1500L);
                    }
                    break;
                case 2:
                    countDownImage.setBackgroundResource(R.mipmap.ic_count_down_2);
                    break;
                case 3:
                    countDownImage.setBackgroundResource(R.mipmap.ic_count_down_3);
                    break;
                case 4:
                    countDownImage.setBackgroundResource(R.mipmap.ic_count_down_4);
                    break;
                case 5:
                    countDownImage.setBackgroundResource(R.mipmap.ic_count_down_5);
                    break;
                case 6:
                    countDownImage.setBackgroundResource(R.mipmap.ic_count_down_6);
                    break;
                case 7:
                    countDownImage.setBackgroundResource(R.mipmap.ic_count_down_7);
                    break;
                case 8:
                    countDownImage.setBackgroundResource(R.mipmap.ic_count_down_8);
                    break;
                case 9:
                    countDownImage.setBackgroundResource(R.mipmap.ic_count_down_9);
                    break;
                case 10:
                    countDownImage.setBackgroundResource(R.mipmap.ic_count_down_10);
                    break;
            }
        } else {
            layoutPrepare.setVisibility(View.GONE);
        }
    }

    /**
     * Ends the match on screen. url is the text placed in the narrate_19 line and is passed first
     * to FinishDialog.showResult, while name is passed last. The callers in this class pass a
     * player name first and an avatar URL second.
     */
    private void showBattleResult(String url, String name) {
        Log.e("BattleMicActivity", "公布结果");
        // Phase 6 makes back and close finish the screen directly, without the give-up dialog.
        phase = 6;
        // Closing narration. The last match of a known type gets its type's line, a battle with no
        // next id gets narrate_21, and anything else, including no extra at all, gets narrate_20.
        if (extraInfo != null && extraInfo.getIslast() == 1) {
            if ("积分赛".equals(extraInfo.getDesc())) {
                addChatItem(R.string.narrate_22, null);
            } else if ("淘汰赛".equals(extraInfo.getDesc())) {
                addChatItem(R.string.narrate_25, null);
            } else if ("半决赛".equals(extraInfo.getDesc())) {
                addChatItem(R.string.narrate_26, null);
            }
        } else if (extraInfo != null && extraInfo.getNext() == null) {
            addChatItem(R.string.narrate_21, null);
        } else {
            addChatItem(R.string.narrate_20, null);
        }
        // The narrate_19 line is skipped when url is empty.
        if (!TextUtils.isEmpty(url)) {
            addChatItem(0, buildNarrateList(2, getResources().getString(R.string.narrate_19), url, ""));
        }
        if (countdownHandler3 != null) {
            countdownHandler3.removeMessages(0);
            countdownHandler3 = null;
        }
        // With a next battle id, that battle is fetched before any dialog opens. Otherwise the
        // dialog's off toggle closes the screen.
        if (extraInfo != null && extraInfo.getNext() != null) {
            fetchBattleInfo(url, String.valueOf(extraInfo.getNext()), name);
        } else {
            finishDialog = new FinishDialog(this, new ToggleListener() {
                @Override
                public void onToggleOn() {
                }

                @Override
                public void onToggleOff() {
                    finish();
                }
            });
            finishDialog.showResult(url, false, null, name);
        }
    }

    /**
     * Loads the next battle. A failed request or empty data shows the plain finish dialog. With
     * data, the dialog also offers the next battle. A null result shows nothing.
     */
    private void fetchBattleInfo(final String avatarUrl, String battleId, final String playerName) {
        HashMap<String, String> params = new HashMap<String, String>(1);
        params.put("b_id", battleId);
        infoSubscription = apiClient.postBattle("v2/api/battle/info", params).compose(getRxTransformer()).subscribe(new Subscriber() {
            @Override
            public void onNext(Object result) {
                handleResult((HttpResult<BattleInfo>) result);
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                Log.e("BattleMicActivity", "e " + e.toString());
                finishDialog = new FinishDialog(BattleMicActivity.this, new ToggleListener() {
                    @Override
                    public void onToggleOn() {
                    }

                    @Override
                    public void onToggleOff() {
                        finish();
                    }
                });
                finishDialog.showResult(avatarUrl, false, null, playerName);
            }

            public void handleResult(HttpResult<BattleInfo> result) {
                if (result != null) {
                    final BattleInfo data = result.getData();
                    if (data == null) {
                        finishDialog = new FinishDialog(BattleMicActivity.this, new ToggleListener() {
                            @Override
                            public void onToggleOn() {
                            }

                            @Override
                            public void onToggleOff() {
                                finish();
                            }
                        });
                        finishDialog.showResult(avatarUrl, false, null, playerName);
                    } else {
                        finishDialog = new FinishDialog(BattleMicActivity.this, new ToggleListener() {
                            @Override
                            public void onToggleOn() {
                                // Choosing the next battle opens it in BattlePrepareActivity and
                                // finishes this screen.
                                ActivityLauncher.startActivityWithSerializable(BattleMicActivity.this, BattlePrepareActivity.class, "battle_info", data);
                                finish();
                            }

                            @Override
                            public void onToggleOff() {
                                finish();
                            }
                        });
                        finishDialog.showResult(avatarUrl, true, data, playerName);
                    }
                }
            }
        });
    }

    /**
     * Computes, once after the first layout, the centre-to-centre offsets and scale ratios that
     * startEntranceAnimation moves to.
     */
    private void measureLayout() {
        WindowManager windowManager = getWindowManager();
        screenWidth = windowManager.getDefaultDisplay().getWidth();
        screenHeight = windowManager.getDefaultDisplay().getHeight();
        int[] headLeftPos = new int[2];
        int[] headRightPos = new int[2];
        int[] layoutLeftPos = new int[2];
        int[] layoutRightPos = new int[2];
        int[] mainNamePos = new int[2];
        int[] midNamePos = new int[2];
        int[] subNamePos = new int[2];
        int[] rightNamePos = new int[2];
        ivLeftHead.getLocationInWindow(headLeftPos);
        avatarLeft.getLocationInWindow(headRightPos);
        mainNameText.getLocationInWindow(mainNamePos);
        midNameText.getLocationInWindow(midNamePos);
        subNameText.getLocationInWindow(subNamePos);
        rightNameText.getLocationInWindow(rightNamePos);
        layoutLeftAvatar.getLocationInWindow(layoutLeftPos);
        layoutRightAvatar.getLocationInWindow(layoutRightPos);
        // Offset = target centre minus source centre. Example: ivLeftHead at x 300 and 100 wide
        // has centre 350, and avatarLeft at x 50 and 60 wide has centre 80, so leftOffsetX is 270.
        leftOffsetX = (int) ((headLeftPos[0] + (double) ivLeftHead.getWidth() / 2.0) - ((double) headRightPos[0] + (double) avatarLeft.getWidth() / 2.0));
        leftOffsetY = (int) ((headLeftPos[1] + (double) ivLeftHead.getHeight() / 2.0) - ((double) headRightPos[1] + (double) avatarLeft.getHeight() / 2.0));
        leftMarkOffsetX = (float) ((midNamePos[0] + (double) midNameText.getWidth() / 2.0) - ((double) mainNamePos[0] + (double) mainNameText.getWidth() / 2.0));
        leftMarkOffsetY = (float) ((midNamePos[1] + (double) midNameText.getHeight() / 2.0) - ((double) mainNamePos[1] + (double) mainNameText.getHeight() / 2.0));
        leftTagOffsetX = (float) ((rightNamePos[0] + (double) rightNameText.getWidth() / 2.0) - ((double) subNamePos[0] + (double) subNameText.getWidth() / 2.0));
        leftTagOffsetY = (float) ((rightNamePos[1] + (double) rightNameText.getHeight() / 2.0) - ((double) subNamePos[1] + (double) subNameText.getHeight() / 2.0));
        vsHeadWidth = avatarRight.getWidth();
        rightHeadWidth = ivRightHead.getWidth();
        // The two position arrays are reused for the right pair, so the left offsets must be
        // computed before this point.
        ivRightHead.getLocationInWindow(headLeftPos);
        avatarRight.getLocationInWindow(headRightPos);
        int left = gunIcon.getWidth();
        rightOffsetX = (int) ((headLeftPos[0] + (double) rightHeadWidth / 2.0) - ((double) headRightPos[0] + (double) vsHeadWidth / 2.0));
        rightOffsetY = (int) ((headLeftPos[1] + (double) rightHeadWidth / 2.0) - ((double) headRightPos[1] + (double) vsHeadWidth / 2.0));
        // rightScale is ivRightHead's width over avatarRight's, for example 120 / 60 = 2.0.
        // leftScale is gunIcon's width over avatarExtra's.
        rightScale = (float) ((double) rightHeadWidth * 1.0 / (double) vsHeadWidth);
        leftScale = (float) ((double) left * 1.0 / (double) avatarExtra.getWidth());
        // The gun popup is created 2 s after measuring. playGunIntro shows and dismisses it only
        // when it exists, and only then turns the gun taps back on.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (gunPopup == null) {
                    gunPopup = new GunPopup(BattleMicActivity.this);
                }
            }
        }, 2000L);
    }

    /**
     * Moves the two avatar layouts and name labels. 1 brings them to the first speaker's layout. 2
     * uses the mirrored layout for the second speaker, with X offsets negated and the scales
     * swapped. Any other value returns everything to scale 1 and offset 0 and stops the volume
     * bars. The parameter hides the stage field.
     */
    private void startEntranceAnimation(final int stage, Animator.AnimatorListener animatorListener) {
        if (stage == 1) {
            ivFlash.setVisibility(View.INVISIBLE);
            animateHeadsTransition(layoutLeftAvatar, leftScale, (float) leftOffsetX, (float) leftOffsetY, layoutRightAvatar, rightScale, (float) rightOffsetX, (float) rightOffsetY, mainNameText, leftMarkOffsetX, leftMarkOffsetY, subNameText, leftTagOffsetX, leftTagOffsetY, animatorListener, stage);
        } else if (stage == 2) {
            ivHeadExtra.setVisibility(View.VISIBLE);
            avatarExtra.setVisibility(View.VISIBLE);
            frameLeftPanel.setVisibility(View.INVISIBLE);
            layoutVsPanel.setVisibility(View.INVISIBLE);
            frameLeft.setVisibility(View.INVISIBLE);
            mainNameText.setVisibility(View.VISIBLE);
            subNameText.setVisibility(View.VISIBLE);
            ivFlash.setVisibility(View.VISIBLE);
            layoutLeftAvatar.setVisibility(View.VISIBLE);
            layoutRightAvatar.setVisibility(View.VISIBLE);
            ivFlash.setVisibility(View.INVISIBLE);
            animateHeadsTransition(layoutLeftAvatar, rightScale, (float) (-rightOffsetX), (float) rightOffsetY, layoutRightAvatar, leftScale, (float) (-leftOffsetX), (float) leftOffsetY, mainNameText, -leftTagOffsetX, leftTagOffsetY, subNameText, -leftMarkOffsetX, leftMarkOffsetY, animatorListener, stage);
        } else {
            ivHeadExtra.setVisibility(View.VISIBLE);
            avatarExtra.setVisibility(View.VISIBLE);
            frameLeftPanel.setVisibility(View.INVISIBLE);
            layoutVsPanel.setVisibility(View.INVISIBLE);
            frameLeft.setVisibility(View.INVISIBLE);
            mainNameText.setVisibility(View.VISIBLE);
            subNameText.setVisibility(View.VISIBLE);
            ivFlash.setVisibility(View.VISIBLE);
            layoutLeftAvatar.setVisibility(View.VISIBLE);
            layoutRightAvatar.setVisibility(View.VISIBLE);
            stopVolumeAnimation();
            frameResultPanel.setVisibility(View.INVISIBLE);
            animateHeadsTransition(layoutLeftAvatar, 1.0f, 0.0f, 0.0f, layoutRightAvatar, 1.0f, 0.0f, 0.0f, mainNameText, 0.0f, 0.0f, subNameText, 0.0f, 0.0f, animatorListener, stage);
        }
    }

    /**
     * Every animator starts from the value the previous call stored as its target (the *From
     * fields), so a transition always continues from where the last one stopped. The scales start
     * at 1 and the offsets at 0.
     */
    public void animateHeadsTransition(final View leftAvatarView, final float scaleTo, final float translateXTo, final float translateYTo, final View rightAvatarView, final float rightScaleTo, final float rightTranslateXTo, final float rightTranslateYTo, final View mainNameView, final float mainXTo, final float mainYTo, final View subNameView, final float subXTo, final float subYTo, Animator.AnimatorListener animatorListener, final int stage) {

        // The property name is empty, so the update listener applies the values. The caller's
        // listener is attached only to this scale animator; the local variable is then replaced by
        // the listener that swaps views when the X move ends.
        ObjectAnimator targetScaleAnim = ObjectAnimator.ofFloat(leftAvatarView, "", leftScaleFrom, scaleTo).setDuration(1000L);
        targetScaleAnim.start();
        targetScaleAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                Float value = (Float) animator.getAnimatedValue();
                leftAvatarView.setScaleX(value);
                leftAvatarView.setScaleY(value);
            }
        });
        targetScaleAnim.addListener(animatorListener);
        ValueAnimator targetXAnim = ValueAnimator.ofFloat(leftXFrom, translateXTo);
        targetXAnim.setDuration(1000L).start();
        targetXAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                Float value = (Float) animator.getAnimatedValue();
                leftAvatarView.setTranslationX(value);
            }
        });
        // When the X move ends, stage 1 shows the first player as the middle head with the red
        // marker and starts the volume bars. Stage 2 does the same for the second player with the
        // blue marker. Any other stage hides the hint.
        animatorListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                if (stage == 1) {
                    frameLeftPanel.setVisibility(View.VISIBLE);
                    layoutVsPanel.setVisibility(View.VISIBLE);
                    GlideUtils.loadCircleImage(BattleMicActivity.this, firstPlayerAvatarUrl, ivLeftHead, R.mipmap.ic_default_circle_head);
                    GlideUtils.loadCircleImage(BattleMicActivity.this, secondPlayerAvatarUrl, ivRightHead, R.mipmap.ic_default_circle_head);
                    gunIcon.setImageResource(R.mipmap.ic_head_red);
                    frameLeft.setVisibility(View.INVISIBLE);
                    avatarExtra.setVisibility(View.INVISIBLE);
                    layoutRightAvatar.setVisibility(View.INVISIBLE);
                    mainNameText.setVisibility(View.INVISIBLE);
                    subNameText.setVisibility(View.INVISIBLE);
                    tvHint.setVisibility(View.VISIBLE);
                    tvHint.setText("");
                    midNameText.setText(ListUtil.truncate(8, firstPlayerName));
                    frameResultPanel.setVisibility(View.VISIBLE);
                    startVolumeAnimation();
                } else if (stage == 2) {
                    frameLeftPanel.setVisibility(View.INVISIBLE);
                    layoutVsPanel.setVisibility(View.VISIBLE);
                    gunIcon.setImageResource(R.mipmap.ic_head_blue);
                    GlideUtils.loadCircleImage(BattleMicActivity.this, secondPlayerAvatarUrl, ivLeftHead, R.mipmap.ic_default_circle_head);
                    GlideUtils.loadCircleImage(BattleMicActivity.this, firstPlayerAvatarUrl, giftIcon, R.mipmap.ic_default_circle_head);
                    frameLeft.setVisibility(View.VISIBLE);
                    ivHeadExtra.setVisibility(View.INVISIBLE);
                    layoutLeftAvatar.setVisibility(View.INVISIBLE);
                    mainNameText.setVisibility(View.INVISIBLE);
                    subNameText.setVisibility(View.INVISIBLE);
                    tvHint.setVisibility(View.VISIBLE);
                    tvHint.setText("");
                    midNameText.setText(ListUtil.truncate(8, secondPlayerName));
                    frameResultPanel.setVisibility(View.VISIBLE);
                    startVolumeAnimation();
                } else tvHint.setVisibility(View.INVISIBLE);
            }
        };
        targetXAnim.addListener(animatorListener);
        ValueAnimator targetYAnim = ValueAnimator.ofFloat(leftYFrom, translateYTo);
        targetYAnim.setDuration(1000L).start();
        targetYAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                Float value = (Float) animator.getAnimatedValue();
                leftAvatarView.setTranslationY(value);
            }
        });

        // The right layout is animated the same way, from its own stored start values.
        ObjectAnimator rightScaleAnim = ObjectAnimator.ofFloat(rightAvatarView, "", rightScaleFrom, rightScaleTo).setDuration(1000L);
        rightScaleAnim.start();
        rightScaleAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                Float value = (Float) animator.getAnimatedValue();
                rightAvatarView.setScaleX(value);
                rightAvatarView.setScaleY(value);
            }
        });

        ValueAnimator rightXAnim = ValueAnimator.ofFloat(rightXFrom, rightTranslateXTo);
        rightXAnim.setDuration(1000L).start();
        rightXAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                Float value = (Float) animator.getAnimatedValue();
                rightAvatarView.setTranslationX(value);
            }
        });

        ValueAnimator rightYAnim = ValueAnimator.ofFloat(rightYFrom, rightTranslateYTo);
        rightYAnim.setDuration(1000L).start();
        rightYAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                Float value = (Float) animator.getAnimatedValue();
                rightAvatarView.setTranslationY(value);
            }
        });

        // The name labels move with the avatars, each by its own measured offset.
        ValueAnimator mainXAnim = ValueAnimator.ofFloat(mainNameXFrom, mainXTo);
        mainXAnim.setDuration(1000L).start();
        mainXAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                Float value = (Float) animator.getAnimatedValue();
                mainNameView.setTranslationX(value);
            }
        });

        ValueAnimator mainYAnim = ValueAnimator.ofFloat(mainNameYFrom, mainYTo);
        mainYAnim.setDuration(1000L).start();
        mainYAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                Float value = (Float) animator.getAnimatedValue();
                mainNameView.setTranslationY(value);
            }
        });

        ValueAnimator subXAnim = ValueAnimator.ofFloat(subNameXFrom, subXTo);
        subXAnim.setDuration(1000L).start();
        subXAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                Float value = (Float) animator.getAnimatedValue();
                subNameView.setTranslationX(value);
            }
        });

        ValueAnimator subYAnim = ValueAnimator.ofFloat(subNameYFrom, subYTo);
        subYAnim.setDuration(1000L).start();
        subYAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                Float value = (Float) animator.getAnimatedValue();
                subNameView.setTranslationY(value);
            }
        });

        // Remember the targets so the next transition starts from here
        leftScaleFrom = scaleTo;
        leftXFrom = translateXTo;
        leftYFrom = translateYTo;
        rightScaleFrom = rightScaleTo;
        rightXFrom = rightTranslateXTo;
        rightYFrom = rightTranslateYTo;
        mainNameXFrom = mainXTo;
        mainNameYFrom = mainYTo;
        subNameXFrom = subXTo;
        subNameYFrom = subYTo;

    }

    private void cancelAnimator() {
        if (pendingAnimator != null) {
            pendingAnimator.cancel();
            pendingAnimator.removeAllUpdateListeners();
        }
    }
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.iv_gun:
            case R.id.rl_bottom:
                // Each tap adds a favour animation and lowers the counter from 20. The 20th tap
                // resets the counter and asks gunIntroScheduler for an intro.
                countdown--;
                favorLayout.addFavor();
                // The scale animation is loaded once and reused on every tap.
                if (animation == null) {
                    animation = AnimationUtils.loadAnimation(this, R.anim.scale_anim);
                }
                countText.setText(String.valueOf(countdown));
                countText.startAnimation(animation);
                // 计数归零时重置为20并通知处理器
                if (countdown == 0) {
                    countdown = 20;
                    countText.setText(String.valueOf(countdown));
                    if (gunIntroScheduler != null) {
                        gunIntroScheduler.sendEmptyMessage(1);
                    }
                    if (battleMessenger != null) {
                    }
                }
                break;

            case R.id.iv_close:
                // Players go through giveUpDialog until the result is shown, and its delete action
                // finishes the screen. Viewers, and players after phase 6, leave at once.
                if (phase != 6 && (role == 2 || role == 1)) {
                    if (null == giveUpDialog) {

                        giveUpDialog = new DeleteDialog(BattleMicActivity.this, new DeleteDialog.DeleteListener() {
                            @Override
                            public void onDelete() {
                                finish();
                            }
                        });

                        giveUpDialog.setTitle(R.string.are_you_give_up);
                        giveUpDialog.setDeleteText(R.string.give_up);
                    } else {
                        giveUpDialog.showDialog();
                    }

                } else {
                    finish();
                }
                break;

            case R.id.iv_battle_share:

                sharePopup = new SharePopup(BattleMicActivity.this, new SharePopup.ShareListener() {
                    @Override
                    public void onShareTo(int id) {

                        // An empty sharePlayerName falls back to firstPlayerName, and
                        // secondPlayerName is passed as the second user with role 2. The field is
                        // overwritten here, so later shares keep the first player as target and
                        // pass role 1 with a null second user.
                        int role = 1;
                        String secondName = null;
                        if (TextUtils.isEmpty(sharePlayerName)) {
                            sharePlayerName = firstPlayerName;
                            secondName = secondPlayerName;
                            role = 2;
                        }
                        switch (id) {

                            case R.id.fl_weixin:
                                shareBattleWeixin(shareUrl, role, sharePlayerName, secondName);
                                break;
                            case R.id.fl_friend:
                                shareBattleTimeline(shareUrl, role, sharePlayerName, secondName);
                                break;
                            case R.id.fl_qq:
                                shareBattleQq(shareUrl, role, sharePlayerName, secondName);

                                break;
                            case R.id.fl_weibo:
                                shareBattleWeibo(shareUrl, role, sharePlayerName, secondName);
                                break;
                        }
                    }
                });
                sharePopup.show(v);

                break;
            case R.id.iv_right_share:

                shareDetailPopup = new ShareDetailPopup(BattleMicActivity.this, new ShareDetailPopup.ShareDetailListener() {
                    @Override
                    public void onShareTo(int id) {

                        int role = 1;
                        String secondName = null;
                        // This uses the same fallback as the share popup and also writes
                        // sharePlayerName for later shares.
                        if (TextUtils.isEmpty(sharePlayerName)) {
                            sharePlayerName = firstPlayerName;
                            secondName = secondPlayerName;
                            role = 2;
                        }

                        switch (id) {
                            case R.id.fl_report:
                                showReportPopup(v);
                                break;
                            case R.id.fl_weixin:
                                shareBattleWeixin(shareUrl, role, sharePlayerName, secondName);
                                break;
                            case R.id.fl_friend:
                                shareBattleTimeline(shareUrl, role, sharePlayerName, secondName);
                                break;
                            case R.id.fl_qq:
                                shareBattleQq(shareUrl, role, sharePlayerName, secondName);
                                break;
                            case R.id.fl_weibo:
                                shareBattleWeibo(shareUrl, role, sharePlayerName, secondName);
                                break;
                        }
                    }
                });
                shareDetailPopup.show(v);
                break;
            // The gift panel is built once. A chosen gift is sent to the room as a code picked by
            // its drawable (102, 103 or 101) and animated locally at once with this user's
            // details. The gift id string is shown as the name.
            case R.id.iv_gift:
                if (giftPanel == null) {
                    giftPanel = new GiftPopup(BattleMicActivity.this, new GiftPopup.GiftSelectListener() {
                        @Override
                        public void onGiftSelected(final int drawableId, final String giftId) {

                            switch (drawableId) {
                                case R.mipmap.ic_gift_big_cool: {
                                    if (battleMessenger != null) {
                                        battleMessenger.sendGift("102");
                                    }
                                    break;
                                }
                                case R.mipmap.ic_gift_big_diss: {
                                    if (battleMessenger != null) {
                                        battleMessenger.sendGift("103");
                                    }
                                    break;
                                }
                                case R.mipmap.ic_gift_big_666: {
                                    if (battleMessenger != null) {
                                        battleMessenger.sendGift("101");
                                    }
                                    break;
                                }
                            }

                            giftAnimLayout.showGift(BattleMicActivity.this, new GiftUserInfo() {
                                @Override
                                public String getNickname() {
                                    return TextUtils.isEmpty(voteStore.getNicName()) ? voteStore.getUserId() : voteStore.getNicName();
                                }

                                @Override
                                public String getUserId() {
                                    return voteStore.getUserId();
                                }

                                @Override
                                public String getAvatarUrl() {
                                    return voteStore.getHeadUrl();
                                }

                                @Override
                                public String getGiftName() {
                                    return giftId;
                                }
                            }, new GiftIconProvider() {
                                @Override
                                public int getIconRes() {
                                    return drawableId;
                                }
                            });
                        }
                    });
                }
                giftPanel.show(v);
                break;

            default:
                break;
        }

    }

    /**
     * The report popup is built once. The chosen reason is reported for this battle's b_id.
     */
    private void showReportPopup(View v) {

        if (reportPopup == null) {

            reportPopup = new ReportPopup(BattleMicActivity.this, new ReportPopup.ReportSelectListener() {
                @Override
                public void onReasonSelected(String content) {
                    // b_id must be numeric text, since reportBattle parses it as a long.
                    reportBattle(userId, content, battleInfo.getB_id());
                }
            });
        }
        reportPopup.show(v);
    }

    /**
     * Plays the big gun intro. Taps on gunView and bottomLayout are disabled and canVote stays
     * false until message 3 on introHandler runs 6 s later.
     */
    public synchronized void playGunIntro(final View v) {
        gunView.setClickable(false);
        bottomLayout.setClickable(false);
        bigGunImage.setVisibility(View.VISIBLE);
        // The gun flies from floatOffset on both axes to 70 dp along X and 0 along Y.
        PropertyValuesHolder flyInX = PropertyValuesHolder.ofFloat("translationX", floatOffset, ViewUtils.dp2px(this, 70));
        PropertyValuesHolder flyInY = PropertyValuesHolder.ofFloat("translationY", floatOffset, 0);

        canVote = false;

        ObjectAnimator.ofPropertyValuesHolder(bigGunImage, flyInX, flyInY).setDuration(500).start();

        // Each call makes a new Handler, so messages from an earlier intro still arrive on the old
        // one.
        introHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    case 0:
                        floatIcon.setVisibility(View.VISIBLE);
                        startFloatAnimation();
                        // The float icon animation repeats every 100 ms until message 1 removes
                        // message 0.
                        introHandler.sendEmptyMessageDelayed(0, 100);
                        break;
                    case 1:
                        floatIcon.setVisibility(View.INVISIBLE);
                        PropertyValuesHolder flyOutX = PropertyValuesHolder.ofFloat("translationX", ViewUtils.dp2px(BattleMicActivity.this, 70), floatOffset);
                        PropertyValuesHolder flyOutY = PropertyValuesHolder.ofFloat("translationY", 0, floatOffset);
                        ObjectAnimator flyOut = ObjectAnimator.ofPropertyValuesHolder(bigGunImage, flyOutX, flyOutY).setDuration(300);
                        flyOut.start();
                        introHandler.removeMessages(0);
                        break;
                    case 2:
                        if (gunPopup != null) {
                            gunPopup.show(v);
                        }
                        break;
                    case 3:
                        // canVote and the taps come back only when a gunPopup exists.
                        if (gunPopup != null) {

                            gunPopup.dismiss();
                            canVote = true;
                            gunView.setClickable(true);
                            bottomLayout.setClickable(true);
                        }
                        break;

                }
            }
        };
        // Timeline from the call: at 0 ms the gun flies in over 500 ms. At 500 ms the float icon
        // starts and repeats every 100 ms, and at 1000 ms the popup shows. At 1400 ms the icon
        // stops and the gun flies out over 300 ms. At 6000 ms the popup closes and the taps
        // return.
        introHandler.sendEmptyMessageDelayed(0, 500);
        introHandler.sendEmptyMessageDelayed(1, 1400);
        introHandler.sendEmptyMessageDelayed(2, 1000);
        introHandler.sendEmptyMessageDelayed(3, 3000 * 2);

    }

    /**
     * Moves the float icon over 100 ms. Y goes from 0 to -1.5 times floatOffset, and X follows Y
     * plus offset1. offset1 is built from 200 dp, both image widths and the gap between their left
     * edges.
     */
    private void startFloatAnimation() {

        int offset1 = ViewUtils.dp2px(this, 200) + floatIcon.getWidth() - bigGunImage.getWidth() - (bigGunImage.getLeft() - floatIcon.getLeft());

        ValueAnimator floatIconAnimator = ValueAnimator.ofFloat(0, -floatOffset * 1.5f);
        floatIconAnimator.setDuration(100).start();

        floatIconAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float currentValue = (Float) valueAnimator.getAnimatedValue();
                floatIcon.setTranslationY(currentValue);
                floatIcon.setTranslationX(currentValue + offset1);

            }
        });
    }

    /**
     * Fetches the user list once. It is kept in pendingUsers as the source pool, and
     * getShuffledUsers copies it into userList.
     */
    private void loadUsers() {
        usersSubscription = apiClient.getUsers("api/users/soulsense").compose(getRxTransformer())
                .subscribe(new rx.Subscriber() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("BattleMicActivity", "e " + e.toString());
                    }

                    @Override
                    public void onNext(Object o) {
                        onResult((List<UserInfo>) o);
                    }

                    public void onResult(List<UserInfo> userInfoString) {
                        if (ListUtil.isNotEmpty(userInfoString)) {
                            pendingUsers.addAll(userInfoString);
                            getShuffledUsers();
                        }
                    }
                });
    }

    /**
     * Refills userList only when it is empty. pendingUsers is shuffled in place and all of it is
     * appended. Example: with a pool of A, B and C, after three names are taken the next refill
     * may give C, A, B.
     */
    private List<UserInfo> getShuffledUsers() {
        if (ListUtil.isNotEmpty(userList)) {
            return userList;
        }
        Collections.shuffle(pendingUsers);
        userList.addAll(pendingUsers);
        return userList;
    }

    private void showCountdown() {

        countdownText.setVisibility(View.VISIBLE);
        if (resultHandler != null) {
            resultHandler.sendEmptyMessage(0);
            resultHandler.sendEmptyMessageDelayed(2, 400);
            resultHandler.sendEmptyMessageDelayed(3, 500);
        }

    }

    /**
     * Updates the online label from the room's user count. Errors are only logged.
     */
    private void loadOnlineCount() {

        onlineCountSubscription = apiClient.getBattleUserCount(roomId).compose(getRxTransformer()).subscribe(new rx.Subscriber() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                Log.e("BattleMicActivity", "e " + e.toString());
            }

            @Override
            public void onNext(Object o) {

                onResult((HttpResult<UserCountInfo>) o);
            }

            public void onResult(HttpResult<UserCountInfo> userInfoHttpResult) {

                if (userInfoHttpResult != null && "0".equals(userInfoHttpResult.getcCode())) {

                    UserCountInfo countInfo = userInfoHttpResult.getData();
                    onlineNumText.setText(String.format(getResources().getString(R.string.online_num), countInfo.getUser_cnt()));
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        if (livePusher != null) {
            livePusher.resumePusher();
        }

    }

    /**
     * Back follows the same rules as the close button, with one addition: while exitGuard is
     * showing, back is ignored.
     */
    @Override
    public void onBackPressed() {

        if (phase == 6) {
            super.onBackPressed();
            return;
        }
        if (exitGuard != null && exitGuard.isShowing()) {
            return;
        }

        if (role == 2 || role == 1) {

            if (null == giveUpDialog) {

                giveUpDialog = new DeleteDialog(BattleMicActivity.this, new DeleteDialog.DeleteListener() {
                    @Override
                    public void onDelete() {
                        finish();
                    }
                });

                giveUpDialog.setTitle(R.string.are_you_give_up);
                giveUpDialog.setDeleteText(R.string.give_up);
            } else {
                giveUpDialog.showDialog();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Opens the vote dialog for round index, reusing one VoteDialog. The three listeners are: vote
     * for the first player, vote for the second player, and canvass. After showing, the stored
     * signature decides whether the buttons are locked and which side is marked. The dialog closes
     * itself after countdownDuration.
     */
    private void showVoteDialog(final int index) {
        if (votePanel == null) {
            votePanel = new VoteDialog(BattleMicActivity.this);
        }

        votePanel.setup(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A vote is refused while locked or when this round's stored signature matches.
                if (voteLocked) {
                    return;
                }

                // The signature depends on signBuffer, the round index, userId, roomId and
                // timestamp. If it equals the one stored for this index, this round was already
                // voted, even across dialog openings.
                String voteSign = ListUtil.buildVoteSign(signBuffer, index, userId, roomId, timestamp);
                if (voteSign.equals(voteStore.getVoteSign(index))) {
                    ToastUtils.showToast(BattleMicActivity.this, "本轮已经投过票");
                    return;
                }
                // The signature is stored before submitRapper is called, and the request's reply
                // does not change it.
                voteStore.setVoteSign(index, voteSign);

                Log.e("BattleMicActivity", "vote  mUser1 " + firstPlayerId);
                Log.e("BattleMicActivity", "vote  voteSign2 " + voteSign);
                votedUser = firstPlayerId;
                submitRapper(firstPlayerId, index);
                // The voted id is stored under the signature, so a later opening can mark the
                // chosen side.
                voteStore.setString(voteSign, firstPlayerId);
                // State 0 marks the first player, 1 the second, and 2 neither.
                votePanel.setVoteState(0);

                voteLocked = true;
                // sharePlayerName now names the voted player for later shares.
                sharePlayerName = firstPlayerName;
                // Only viewers get the success dialog. Its second button opens a share for the
                // player just voted for.
                if (role != 2 && role != 1) {
                    resultDialog = new VoteSuccessDialog(BattleMicActivity.this);
                    resultDialog.setListeners(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            resultDialog.dismiss();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            sharePopup = new SharePopup(BattleMicActivity.this, new SharePopup.ShareListener() {
                                @Override
                                public void onShareTo(int id) {

                                    switch (id) {

                                        case R.id.fl_weixin:
                                            shareBattleWeixin(shareUrl, 1, sharePlayerName, null);
                                            break;
                                        case R.id.fl_friend:
                                            shareBattleTimeline(shareUrl, 1, sharePlayerName, null);
                                            break;
                                        case R.id.fl_qq:
                                            shareBattleQq(shareUrl, 1, sharePlayerName, null);
                                            break;
                                        case R.id.fl_weibo:
                                            shareBattleWeibo(shareUrl, 1, sharePlayerName, null);
                                            break;
                                    }
                                }
                            });
                            sharePopup.show(v);
                        }
                    });
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (voteLocked) {
                    return;
                }

                String voteSign = ListUtil.buildVoteSign(signBuffer, index, userId, roomId, timestamp);
                if (voteSign.equals(voteStore.getVoteSign(index))) {
                    ToastUtils.showToast(BattleMicActivity.this, "本轮已经投过票");
                    return;
                }
                voteStore.setVoteSign(index, voteSign);
                votePanel.setVoteState(1);
                votedUser = secondPlayerId;
                Log.e("BattleMicActivity", "vote  mUser2 " + secondPlayerId);
                Log.e("BattleMicActivity", "vote  mUser2 voteSign2 " + voteSign);
                submitRapper(secondPlayerId, index);
                voteStore.setString(voteSign, secondPlayerId);
                voteLocked = true;

                sharePlayerName = secondPlayerName;
                if (role != 2 && role != 1) {
                    resultDialog = new VoteSuccessDialog(BattleMicActivity.this);
                    resultDialog.setListeners(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            resultDialog.dismiss();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            sharePopup = new SharePopup(BattleMicActivity.this, new SharePopup.ShareListener() {
                                @Override
                                public void onShareTo(int id) {

                                    switch (id) {

                                        case R.id.fl_weixin:
                                            shareBattleWeixin(shareUrl, 1, sharePlayerName, null);
                                            break;
                                        case R.id.fl_friend:
                                            shareBattleTimeline(shareUrl, 1, sharePlayerName, null);
                                            break;
                                        case R.id.fl_qq:
                                            shareBattleQq(shareUrl, 1, sharePlayerName, null);
                                            break;
                                        case R.id.fl_weibo:
                                            shareBattleWeibo(shareUrl, 1, sharePlayerName, null);
                                            break;
                                    }
                                }
                            });
                            sharePopup.show(v);
                        }
                    });
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Canvassing shares the current sharePlayerName. The button is hidden for players
                // below.
                ToastUtils.showToast(BattleMicActivity.this, "拉票");

                sharePopup = new SharePopup(BattleMicActivity.this, new SharePopup.ShareListener() {
                    @Override
                    public void onShareTo(int id) {

                        switch (id) {

                            case R.id.fl_weixin:
                                shareBattleWeixin(shareUrl, 1, sharePlayerName, null);
                                break;
                            case R.id.fl_friend:
                                shareBattleTimeline(shareUrl, 1, sharePlayerName, null);
                                break;
                            case R.id.fl_qq:
                                shareBattleQq(shareUrl, 1, sharePlayerName, null);
                                break;
                            case R.id.fl_weibo:
                                shareBattleWeibo(shareUrl, 1, sharePlayerName, null);
                                break;
                        }
                    }
                });
                sharePopup.show(v);
            }
        }, firstPlayerAvatarUrl, firstPlayerName, secondPlayerAvatarUrl, secondPlayerName);

        // 0 and 4 are the values of View.VISIBLE and View.INVISIBLE.
        if (role != 2 && role != 1) {
            votePanel.setCanvassingVisibility(0);
        } else {
            votePanel.setCanvassingVisibility(4);
        }

        if (votePanel != null) {
            votePanel.show();
        }

        // Restores the result of an earlier vote in this round from voteStore.
        String voteSign2 = ListUtil.buildVoteSign(signBuffer, index, userId, roomId, timestamp);
        Log.e("BattleMicActivity", "voteSign2 " + voteSign2);
        // Already voted: the buttons stay locked and the stored id picks the marked side.
        if (voteSign2.equals(voteStore.getVoteSign(index))) {
            voteLocked = true;
            String shareSign = voteStore.getString(voteSign2);
            // Only an exact match with secondPlayerId counts as a vote for the second player. Any other
            // stored user shows as a vote for the first player.
            if (shareSign.equals(secondPlayerId)) {
                votePanel.setVoteState(1);
                sharePlayerName = secondPlayerName;
            } else {
                votePanel.setVoteState(0);
                sharePlayerName = firstPlayerName;
            }
        } else {
            // Not voted yet: the buttons unlock and no side is marked (state 2).
            voteLocked = false;
            votePanel.setVoteState(2);
        }
        // Each opening queues its own close after countdownDuration (20 s), which also unlocks
        // voting.
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                voteLocked = false;
                votePanel.dismiss();
            }
        }, countdownDuration);
    }

    /**
     * Listens for share responses on the RxBus. They are acted on only while the vote success
     * dialog is showing: the dialog closes and the vote for votedUser is posted again.
     */
    private void subscribeShareResult() {

        shareRespSubscription = RxBus.getInstance().observe(BaseResp.class)
                .subscribe(new rx.functions.Action1() {
                    @Override
                    public void call(Object o) {
                        onResp((BaseResp) o);
                    }

                    public void onResp(BaseResp baseResp) {
                        if (resultDialog == null || !resultDialog.isShowing()) {
                            return;
                        }
                        resultDialog.dismiss();
                        // round here is the field, which can differ from the dialog's index if a
                        // later round has already begun.
                        submitRapper(votedUser, round);
                    }
                });
    }
}
