/*
 * Runs a live, audio-only rap battle for two competitors and its spectators. Permissions lead to
 * an IM signature request and login. Only login success registers the group message listener and
 * calls handleBattleInfo, which joins the battle group, starts the streams and sets the role: 0
 * for spectators, 1 for the competitor who speaks first, 2 for the one who speaks second. The
 * stage field and the countdown's end listener form a state machine over mic tests and three
 * rounds, each with two speeches and a vote window. Competitors advance it and broadcast
 * "round,event" messages that the others mirror in onReceiveMsg. Role 1 ends the match once a
 * speaker has won two rounds, while gift messages drive overlay animations.
 */
package com.android.soulsense.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import rx.Subscription;

import com.android.soulsense.R;
import com.android.soulsense.adapter.ChatAdapter;
import com.android.soulsense.base.BaseActivity;
import com.android.soulsense.base.BaseAnalyActivity;
import com.android.soulsense.custom.ChatHeadView;
import com.android.soulsense.custom.GiftPopup;
import com.android.soulsense.custom.GunPopup;
import com.android.soulsense.custom.ReportPopup;
import com.android.soulsense.custom.ScoreBarView;
import com.android.soulsense.custom.SharePopup;
import com.android.soulsense.custom.VolumeView;
import com.android.soulsense.custom.countdown.BattleCountdown;
import com.android.soulsense.custom.giftlayout.FavorLayout;
import com.android.soulsense.custom.giftlayout.GiftAnimLayout;
import com.android.soulsense.custom.giftlayout.GiftIconProvider;
import com.android.soulsense.custom.giftlayout.GiftUserInfo;
import com.android.soulsense.custom.recycler.LRecyclerView;
import com.android.soulsense.custom.recycler.LRecyclerViewAdapter;
import com.android.soulsense.im.event.ConversationNotifier;
import com.android.soulsense.im.login.ImInitHelper;
import com.android.soulsense.im.login.ImLoginHelper;
import com.android.soulsense.im.message.BattleMessenger;
import com.android.soulsense.im.message.ChatSender;
import com.android.soulsense.modle.BattleInfo;
import com.android.soulsense.modle.ChatInfo;
import com.android.soulsense.modle.StatusInfo;
import com.android.soulsense.modle.UserInfo;
import com.android.soulsense.modle.UserSign;
import com.android.soulsense.modle.VotesInfo;
import com.android.soulsense.net.ApiClient;
import com.android.soulsense.net.ApiService;
import com.android.soulsense.net.HttpResult;
import com.android.soulsense.util.ActivityLauncher;
import com.android.soulsense.util.AppPreferences;
import com.android.soulsense.util.FileUtils2;
import com.android.soulsense.util.GlideUtils;
import com.android.soulsense.util.ListUtil;
import com.android.soulsense.util.QzoneShare;
import com.android.soulsense.util.ToastUtils;
import com.android.soulsense.util.ViewUtils;
import com.android.soulsense.util.WeChatShareHelper;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMMessage;
import com.tencent.rtmp.ITXLivePlayListener;
import com.tencent.rtmp.ITXLivePushListener;
import com.tencent.rtmp.TXLivePlayer;
import com.tencent.rtmp.TXLivePushConfig;
import com.tencent.rtmp.TXLivePusher;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import okhttp3.ResponseBody;

public class BattleMicActivity1 extends BaseAnalyActivity implements View.OnClickListener, WbShareCallback, TIMCallBack {
    /**
     * Reused buffer handed to ListUtil.buildVoteKey when building the per-round vote key that the
     * vote buttons compare against the one stored in preferences.
     */
    private StringBuilder voteBuilder;
    private ScoreBarView scoreBar;
    private ImageView headOne;
    private ImageView headTwo;
    private ImageView headMid;
    private ImageView headLeft;
    private ImageView headRight;
    private ImageView midMic;
    private ImageView micLeft;
    private ImageView micRight;
    private ImageView vsIcon;
    private ImageView redIcon;
    private ImageView blueIcon;
    private ImageView voteMainIcon;
    private ImageView voteSubIcon;
    private ImageView voteMid;
    private FrameLayout mainFrame;
    private FrameLayout subFrame;
    private FrameLayout middleFrame;
    private FrameLayout scoreFrame;
    private FrameLayout leftFrame;
    private FrameLayout rightFrame;
    private BattleCountdown countdown;
    private TXLivePlayer player;
    /**
     * Current step of the match state machine; onCountdownEnd switches on it, so each step that
     * restarts the countdown first sets the stage to resume at. Stages 1, 20 and 2 cover the two
     * mic tests and 3 opens round one. Each round then runs first speech, 3 s gap, second speech
     * and vote window: 4, 6, 7, 8 in round one, 10, 11, 12, 13 in round two and 15, 16, 17, 18 in
     * round three. Stages 9 and 14 are the 2 s lead-ins to rounds two and three.
     */
    private int stage;
    private String playUrl;
    private TXLivePusher pusher;
    private List<ChatInfo> chatItems;
    private ChatAdapter chatAdapter;
    private LRecyclerViewAdapter listAdapter;
    private LRecyclerView messageList;
    private TXLivePushConfig pushConfig;
    private String pushUrl;
    private String peerPlayUrl;
    private String peerUserId;
    private String battleId;
    /**
     * The code sets 1 for whichever competitor speaks first by who_first and 2 for the one who
     * speaks second. Role 1 requests the stream mix, closes vote windows, reports progress and
     * decides the result.
     */
    private int role;//0观众，1发起者，2被邀请者
    private UserInfo user1Info;
    private UserInfo user2Info;
    /**
     * Set in handleBattleInfo to the first speaker's name, and user2Nickname to the second's. When
     * who_first is not 0 these hold battleInfo's user2 and user1 names, in that order.
     */
    private String user1Nickname;
    private String user2Nickname;
    private BattleInfo.ExtraInfo battleExtra;

    private Subscription userSigSubscription;
    private Subscription battleStateSubscription;

    private ApiService apiService;
    private AppPreferences userPrefs;
    private BattleMessenger imManager;
    private String selfUserId;
    /**
     * Resolved from who_first in handleBattleInfo. user1VoteCount, headOne and the red mic layout
     * all belong to firstSpeakerId, not to battleInfo's user1.
     */
    private String firstSpeakerId;
    private String secondSpeakerId;
    /**
     * Round 1 to 3. Role 1 sets it at stages 3, 9 and 14; the others take it from type-8 messages
     * or, for spectators, from the status request. Any other value leaves the round label
     * unchanged.
     */
    private int currentRound;
    /**
     * Id of whoever is speaking now, set when a speech starts. The middle vote button votes for it
     * for spectators, and for competitors it checks that the current turn is their own before
     * ending it early.
     */
    private String currentSpeakerId;
    /**
     * Reused buffer passed to ListUtil.buildEvent for the round-and-event strings sent through
     * sendEvent.
     */
    private StringBuilder messageBuilder;
    private List<Integer> volumeList;
    private BattleInfo battleInfo;
    /**
     * Event part of the last type-8 message, such as "开始", "结束" or "试麦结束"; the role branches in
     * onReceiveMsg compare against it.
     */
    private String currentEvent;
    /**
     * Rounds won by the first speaker (user1VoteCount) and by the second (user2VoteCount). They
     * change only in fetchVoteResult calls made with isMine true, which role 1 makes once at the
     * close of each vote window.
     */
    private int user1VoteCount;
    private int user2VoteCount;
    private Handler voteHandler = new Handler();
    private Runnable voteRunnable;
    private String beatUrl;
    private String bgmPath;
    private long voteStartTime;
    private WbShareHandler weiboShareHandler;
    private GiftAnimLayout giftLayout;
    private TextView gunCountText;
    private ImageView moneyIcon;
    private ImageView bigGunIcon;
    private FavorLayout favorLayout;
    private int giftKeySeq;
    private Animation scaleAnim;

    private int screenWidth;

    /**
     * Geometry filled by initLayoutPositions and read by switchScene: the x distance from headOne
     * to headMid, and the widths of headTwo and headLeft.
     */
    private int midToOneOffsetX;
    private int headWidth;
    private int micLeftWidth;

    /**
     * Offset from headTwo's center to headLeft's center. The non-speaking frame is moved by it, or
     * by its x mirror, while shrunk.
     */
    private int leftToHeadDx;
    private int leftToHeadDy;
    /**
     * headLeft width divided by headTwo width; the scale the non-speaking frame shrinks to in a
     * speaker layout.
     */
    private float scaleRatio;

    /**
     * onActivityResult finishes the screen on a cancelled result whose request code is not this
     * value.
     */
    private int requestCode = 100;
    private final int resultCanceled = 0;
    private TextView vsText;
    private TextView roundText;
    private GunPopup gunPopup;
    private List<String> notificationList;
    private IUiListener qqListener;
    private QzoneShare qqShareHelper;
    /**
     * Length of each speech in milliseconds; handleBattleInfo replaces it by match type before any
     * speech starts.
     */
    private int speakDuration = 45000;
    /**
     * Length of each vote window in milliseconds, used for stages 8, 13 and 18.
     */
    private int voteDuration = 60000;
    /**
     * Requested at startup on API 23 and above. A grant leads on to IM setup; a denial stops the
     * flow at a settings dialog.
     */
    private String[] permissions = new String[]{"android.permission.RECORD_AUDIO",
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE"};
    /**
     * pushHandler with pushRunnable, and playHandler with playRunnable, resend role 2's handshake
     * messages every second. Each runnable is removed and nulled once the peer's reply arrives in
     * onReceiveMsg, and again in onDestroy.
     */
    private Handler pushHandler = new Handler();
    private Runnable pushRunnable;
    private Handler playHandler = new Handler();
    private Runnable playRunnable;
    private Subscription mixSubscription;
    private Subscription voteSubscription;

    /**
     * Set only for role 1, by its own push and play success events. Incoming type-6 and type-7
     * requests are answered only after the matching flag is set.
     */
    private boolean pushReady;
    private boolean playReady;
    private List<Integer> scoreHistory;
    /**
     * Sender ids of received gun gifts waiting to play. Entries are added under a lock in
     * onReceiveMsg and taken from the head by giftHandler, at most one every 20 s.
     */
    private List<String> giftQueue;
    /**
     * Time of the last dequeued gun intro. It starts at 0, so the first queued gift plays at once.
     */
    private long lastGiftTime;
    /**
     * Message 0 plays queued gun intros spaced at least 20 s apart. Message 1 plays this user's
     * own gun intro, retrying while one is still running.
     */
    private Handler giftHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            int what = message.what;
            if (what == 0) {
                if (ListUtil.isNotEmpty(giftQueue)) {
                    long currentTimeMillis = System.currentTimeMillis();
                    // Example: a gift at t = 0 plays at once and schedules a check at t = 20 s. A
                    // second gift at t = 5 s finds 5000 < 20000 and stays queued, to be played by
                    // that scheduled check.
                    if (currentTimeMillis - lastGiftTime >= 20000L) {
                        lastGiftTime = currentTimeMillis;
                        giftQueue.remove(0);
                        playGunIntro(rootView);
                        giftHandler.sendEmptyMessageDelayed(0, 20000L);
                    }
                }
            } else if (what == 1) {
                // gunAnimIdle is cleared by playGunIntro and set back in its last step, so an own
                // intro retries every second rather than overlapping a running one.
                if (gunAnimIdle) {
                    playGunIntro(rootView);
                } else {
                    giftHandler.sendEmptyMessageDelayed(1, 1000L);
                }
            }
        }
    };
    /**
     * Local tap count for the gun and bottom bar. Every 20th tap fires a gun gift to the group.
     */
    private int giftCount;

    /**
     * End state of the last animateMicTransition for mainFrame (scale, x, y), with the subFrame
     * values below; the next transition starts from these instead of reading the views.
     */
    private float scaleFrom = 1;
    private float translateXFrom = 0;
    private float translateYFrom = 0;

    private float viewScaleFrom = 1;
    private float viewTransXFrom = 0;
    private float viewTransYFrom = 0;
    private Subscription reportSubscription;
    /**
     * Phase marker set to 1 while the first speaker talks, 3 while the second talks, 2 in a vote
     * window and 0 after role 1 closes a round.
     */
    private int speakState;
    /**
     * Simulated level meter: each message posts the next one 50 ms later and sets a random level
     * below 20 dp in pixels, until stopVolumeAnim removes the pending message.
     */
    private Handler volumeHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            volumeHandler.sendEmptyMessageDelayed(0, 50L);
            volumeView.setVolume(random.nextInt(ViewUtils.dp2px(BattleMicActivity1.this, 20)));
        }
    };
    private Random random;

    /**
     * True once volumeList holds its 20 random bars, so later speaker scenes reuse the list
     * instead of growing it.
     */
    private boolean volumeListReady;
    /**
     * False while a playGunIntro sequence runs; giftHandler message 1 waits on it.
     */
    private boolean gunAnimIdle = true;
    private Handler animHandler;

    //narration 类型：1 为两位选手昵称穿插，2 为单条三段
    private static final int NARRATION_TWO = 1;
    private static final int NARRATION_SINGLE = 2;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_battle_mic1;
    }

    /**
     * Binds the views and routes the clickable controls to onClick. The keep-screen-on flag lasts
     * until onDestroy clears it.
     */
    @Override
    protected void initViews() {

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        messageBuilder = new StringBuilder();
        voteBuilder = new StringBuilder();

        countdown = (BattleCountdown) findViewById(R.id.chronometer);
        rootView = findViewById(R.id.rl_root);
        voteMainIcon = (ImageView) findViewById(R.id.iv_vote_main);
        voteSubIcon = (ImageView) findViewById(R.id.iv_vote_sub);
        scoreFrame = (FrameLayout) findViewById(R.id.fl_sbv);
        vsText = (TextView) findViewById(R.id.tv_vs);
        roundText = (TextView) findViewById(R.id.tv_round);
        headOne = (ImageView) findViewById(R.id.iv_head_one);
        headTwo = (ImageView) findViewById(R.id.iv_head_two);
        redIcon = (ImageView) findViewById(R.id.iv_red);
        blueIcon = (ImageView) findViewById(R.id.iv_blue);
        scoreBar = (ScoreBarView) findViewById(R.id.sbv);
        messageList = (LRecyclerView) findViewById(R.id.rv_msg);
        mainFrame = (FrameLayout) findViewById(R.id.fl_main);
        subFrame = (FrameLayout) findViewById(R.id.fl_sub);
        middleFrame = (FrameLayout) findViewById(R.id.fl_middle);
        leftFrame = (FrameLayout) findViewById(R.id.fl_left);
        rightFrame = (FrameLayout) findViewById(R.id.fl_right);
        volumeView = (VolumeView) findViewById(R.id.vv);
        headMid = (ImageView) findViewById(R.id.iv_head_mid);
        voteMid = (ImageView) findViewById(R.id.iv_vote_mid);
        midMic = (ImageView) findViewById(R.id.iv_mid);
        headLeft = (ImageView) findViewById(R.id.iv_head_left);
        micLeft = (ImageView) findViewById(R.id.iv_left);
        headRight = (ImageView) findViewById(R.id.iv_head_right);
        micRight = (ImageView) findViewById(R.id.iv_right);
        vsIcon = (ImageView) findViewById(R.id.iv_vs);
        gunCountText = (TextView) findViewById(R.id.tv_gun_num);
        moneyIcon = (ImageView) findViewById(R.id.iv_money);
        bigGunIcon = (ImageView) findViewById(R.id.iv_big_gun);
        favorLayout = (FavorLayout) findViewById(R.id.fl_zan);
        giftLayout = (GiftAnimLayout) findViewById(R.id.gift_layout);

        findViewById(R.id.iv_battle_share).setOnClickListener(this);
        findViewById(R.id.iv_report).setOnClickListener(this);
        findViewById(R.id.iv_gift).setOnClickListener(this);
        findViewById(R.id.iv_gun).setOnClickListener(this);
        findViewById(R.id.rl_bottom).setOnClickListener(this);
        findViewById(R.id.iv_close).setOnClickListener(this);
        voteMainIcon.setOnClickListener(this);
        voteSubIcon.setOnClickListener(this);
        voteMid.setOnClickListener(this);
    }

    /**
     * Configures the gift banner overlay: at most two banners at once, each shown for 1000 ms.
     */
    private void initGiftAnim() {
        giftLayout.setMaxShowCount(2);//礼物动画显示的最大个数
        giftLayout.setMustAnimHide(true);
        giftLayout.setAllowAcrossAnimBug(false);
        giftLayout.setThanQueueClearFirstAndNotAddQueue(false);
        giftLayout.setAcrossDValue(1);
        giftLayout.setHidenAnim(R.anim.follow_anim_from_left_vertical_hidden);
        giftLayout.setShowDuration(1000);//动画显示时长，毫秒
        // Keys join the icon resource, the sender id and a counter that grows with each call. For
        // example icon R, user "42" and counter 7 give R followed by "427", so identical gifts
        // from one user still get distinct keys.
        giftLayout.setKeyGenerationRuleHolder(new GiftAnimLayout.KeyGenerationRule() {
            @Override
            public String generateKey(GiftIconProvider iconProvider, GiftUserInfo userInfo) {
                //礼物图标 + 用户id + 自增序号
                return iconProvider.getIconRes() + userInfo.getUserId() + (giftKeySeq++);
            }
        });
        giftLayout.setThanMaxShowClearZero(true);
    }

    /**
     * Weibo share results come back as a new intent on this activity. The handler is given this
     * activity as callback, so onWbShareSuccess, onWbShareCancel or onWbShareFail report the
     * outcome.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (weiboShareHandler != null) {
            weiboShareHandler.doResultIntent(intent, this);
        }
    }

    /**
     * Registers the countdown listener before anything can start the countdown. It also creates
     * the lists before initChatList, so the adapter shares chatItems. Without a battle_info extra
     * the activity finishes at once. The player and pusher are created before the permission step
     * because handleBattleInfo, reached only after IM login, starts them.
     */
    @Override
    protected void initData() {
        setupCountdown();
        initGiftAnim();
        chatItems = new ArrayList<>();
        volumeList = new ArrayList<>();
        notificationList = new ArrayList<>();
        scoreHistory = new ArrayList<>();
        giftQueue = new ArrayList<>();
        random = new Random();
        initChatList();

        battleInfo = (BattleInfo) getIntent().getSerializableExtra("battle_info");
        if (battleInfo == null) {
            finish();
            return;
        }
        apiService = ApiClient.getRetrofit(this).create(ApiService.class);
        userPrefs = AppPreferences.getInstance(getApplicationContext());
        shareHelper = WeChatShareHelper.getInstance(getApplicationContext());
        qqShareHelper = new QzoneShare(this);
        List<String> pushUrlList = new ArrayList<>();
        selfUserId = userPrefs.getUserId();
        Log.e("BattleMicActivity", "mUid  " + selfUserId);
        initLivePlayers();
        //SDK 版本不低于 23 时先申请权限
        if (Build.VERSION.SDK_INT >= 23) {
            checkPermissions(permissions, new BaseActivity.PermissionCallback() {
                @Override
                public void onGranted() {
                    initSdkAndShare();
                }

                @Override
                @RequiresApi(api = Build.VERSION_CODES.M)
                public void onDenied() {
                    // On denial only a settings dialog is shown. IM login and the battle flow do
                    // not start, and the dialog's negative button does nothing.
                    showPermissionDialog(
                            getResources().getString(R.string.request_all_permission),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityLauncher.openManageApplications(BattleMicActivity1.this);
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                }
            });

        } else {
            // Below API 23 permissions are granted at install, so IM setup starts directly.
            initSdkAndShare();
        }

        // View positions and widths are zero until layout, so initLayoutPositions waits for the
        // first global layout. The listener removes itself so it runs once.
        headOne.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // 只执行一次
                headOne.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                initLayoutPositions();
            }
        });
    }

    /**
     * Chat list with a fixed header view. Pull-to-refresh and load-more are off because items are
     * only appended locally by addChatItem.
     */
    private void initChatList() {
        chatAdapter = new ChatAdapter(this, chatItems);
        listAdapter = new LRecyclerViewAdapter(chatAdapter);
        listAdapter.addHeaderView(new ChatHeadView(this));
        messageList.setAdapter(listAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        messageList.setLayoutManager(layoutManager);
        messageList.setPullRefreshEnabled(false);
        messageList.setLoadMoreEnabled(false);
    }

    /**
     * Creates the player and an audio-only pusher with their listeners, which start a two-step
     * handshake between the competitors. Push success makes role 2 send type 6 to the peer every
     * second. Role 1 answers once its own push is up and starts playing the peer, and role 2 stops
     * resending and plays on that reply. Play success then repeats the pattern with type 7, ending
     * with role 1 requesting the mix.
     */
    private void initLivePlayers() {
        player = new TXLivePlayer(this);
        ITXLivePlayListener iTXLivePlayListener = new ITXLivePlayListener() {
            @Override
            public void onPlayEvent(int i, Bundle bundle) {
                Log.e("BattleMicActivity", "onPlayEvent i " + i);
                // Event code 2002 is the only play event acted on, and spectators take no action
                // on it.
                if (i == 2002) {
                    if (role == 2) {
                        imManager.sendToUser(peerUserId, 7, "成功");
                        // The runnable is built once and reposts itself each second. Only the
                        // type-7 message in onReceiveMsg or onDestroy removes it.
                        if (playRunnable == null) {
                            playRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    Log.e("BattleMicActivity", "mSubMicHandler send ");
                                    imManager.sendToUser(peerUserId, 7, "成功");
                                    playHandler.postDelayed(this, 1000L);
                                }
                            };
                        }
                        playHandler.postDelayed(playRunnable, 1000L);//每秒重发，直到收到对方回复
                    } else if (role == 1) {
                        playReady = true;
                    }
                }
            }

            @Override
            public void onNetStatus(Bundle bundle) {

            }
        };
        player.setPlayListener(iTXLivePlayListener);
        pusher = new TXLivePusher(this);
        pushConfig = new TXLivePushConfig();
        pushConfig.enablePureAudioPush(true);
        pusher.setConfig(pushConfig);

        ITXLivePushListener iTXLivePushListener = new ITXLivePushListener() {
            @Override
            public void onPushEvent(int i, Bundle bundle) {
                Log.e("BattleMicActivity", "onPushEvent i " + i);
                // Push event 1002 drives the type-6 handshake the same way play event 2002 drives
                // type 7.
                if (i == 1002) {
                    if (role == 2) {
                        imManager.sendToUser(peerUserId, 6, "成功");
                        if (pushRunnable == null) {
                            pushRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    Log.e("BattleMicActivity", "mSubPushRun send ");
                                    imManager.sendToUser(peerUserId, 6, "成功");
                                    pushHandler.postDelayed(this, 1000L);
                                }
                            };
                        }

                        pushHandler.postDelayed(pushRunnable, 1000L);//每秒重发，直到收到对方回复
                    } else if (role == 1) {
                        pushReady = true;
                    }
                }
            }

            @Override
            public void onNetStatus(Bundle bundle) {

            }
        };
        pusher.setPushListener(iTXLivePushListener);
    }

    /**
     * Initializes IM and starts the signature request that leads to login, then prepares the QQ
     * share listener used by the share popup and onActivityResult.
     */
    private void initSdkAndShare() {
        ImInitHelper.init(getApplicationContext(), 0);
        ConversationNotifier.init();
        requestUserSig();
        qqListener = new IUiListener() {
            @Override
            public void onComplete(Object o) {
                ToastUtils.showToast(BattleMicActivity1.this, "分享成功");
            }

            @Override
            public void onError(UiError uiError) {
                ToastUtils.showToast(BattleMicActivity1.this, "分享失败");
            }

            @Override
            public void onCancel() {
                ToastUtils.showToast(BattleMicActivity1.this, "取消分享");
            }
        };
    }

    /**
     * Logs into IM with the stored user id and the server's signature. This activity's onSuccess
     * or onError receives the outcome.
     */
    public void sendGroupMessage(String userSig) {
        ImLoginHelper.login(userPrefs.getUserId(), userSig, this);
    }

    /**
     * Runs once IM login succeeds. It picks the speech length from the match type, joins the
     * battle's IM group and downloads the first beat. It then starts a countdown to start_time and
     * works out this user's role, stream URLs and speaker order before posting the opening
     * narration.
     */
    private void handleBattleInfo() {
        BattleInfo battleInfo = this.battleInfo;
        battleExtra = this.battleInfo.getExtra();
        if (battleExtra != null) {
            // "积分赛" keeps 45 s, "淘汰赛" gives 60 s and "半决赛" gives 180 s. Other or missing types
            // keep the 45 s default.
            if ("积分赛".equals(battleExtra.getDesc())) {
                speakDuration = 45000;
            } else if ("淘汰赛".equals(battleExtra.getDesc())) {
                speakDuration = 60000;
            } else if ("半决赛".equals(battleExtra.getDesc())) {
                speakDuration = 3 * 60000;
            }
        }

        battleId = battleInfo.getB_id();
        imManager.joinGroup(battleId);
        List<String> beatUrls = battleInfo.getBeat_url();
        if (ListUtil.isNotEmpty(beatUrls)) {
            beatUrl = beatUrls.get(0);
            downloadBgm(beatUrl);
        }
        // start_time is in seconds. A start 90 s away starts a 90000 ms countdown, and because
        // stage is still 0 its end lets role 1 begin the first mic test.
        long startTime = battleInfo.getStart_time() * 1000L;
        if (startTime > System.currentTimeMillis()) {
            long untilStart = startTime - System.currentTimeMillis();
            countdown.start(untilStart);
        }
        int status = battleInfo.getStatus();
        if (status != 0 && status != 1) {
            countdown.setVisibility(View.VISIBLE);
        } else {
            countdown.setVisibility(View.GONE);
        }
        countdown.setVisibility(View.VISIBLE);

        String fisrtSpeakerUrl;
        String secondSpeakerUrl;
        // Each competitor pushes its own entry of push_url (index 0 for user1, index 1 for user2)
        // and keeps the other as peerPlayUrl. The peer stream starts playing only after the
        // handshake in onReceiveMsg. who_first 0 makes user1 the first speaker.
        if (selfUserId.equals(battleInfo.getUser1_id())) {
            pushUrl = battleInfo.getPush_url().get(0);
            peerUserId = battleInfo.getUser2_id();
            pusher.startPusher(pushUrl);
            peerPlayUrl = battleInfo.getPush_url().get(1);
            if (battleInfo.getWho_first() == 0) {
                role = 1;
                firstSpeakerId = battleInfo.getUser1_id();
                secondSpeakerId = battleInfo.getUser2_id();
                fisrtSpeakerUrl = battleInfo.getUser1_avatar_url();
                secondSpeakerUrl = battleInfo.getUser2_avatar_url();
            } else {
                role = 2;
                firstSpeakerId = battleInfo.getUser2_id();
                secondSpeakerId = battleInfo.getUser1_id();
                secondSpeakerUrl = battleInfo.getUser1_avatar_url();
                fisrtSpeakerUrl = battleInfo.getUser2_avatar_url();
            }
        } else if (selfUserId.equals(battleInfo.getUser2_id())) {
            pushUrl = battleInfo.getPush_url().get(1);
            peerUserId = battleInfo.getUser1_id();
            peerPlayUrl = battleInfo.getPush_url().get(0);
            pusher.startPusher(pushUrl);
            if (battleInfo.getWho_first() == 0) {
                role = 2;
                firstSpeakerId = battleInfo.getUser1_id();
                secondSpeakerId = battleInfo.getUser2_id();
                fisrtSpeakerUrl = battleInfo.getUser1_avatar_url();
                secondSpeakerUrl = battleInfo.getUser2_avatar_url();
            } else {
                role = 1;
                firstSpeakerId = battleInfo.getUser2_id();
                secondSpeakerId = battleInfo.getUser1_id();
                secondSpeakerUrl = battleInfo.getUser1_avatar_url();
                fisrtSpeakerUrl = battleInfo.getUser2_avatar_url();
            }
        } else {
            // Spectators play the first play_url entry. They also ask the server for the current
            // round and start vote polling, since their own state machine begins at stage 0.
            role = 0;
            List<String> urls = battleInfo.getPlay_url();
            if (ListUtil.isNotEmpty(urls)) {
                playUrl = urls.get(0);
                player.startPlay(playUrl, 0);
            }
            if (battleInfo.getWho_first() == 0) {
                firstSpeakerId = battleInfo.getUser1_id();
                secondSpeakerId = battleInfo.getUser2_id();
                fisrtSpeakerUrl = battleInfo.getUser1_avatar_url();
                secondSpeakerUrl = battleInfo.getUser2_avatar_url();
            } else {
                firstSpeakerId = battleInfo.getUser2_id();
                secondSpeakerId = battleInfo.getUser1_id();
                secondSpeakerUrl = battleInfo.getUser1_avatar_url();
                fisrtSpeakerUrl = battleInfo.getUser2_avatar_url();
            }

            //同步一下状态
            requestBattleStatus();
        }

        // who_first 0 keeps battleInfo's order; otherwise user2's name becomes user1Nickname.
        user1Nickname = battleInfo.getWho_first() == 0 ? battleInfo.getUser1_name() : battleInfo.getUser2_name();
        user2Nickname = battleInfo.getWho_first() == 0 ? battleInfo.getUser2_name() : battleInfo.getUser1_name();
        vsText.setText(String.format(getResources().getString(R.string.vs), user1Nickname, user2Nickname));

        GlideUtils.loadRoundedImage(this, fisrtSpeakerUrl, headOne, R.mipmap.ic_default_circle_head);
        GlideUtils.loadRoundedImage(this, secondSpeakerUrl, headTwo, R.mipmap.ic_default_circle_head);

        // Role 1 gets a 10 s lead-in; its end at stage 0 starts role 1's mic test.
        if (role == 1) {
            countdown.start(10000L);
        }

        if (battleExtra != null) {
            if ("积分赛".equals(battleExtra.getDesc())) {
                addChatItem(R.string.welcom_homie, null);
            } else if ("淘汰赛".equals(battleExtra.getDesc())) {
                addChatItem(R.string.narrate_23, null);
            } else if ("半决赛".equals(battleExtra.getDesc())) {
                addChatItem(R.string.narrate_27, null);
            }
        }
        // Opening line interleaving both names: narrate_1, first speaker, narrate_2, second
        // speaker, narrate_3.
        addChatItem(0, buildNarration(NARRATION_TWO, getResources().getString(R.string.narrate_1), getResources().getString(R.string.narrate_2), getResources().getString(R.string.narrate_3)));
    }

    /**
     * Caches the beat on external storage as /music/ plus ListUtil.toFileName(beatUrl) plus .mp3,
     * and reuses an existing file without a request. The body is opened on the io scheduler and
     * written on the computation scheduler. A write failure deletes the partial file, so the
     * existence check lets a later call download again. pusher.playBGM reads bgmPath.
     */
    private void downloadBgm(final String beatUrl) {
        bgmPath = Environment.getExternalStorageDirectory().getPath() + "/music/" + ListUtil.toFileName(beatUrl) + ".mp3";

        final File file = new File(bgmPath);
        if (!file.exists()) {
            apiService.downloadFile(beatUrl)
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .unsubscribeOn(rx.schedulers.Schedulers.io())
                    .map(new rx.functions.Func1<ResponseBody, InputStream>() {
                        @Override
                        public InputStream call(ResponseBody response) {
                            return response.byteStream();
                        }
                    }).observeOn(rx.schedulers.Schedulers.computation())
                    .doOnNext(new rx.functions.Action1() {
                        @Override
                        public void call(Object o) {
                            saveStream((InputStream) o);
                        }

                        public void saveStream(InputStream inputStream) {
                            try {
                                // Write errors are logged and the partial file is removed.
                                FileUtils2.writeStream(inputStream, file);
                            } catch (IOException e) {
                                e.printStackTrace();
                                file.delete();
                            }
                        }
                    }).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new rx.Subscriber() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                            Log.e("BattleMicActivity", "onError: " + e.getMessage());

                        }

                        @Override
                        public void onNext(Object o) {

                        }
                    });
        }
    }

    /**
     * Flattens narration parts for ChatInfo. NARRATION_TWO with parts A, B, C and names X, Y gives
     * [A, X, B, Y, C]. Any other type gives [first, second, end], where callers pass a nickname as
     * second.
     */
    private List<String> buildNarration(int type, String first, String second, String end) {
        List<String> temp = new ArrayList<>();
        if (type == NARRATION_TWO) {
            temp.add(first);
            temp.add(user1Nickname);
            temp.add(second);
            temp.add(user2Nickname);
            temp.add(end);
        } else {
            temp.add(first);
            temp.add(second);
            temp.add(end);
        }
        return temp;
    }

    /**
     * A non-zero contentId stores a string resource; 0 stores the part list instead. After each
     * append the whole list is refreshed and scrolled to the newest item.
     */
    private void addChatItem(int contentId, List<String> contentList) {
        ChatInfo chatInfo = new ChatInfo();
        if (contentId != 0) {
            chatInfo.setCotentId(contentId);
        } else {
            chatInfo.setCotentList(contentList);
        }
        chatItems.add(chatInfo);
        chatAdapter.notifyDataSetChanged();
        messageList.scrollToPosition(chatItems.size() - 1);
    }


    /**
     * Server signature request. On a result with data it logs in; on a null result or null data
     * nothing further happens, so the battle flow does not start.
     */
    private void requestUserSig() {
        userSigSubscription = apiService.getUserSign("api/battles/usersig")
                .compose(this.getRxTransformer())
                .subscribe(new rx.Subscriber() {
                    @Override
                    public void onNext(Object o) {
                        handleResult((HttpResult) o);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.showToast(BattleMicActivity1.this, "获取登录sign失败");
                    }

                    public void handleResult(HttpResult<UserSign> httpResult) {
                        if (httpResult != null) {
                            UserSign usersign = httpResult.getData();
                            if (usersign != null) {
                                sendGroupMessage(usersign.getUsersig());
                            }
                        }
                    }
                });
    }

    /**
     * Spectator sync at join time. It stores the server's round, starts vote polling and sets the
     * round label, showing game over when is_finish is 0 in round 3. Stage is left untouched, so
     * the local state machine waits for the next type-8 event.
     */
    private void requestBattleStatus() {
        HashMap<String, String> map = new HashMap<>();
        map.put("type", "game");
        userSigSubscription = apiService.getBattleStatus(battleId, map)
                .compose(this.getRxTransformer())
                .subscribe(new rx.Subscriber() {
                    @Override
                    public void onNext(Object o) {
                        handleResult((HttpResult) o);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.showToast(BattleMicActivity1.this, "获取BattleStatus失败");
                    }

                    public void handleResult(HttpResult<StatusInfo> httpResult) {
                        if (httpResult != null) {
                            StatusInfo statusInfo = httpResult.getData();
                            if (statusInfo != null) {
                                // is_finish is 1 while a round runs and 0 once it ends, matching
                                // what role 1 sends through reportBattleStage.
                                int isFinish = statusInfo.getIs_finish();
                                int round = statusInfo.getRound();
                                BattleMicActivity1.this.currentRound = round;
                                startVoteTimer();
                                int status = statusInfo.getStatus();

                                if (isFinish == 0) {
                                    Log.e("BattleMicActivity", "第" + round + "轮结束");
                                    if (round == 3) {
                                        Log.e("BattleMicActivity", "比赛结束");
                                        roundText.setText(R.string.game_over);
                                    }
                                } else {
                                    updateRoundText();
                                    String rapperId = statusInfo.getRapper_id();
                                    if (!"-1".equals(rapperId)) {
                                        if (firstSpeakerId.equals(rapperId)) {
                                            if (status == 0) {
                                                Log.e("BattleMicActivity", "第" + round + "轮" + user1Nickname + "开始说");
                                            } else {
                                                Log.e("BattleMicActivity", "第" + round + "轮" + user1Nickname + "说完");
                                            }
                                        } else {
                                            if (status == 0) {
                                                Log.e("BattleMicActivity", "第" + round + "轮" + user2Nickname + "开始说");
                                            } else {
                                                Log.e("BattleMicActivity", "第" + round + "轮" + user2Nickname + "说完");
                                                Log.e("BattleMicActivity", "第" + round + "轮轮开始投票");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
    }

    private void updateRoundText() {
        if (currentRound == 1) {
            roundText.setText(R.string.first_round);
        } else if (currentRound == 2) {
            roundText.setText(R.string.second_round);
        } else if (currentRound == 3) {
            roundText.setText(R.string.thrid_round);
        }
    }

    /**
     * Posts progress to the battle status endpoint. Type "match" sends only is_finish, with 0 when
     * the match is decided. Other types also send rapper_id, status (0 speech started, 1 speech
     * ended, -1 round closed) and round. rapperId must parse as a long; "-1" marks no speaker.
     */
    private void reportBattleStage(String type, String rapperId, int status, int round, int isFinish) {
        HashMap<String, Object> map = new HashMap<>(4);
        if ("match".equals(type)) {
            map.put("is_finish", isFinish);
        } else {

            map.put("rapper_id", Long.valueOf(rapperId));
            map.put("status", status);
            map.put("round", round);
            map.put("is_finish", isFinish);
        }
        map.put("type", type);
        battleStateSubscription = apiService.postBattleStatus(battleId, map)
                .compose(this.getRxTransformer())
                .subscribe(new rx.Subscriber() {
                    @Override
                    public void onNext(Object o) {
                        handleResult((HttpResult) o);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.showToast(BattleMicActivity1.this, "上报battle比赛状态失败");
                    }

                    public void handleResult(HttpResult httpResult) {
                    }
                });
    }


    /**
     * Passes every result to the Tencent SDK with the QQ listener, and for request 10100 with the
     * listed result codes also lets it handle the share data. Afterwards any result with request
     * code other than 100 and result code 0, Activity.RESULT_CANCELED, finishes the screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
        // QQ 分享回调
        if (requestCode == 10100) {
            if (resultCode == 10103
                    || resultCode == 10104
                    || resultCode == 11103) {
                Tencent.handleResultData(data, qqListener);
            }
        }
        if (this.requestCode != requestCode && resultCode == 0) {
            finish();
        }
    }

    /**
     * IM login failed. Codes 6200 and 6208 get their own messages and others a generic one.
     * onSuccess is not reached, so the battle does not start.
     */
    @Override
    public void onError(int i, String s) {
        switch (i) {
            case 6200:
                Toast.makeText(this, getString(R.string.login_error_timeout), Toast.LENGTH_SHORT).show();
                break;
            case 6208:
                Toast.makeText(this, getString(R.string.kick_logout), Toast.LENGTH_SHORT).show();
                break;
            default:
                Toast.makeText(this, getString(R.string.login_error), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * IM login succeeded. imManager must be assigned before handleBattleInfo, which joins the
     * group through it and starts the streams whose listeners send through it. The listener is
     * registered before the group is joined.
     */
    @Override
    public void onSuccess() {

        imManager = BattleMessenger.getInstance(getApplicationContext());
        imManager.setMessageListener(new BattleMessenger.ImMessageListener() {
            @Override
            public void onJoinGroupCallback(int code, String msg) {
                Log.e("BattleMicActivity", "onJoinGroupCallback code " + code + " msg  " + msg);
            }

            @Override
            public void onSendMsgCallback(int code, TIMMessage timMessage) {
                Log.e("BattleMicActivity", "onSendMsgCallback code " + code + " timMessage  " + timMessage);
                if (timMessage != null) {
                    timMessage.getElement(0);
                }
            }

            @Override
            public void onReceiveMsg(int type, ChatSender userInfo, String content) {
                // Dispatches by message type: 6 and 7 carry the push and play handshakes, 8
                // carries match events and 9 carries gifts.
                int giftResId = 0;
                Log.e("BattleMicActivity", "onReceiveMsg type " + type + " userInfo  " + userInfo.userId + " content " + content);

                // Role 2 gets type 6 only as role 1's reply, so it stops resending and starts
                // playing the peer. Role 1 gets role 2's repeated request and answers once
                // pushReady; a request arriving earlier is picked up by a later resend.
                if (type == 6) {
                    if (role == 2) {
                        if (pushRunnable != null) {
                            pushHandler.removeCallbacks(pushRunnable);
                            pushRunnable = null;
                            pusher.setVideoQuality(5, false, false);
                            player.startPlay(peerPlayUrl, 5);
                        }
                    } else if (role == 1) {
                        if (pushReady) {
                            imManager.sendToUser(peerUserId, 6, "回复");
                            pusher.setVideoQuality(4, false, false);
                            player.startPlay(peerPlayUrl, 5);
                        }
                    }
                }

                // Role 1 answers type 7 once its own playback is up and asks the server to mix the
                // streams; role 2 just stops resending.
                if (type == 7) {
                    if (role == 2) {
                        if (playRunnable != null) {
                            playHandler.removeCallbacks(playRunnable);
                            playRunnable = null;
                        }
                    } else if (role == 1) {
                        if (playReady) {
                            imManager.sendToUser(peerUserId, 7, "回复");
                            requestMix();
                            Log.e("BattleMicActivity", "postMix");
                        }
                    }
                }

                // Content is the round and the event joined by a comma: "2,开始" gives round 2 and
                // event "开始". Empty content, content without a comma or a non-numeric round is
                // dropped.
                if (type == 8) {
                    if (TextUtils.isEmpty(content)) return;

                    String[] strings = content.split(",");
                    if (strings.length < 2) return;
                    int round;
                    try {
                        round = Integer.parseInt(strings[0]);
                    } catch (NumberFormatException e) {
                        return;
                    }
                    currentEvent = strings[1];
                    if (!"比赛结束".equals(currentEvent)) {
                        currentRound = round;
                        updateRoundText();
                    }

                    // Role 2 follows role 1's events. When the first speaker starts it mirrors the
                    // stage and timer locally. Role 1's "结束" starts the 3 s gap whose end, at
                    // stage 6, 11 or 16, makes role 2 speak, and role 2 unmutes and starts the
                    // beat ahead of that turn.
                    if (role == 2) {
                        if ("开始".equals(currentEvent)) {
                            switchScene(1, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {

                                }
                            });

                            currentSpeakerId = firstSpeakerId;
                            speakState = 1;
                            addChatItem(R.string.narrate_7, null);
                            if (currentRound == 1) {
                                Log.e("BattleMicActivity", "比赛正式开始，" + user1Nickname + "开始说话");
                                stage = 4;
                                countdown.start(speakDuration);
                            } else if (currentRound == 2) {
                                Log.e("BattleMicActivity", "第二轮比赛正式开始，" + user1Nickname + "开始说话");
                                stage = 10;
                                countdown.start(speakDuration);
                            } else if (currentRound == 3) {
                                Log.e("BattleMicActivity", "第三轮比赛正式开始，" + user1Nickname + "开始说话");
                                stage = 15;
                                countdown.start(speakDuration);
                            }
                        } else if ("结束".equals(currentEvent)) {
                            switchScene(0, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {

                                }
                            });
                            addChatItem(0, buildNarration(NARRATION_SINGLE, getResources().getString(R.string.narrate_12), user2Nickname, getResources().getString(R.string.narrate_13)));
                            if (currentRound == 1) {
                                Log.e("BattleMicActivity", "第一轮，" + user1Nickname + "说话结束");
                                Log.e("BattleMicActivity", "3秒后，" + user2Nickname + "开始说话");
                                stage = 6;
                                countdown.start(3000L);

                                pusher.setMute(false);
                                pusher.playBGM(bgmPath);
                            } else if (currentRound == 2) {
                                Log.e("BattleMicActivity", "第二轮，" + user1Nickname + "说话结束");
                                Log.e("BattleMicActivity", "3秒后，" + user2Nickname + "开始说话");
                                stage = 11;
                                countdown.start(3000L);

                                pusher.setMute(false);
                                pusher.playBGM(bgmPath);
                            } else if (currentRound == 3) {
                                Log.e("BattleMicActivity", "第三轮，" + user1Nickname + "说话结束");
                                Log.e("BattleMicActivity", "3秒后，" + user2Nickname + "开始说话");
                                stage = 16;
                                countdown.start(3000L);

                                pusher.setMute(false);
                                pusher.playBGM(bgmPath);
                            }
                        } else if ("本轮结束".equals(currentEvent)) {
                            // 本轮结束不做处理
                        } else if ("试麦开始".equals(currentEvent)) {
                            // Events sent by this user are skipped. Role 1's test then runs on a
                            // stage 1 timer, which does nothing for role 2.
                            if (!selfUserId.equals(userInfo.userId)) {
                                switchScene(1, new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        Log.e("BattleMicActivity", "比赛开始，" + user1Nickname + "选手开始试麦");
                                        stage = 1;
                                        countdown.start(3000L);
                                        addChatItem(0, buildNarration(NARRATION_SINGLE, getResources().getString(R.string.narrate_4), user1Nickname, getResources().getString(R.string.narrate_5)));
                                    }
                                });
                            }
                        } else if ("试麦结束".equals(currentEvent)) {
                            // Stage 20 waits 3 s and then starts role 2's own mic test.
                            if (!selfUserId.equals(userInfo.userId)) {
                                Log.e("BattleMicActivity", user1Nickname + "选手试麦完成");
                                Log.e("BattleMicActivity", "3秒后，" + user2Nickname + "试麦");
                                stage = 20;
                                countdown.start(3000L);

                                switchScene(0, new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {

                                    }
                                });
                            }
                        } else if ("比赛结束".equals(currentEvent)) {
                            // For 比赛结束 the round field carries the winner: 1 names user1Nickname
                            // and 2 names user2Nickname, as sent from fetchVoteResult.
                            // It is read from round, leaving currentRound and the round label as
                            // they are.
                            if (round == 1) {
                                showWinner(user1Nickname);
                                Log.e("BattleMicActivity", "比赛结束，" + user1Nickname + "胜利");
                            } else if (round == 2) {
                                Log.e("BattleMicActivity", "比赛结束，" + user2Nickname + "胜利");
                                showWinner(user2Nickname);
                            }
                        }
                    } else if (role == 1) {
                        // Role 1 follows role 2's turn. "开始" reports the second speech start and
                        // times it. "结束" reports its end and opens the vote window at stage 8, 13
                        // or 18, whose countdown end role 1 acts on.
                        if ("开始".equals(currentEvent)) {
                            switchScene(2, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {

                                }
                            });
                            speakState = 3;
                            currentSpeakerId = secondSpeakerId;
                            addChatItem(R.string.narrate_14, null);
                            if (currentRound == 1) {
                                reportBattleStage("game", peerUserId, 0, 1, 1);
                                Log.e("BattleMicActivity", "第一轮，" + user2Nickname + "开始说话");
                                stage = 7;
                                countdown.start(speakDuration);
                            } else if (currentRound == 2) {
                                reportBattleStage("game", peerUserId, 0, 2, 1);
                                Log.e("BattleMicActivity", "第二轮，" + user2Nickname + "开始说话");
                                stage = 12;
                                countdown.start(speakDuration);
                            } else if (currentRound == 3) {
                                reportBattleStage("game", peerUserId, 0, 3, 1);
                                Log.e("BattleMicActivity", "第三轮，" + user2Nickname + "开始说话");
                                stage = 17;
                                countdown.start(speakDuration);
                            }
                        } else if ("结束".equals(currentEvent)) {
                            switchScene(0, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {

                                }
                            });
                            speakState = 2;
                            addChatItem(R.string.narrate_15, null);
                            if (currentRound == 1) {
                                reportBattleStage("game", peerUserId, 1, 1, 1);
                                Log.e("BattleMicActivity", "第一轮，" + user2Nickname + "说话结束");
                                Log.e("BattleMicActivity", "第一轮结束，大家抓紧投票");
                                // Only round one starts vote polling here. The polling keeps
                                // running through round two's vote window until stage 13 stops it.
                                startVoteTimer();
                                stage = 8;
                                countdown.start(voteDuration);
                            } else if (currentRound == 2) {
                                reportBattleStage("game", peerUserId, 1, 2, 1);
                                Log.e("BattleMicActivity", "第二轮，" + user2Nickname + "说话结束");
                                Log.e("BattleMicActivity", "第二轮结束，大家抓紧投票");
                                stage = 13;
                                countdown.start(voteDuration);
                            } else if (currentRound == 3) {
                                reportBattleStage("game", peerUserId, 1, 3, 1);
                                Log.e("BattleMicActivity", "第三轮，" + user2Nickname + "说话结束");
                                Log.e("BattleMicActivity", "第三轮结束，大家抓紧投票");
                                stage = 18;
                                countdown.start(voteDuration);
                            }
                        } else if ("本轮结束".equals(currentEvent)) {
                            // 本轮结束不做处理
                        } else if ("试麦开始".equals(currentEvent)) {
                            // Role 2's mic test. The stage 2 timer only mirrors it, since stage 2
                            // does nothing for role 1.
                            if (!selfUserId.equals(userInfo.userId)) {
                                switchScene(2, new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {

                                    }
                                });
                                addChatItem(0, buildNarration(NARRATION_SINGLE, getResources().getString(R.string.narrate_4), user2Nickname, getResources().getString(R.string.narrate_5)));

                                Log.e("BattleMicActivity", user2Nickname + "开始试麦");
                                stage = 2;
                                countdown.start(3000L);
                            }
                        } else if ("试麦结束".equals(currentEvent)) {
                            if (!selfUserId.equals(userInfo.userId)) {
                                switchScene(0, new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {

                                    }
                                });
                                Log.e("BattleMicActivity", user2Nickname + "试麦完成");
                                // Both tests are done. Role 1 unmutes and starts the beat, and the
                                // end of stage 3 opens round one.
                                pusher.setMute(false);
                                pusher.playBGM(bgmPath);

                                stage = 3;
                                countdown.start(3000L);
                                addChatItem(R.string.narrate_6, null);
                            }
                        }
                    } else {
                        // Spectators tell the speakers apart by sender id. Messages from the first
                        // speaker drive the first speech, and messages from any other sender drive
                        // the second.
                        if ("开始".equals(currentEvent)) {
                            if (firstSpeakerId.equals(userInfo.userId)) {
                                switchScene(1, new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {

                                    }
                                });
                                currentSpeakerId = firstSpeakerId;
                                speakState = 1;
                                addChatItem(R.string.narrate_7, null);
                                if (currentRound == 1) {
                                    Log.e("BattleMicActivity", "比赛正式开始，" + user1Nickname + "开始说话");
                                    stage = 4;
                                    countdown.start(speakDuration);
                                } else if (currentRound == 2) {
                                    Log.e("BattleMicActivity", "第二轮比赛正式开始，" + user1Nickname + "开始说话");
                                    stage = 10;
                                    countdown.start(speakDuration);
                                } else if (currentRound == 3) {
                                    Log.e("BattleMicActivity", "第三轮比赛正式开始，" + user1Nickname + "开始说话");
                                    stage = 15;
                                    countdown.start(speakDuration);
                                }
                            } else {
                                switchScene(2, new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {

                                    }
                                });
                                currentSpeakerId = secondSpeakerId;
                                speakState = 3;
                                addChatItem(R.string.narrate_14, null);
                                if (currentRound == 1) {
                                    Log.e("BattleMicActivity", user2Nickname + "开始说话");
                                    stage = 7;
                                    countdown.start(speakDuration);
                                } else if (currentRound == 2) {
                                    Log.e("BattleMicActivity", "第二轮" + user2Nickname + "开始说话");
                                    stage = 12;
                                    countdown.start(speakDuration);
                                } else if (currentRound == 3) {
                                    Log.e("BattleMicActivity", "第三轮" + user2Nickname + "开始说话");
                                    stage = 17;
                                    countdown.start(speakDuration);
                                }
                            }
                        } else if ("结束".equals(currentEvent)) {
                            switchScene(0, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {

                                }
                            });
                            // After the first speaker's "结束" spectators only narrate; their next
                            // stage comes with role 2's "开始". After the second speaker's "结束" they
                            // open the vote window.
                            if (firstSpeakerId.equals(userInfo.userId)) {
                                addChatItem(0, buildNarration(NARRATION_SINGLE, getResources().getString(R.string.narrate_12), user2Nickname, getResources().getString(R.string.narrate_13)));
                                if (currentRound == 1) {
                                    Log.e("BattleMicActivity", "第一轮，" + user1Nickname + "说话结束");
                                } else if (currentRound == 2) {
                                    Log.e("BattleMicActivity", "第二轮，" + user1Nickname + "说话结束");
                                } else if (currentRound == 3) {
                                    Log.e("BattleMicActivity", "第三轮，" + user1Nickname + "说话结束");
                                }

                            } else {
                                speakState = 2;
                                addChatItem(R.string.narrate_15, null);
                                if (currentRound == 1) {
                                    Log.e("BattleMicActivity", "第一轮，" + user2Nickname + "说话结束");
                                    Log.e("BattleMicActivity", "第一轮结束，大家抓紧投票");
                                    stage = 8;
                                    countdown.start(voteDuration);
                                } else if (currentRound == 2) {
                                    Log.e("BattleMicActivity", "第二轮，" + user2Nickname + "说话结束");
                                    Log.e("BattleMicActivity", "第二轮结束，大家抓紧投票");
                                    stage = 13;
                                    countdown.start(voteDuration);
                                } else if (currentRound == 3) {
                                    Log.e("BattleMicActivity", "第三轮，" + user2Nickname + "说话结束");
                                    Log.e("BattleMicActivity", "第三轮结束，大家抓紧投票");
                                    stage = 18;
                                    countdown.start(voteDuration);
                                }
                            }
                        } else if ("本轮结束".equals(currentEvent)) {
                            // 本轮结束不做处理
                        } else if ("试麦开始".equals(currentEvent)) {
                            if (firstSpeakerId.equals(userInfo.userId)) {
                                switchScene(1, new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {

                                    }
                                });
                                addChatItem(0, buildNarration(NARRATION_SINGLE, getResources().getString(R.string.narrate_4), user1Nickname, getResources().getString(R.string.narrate_5)));

                                Log.e("BattleMicActivity", "比赛开始，" + user1Nickname + "开始试麦");
                                stage = 1;
                                countdown.start(3000L);
                            } else {
                                switchScene(2, new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {

                                    }
                                });
                                addChatItem(0, buildNarration(NARRATION_SINGLE, getResources().getString(R.string.narrate_4), user2Nickname, getResources().getString(R.string.narrate_5)));

                                Log.e("BattleMicActivity", user2Nickname + "开始试麦");
                                stage = 2;
                                countdown.start(3000L);
                            }
                        } else if ("试麦结束".equals(currentEvent)) {
                            // Spectators move to stage 2 after role 1's test and to stage 3 after
                            // role 2's. Their countdown ends do nothing in these stages.
                            switchScene(0, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {

                                }
                            });
                            if (firstSpeakerId.equals(userInfo.userId)) {
                                Log.e("BattleMicActivity", user1Nickname + "试麦完成");
                                Log.e("BattleMicActivity", user2Nickname + "准备试麦");
                                stage = 2;
                                countdown.start(3000L);
                            } else {
                                Log.e("BattleMicActivity", user2Nickname + "试麦完成");

                                stage = 3;
                                countdown.start(3000L);
                                addChatItem(R.string.narrate_6, null);
                            }
                        } else if ("比赛结束".equals(currentEvent)) {
                            if (round == 1) {
                                showWinner(user1Nickname);
                                Log.e("BattleMicActivity", "比赛结束，" + user1Nickname + "胜利");
                            } else if (round == 2) {
                                Log.e("BattleMicActivity", "比赛结束，" + user2Nickname + "胜利");
                                showWinner(user2Nickname);
                            }
                        }
                    }
                }

                // Gift messages. Content "1" is a gun gift, queued by sender id. "101", "102" and
                // "103" pick an icon and name for the banner, and any other content still adds a
                // banner with icon 0 and an empty name.
                if (type == 9) {
                    if (!TextUtils.isEmpty(content)) {
                        if ("1".equals(content)) {
                            synchronized (giftQueue) {
                                // The size check runs before the add, so the queue tops out at 21
                                // entries, and one sender may appear more than once.
                                if (giftQueue.size() <= 20) {
                                    giftQueue.add(userInfo.userId);
                                }
                                if (ListUtil.isNotEmpty(giftQueue)) {
                                    giftHandler.sendEmptyMessage(0);
                                }
                            }
                        } else {
                            String gift_name = "";
                            if ("101".equals(content)) {
                                giftResId = R.mipmap.ic_gift_666;
                                gift_name = getResources().getString(R.string.give_666);
                            } else if ("102".equals(content)) {
                                giftResId = R.mipmap.ic_gift_cool;
                                gift_name = getResources().getString(R.string.give_cool);
                            } else if ("103".equals(content)) {
                                giftResId = R.mipmap.ic_gift_diss;
                                gift_name = getResources().getString(R.string.give_diss);
                            }
                            final String name = gift_name;
                            final int res = giftResId;
                            giftLayout.addGift(BattleMicActivity1.this, new GiftUserInfo() {

                                @Override
                                public String getNickname() {
                                    return userInfo.nickname;
                                }

                                @Override
                                public String getUserId() {
                                    return userInfo.userId;
                                }

                                @Override
                                public String getAvatarUrl() {
                                    return userInfo.avatarUrl;
                                }

                                @Override
                                public String getGiftName() {
                                    return name;
                                }

                            }, new GiftIconProvider() {
                                @Override
                                public int getIconRes() {
                                    return res;
                                }

                            });
                        }
                    }
                }
            }

            @Override
            public void onGroupDelete() {
                Log.e("BattleMicActivity", "onGroupDelete ");

            }
        });
        // Called after the listener is registered, so handleBattleInfo's group join and stream
        // start happen with message handling in place.
        handleBattleInfo();
    }

    /**
     * Leaves the IM group and cancels the pending requests, handshake resends and vote polling. It
     * stops and detaches the pusher and player, and nulls volumeHandler so later startVolumeAnim
     * or stopVolumeAnim calls skip it.
     */
    @Override
    protected void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (imManager != null) {
            imManager.quitGroup(battleId);
        }
        super.onDestroy();
        stopAlphaPulse();

        if (userSigSubscription != null && !userSigSubscription.isUnsubscribed()) {
            userSigSubscription.unsubscribe();
        }

        if (pushRunnable != null) {
            pushHandler.removeCallbacks(pushRunnable);
            pushRunnable = null;
        }

        if (playRunnable != null) {
            playHandler.removeCallbacks(playRunnable);
            playRunnable = null;
        }

        if (mixSubscription != null && !mixSubscription.isUnsubscribed()) {
            mixSubscription.unsubscribe();
        }

        if (voteSubscription != null && !voteSubscription.isUnsubscribed()) {
            voteSubscription.unsubscribe();
        }

        if (reportSubscription != null && !reportSubscription.isUnsubscribed()) {
            reportSubscription.unsubscribe();
        }

        if (battleStateSubscription != null && !battleStateSubscription.isUnsubscribed()) {
            battleStateSubscription.unsubscribe();
        }

        if (pusher != null) {
            pusher.setMute(true);
            pusher.stopBGM();
            pusher.stopPusher();
            pusher.setPushListener(null);
        }

        if (player != null) {
            player.stopPlay(true);
            player.setPlayListener(null);
        }

        if (volumeHandler != null) {
            volumeHandler.removeMessages(0);
            volumeHandler = null;
        }

        if (giftDialog != null) {
            giftDialog.dismiss();
        }

        if (gunPopup != null) {
            gunPopup.dismiss();
        }
        stopVoteTimer();
    }

    /**
     * Posts the stream mix request for this battle. Role 1 calls it when the play handshake
     * completes, and code "0" is shown as success.
     */
    private void requestMix() {
        mixSubscription = apiService.postBattleMix(battleId)
                .compose(this.getRxTransformer())
                .subscribe(new rx.Subscriber() {
                    @Override
                    public void onNext(Object o) {
                        handleResult((HttpResult) o);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.showToast(BattleMicActivity1.this, "请求混流失败");
                    }

                    public void handleResult(HttpResult httpResult) {
                        if (httpResult != null && "0".equals(httpResult.code)) {
                            ToastUtils.showToast(BattleMicActivity1.this, "混流成功");
                        }
                    }
                });
    }

    /**
     * Casts a vote for rapperId in round. voteSubscription is shared with fetchVoteResult, so it
     * holds whichever of the two requests started last.
     */
    private void submitVote(String rapperId, int round) {
        HashMap<String, String> map = new HashMap<>(2);
        map.put("rapper_id", rapperId);
        map.put("round", String.valueOf(round));
        voteSubscription = apiService.postBattleVote(battleId, map)
                .compose(this.getRxTransformer())
                .subscribe(new rx.Subscriber() {
                    @Override
                    public void onNext(Object o) {
                        handleResult((HttpResult) o);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.showToast(BattleMicActivity1.this, "投票失败");
                    }

                    public void handleResult(HttpResult httpResult) {
                        if (httpResult != null && "0".equals(httpResult.code)) {
                            ToastUtils.showToast(BattleMicActivity1.this, "投票成功");
                        }
                    }
                });
    }

    /**
     * Fetches vote totals at once and then every 3 s with isMine false, which refreshes without
     * crediting a round. The runnable is built once and reposts itself until stopVoteTimer.
     */
    private void startVoteTimer() {
        if (voteRunnable == null) {
            voteRunnable = new Runnable() {
                @Override
                public void run() {
                    Log.e("BattleMicActivity", "mVoteHandler get ");
                    fetchVoteResult(currentRound, false);
                    voteHandler.postDelayed(this, 3000L);
                }
            };
        }
        fetchVoteResult(currentRound, false);
        voteHandler.postDelayed(voteRunnable, 3000L);
    }

    /**
     * Nulling the runnable lets the next startVoteTimer build a fresh one.
     */
    private void stopVoteTimer() {
        if (voteRunnable != null) {
            voteHandler.removeCallbacks(voteRunnable);
            voteRunnable = null;
        }
    }

    /**
     * Reads one round's totals, expecting code "0" and at least two entries in vote_list. With
     * isMine true it credits the round, and ties go to the speaker the server lists first.
     * Example: entry 0 is the second speaker with 5 votes and entry 1 the first speaker with 5, so
     * user2VoteCount grows. Role 1 then ends the match at two wins, or after round two with no
     * winner starts the lead into round three.
     */
    private void fetchVoteResult(final int round, final boolean isMine) {
        HashMap<String, String> map = new HashMap<>(1);
        map.put("round", String.valueOf(round));
        voteSubscription = apiService.getBattleVotes(battleId, map)
                .compose(this.getRxTransformer())
                .subscribe(new rx.Subscriber() {
                    @Override
                    public void onNext(Object o) {
                        handleResult((HttpResult) o);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.showToast(BattleMicActivity1.this, "获取投票结果失败");
                    }

                    public void handleResult(HttpResult<VotesInfo> httpResult) {
                        if (httpResult != null && "0".equals(httpResult.code)) {
                            VotesInfo votesInfo = httpResult.getData();
                            List<VotesInfo.Vote> voteList = votesInfo.getVote_list();
                            // Only entries 0 and 1 are read. rapperid_one decides which of them
                            // belongs to the first speaker.
                            VotesInfo.Vote vote1 = voteList.get(0);
                            VotesInfo.Vote vote2 = voteList.get(1);
                            String rapperid_one = vote1.getUser_id();
                            int vote_one = vote1.getVote();
                            int vote_two = vote2.getVote();

                            if (firstSpeakerId.equals(rapperid_one)) {
                                if (isMine) {
                                    if (vote_one >= vote_two) {
                                        user1VoteCount++;
                                    } else {
                                        user2VoteCount++;
                                    }
                                }
                            } else {
                                if (isMine) {
                                    if (vote_one >= vote_two) {
                                        user2VoteCount++;
                                    } else {
                                        user1VoteCount++;
                                    }
                                }
                            }

                            // Example: the first speaker wins rounds one and two, so
                            // user1VoteCount reaches 2 at stage 13's fetch. Role 1 then sends
                            // "比赛结束" with 1 in the round field, reports the match and shows the
                            // winner. At 1 to 1 stage 14 follows instead.
                            if (role == 2) {
                            } else if (role == 1) {
                                if (user1VoteCount >= 2) {
                                    imManager.sendEvent(ListUtil.buildEvent(messageBuilder, 1, "比赛结束"));
                                    reportBattleStage("match", "-1", -1, -1, 0);
                                    showWinner(user1Nickname);
                                } else if (user2VoteCount >= 2) {
                                    imManager.sendEvent(ListUtil.buildEvent(messageBuilder, 2, "比赛结束"));
                                    reportBattleStage("match", "-1", -1, -1, 0);
                                    showWinner(user2Nickname);
                                } else {
                                    // Only the crediting fetch after round two leads into round
                                    // three; the lead into round two comes from stage 8 itself.
                                    if (isMine && round == 2) {
                                        addChatItem(R.string.narrate_18, null);
                                        Log.e("BattleMicActivity", "第三轮比赛倒计时");
                                        stage = 14;
                                        countdown.start(2000L);
                                    }
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Builds a battle report. content is the JSON of {"battle_id": value}, with value parsed as a
     * long. The same map is then cleared and refilled with the form fields.
     */
    private void reportUser(String userId, String reason, String value) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("battle_id", Long.valueOf(value));
        String contentJson = new Gson().toJson(map);
        map.clear();
        map.put("type", "battle");
        map.put("user_id", userId);
        map.put("content", contentJson);
        map.put("description", reason);
        reportSubscription = apiService.postObjectForm("v2/api/sns/report", map)
                .compose(this.getRxTransformer())
                .subscribe(new rx.Subscriber() {
                    @Override
                    public void onNext(Object o) {
                        handleResult((HttpResult) o);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.showToast(BattleMicActivity1.this, "举报失败");
                    }

                    public void handleResult(HttpResult httpResult) {
                        if (httpResult != null) {
                            ToastUtils.showToast(BattleMicActivity1.this, "举报成功");
                        }
                    }
                });
    }

    /**
     * Defines the match state machine. Each countdown end is dispatched on stage and role. The
     * acting side does its step, often inside a switchScene end callback so the 1 s layout
     * animation finishes first, then sends the matching group event and restarts the countdown
     * with the next stage. The other roles take their next stage from that event.
     */
    private void setupCountdown() {
        countdown.setOnTickListener(1000L, new BattleCountdown.TickListener() {
            @Override
            public void onTick(BattleCountdown chronometer, long millisLeft) {
                int seconds = (int) (millisLeft % 60000L / 1000L) + 2;
            }
        });


        countdown.setOnCountdownEndListener(new BattleCountdown.CountdownEndListener() {
            @Override
            public void onCountdownEnd(BattleCountdown chronometer) {
                switch (stage) {
                    // Stage 0 ends the pre-start wait, and role 1 begins its mic test.
                    case 0:
                        if (role == 2) {
                        } else if (role == 1) {
                            switchScene(1, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    imManager.sendEvent(ListUtil.buildEvent(messageBuilder, 1, "试麦开始"));
                                    Log.e("BattleMicActivity", "比赛开始，" + user1Nickname + "开始试麦");
                                    stage = 1;
                                    countdown.start(3000L);
                                }
                            });
                            addChatItem(0, buildNarration(NARRATION_SINGLE, getResources().getString(R.string.narrate_4), user1Nickname, getResources().getString(R.string.narrate_5)));
                        } else if (role == 0) {

                        }
                        break;
                    // Role 1's test ends: it mutes and announces "试麦结束", which starts role 2's 3 s
                    // wait at stage 20.
                    case 1:
                        if (role == 2) {
                        } else if (role == 1) {
                            switchScene(0, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    imManager.sendEvent(ListUtil.buildEvent(messageBuilder, 1, "试麦结束"));
                                    Log.e("BattleMicActivity", user1Nickname + "试麦完成");

                                    pusher.setMute(true);
                                }
                            });
                        } else if (role == 0) {

                        }
                        break;
                    // Role 2's test ends: it mutes and announces, which makes role 1 unmute and
                    // start stage 3.
                    case 2:
                        if (role == 2) {
                            switchScene(0, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    Log.e("BattleMicActivity", user2Nickname + "试麦完成");
                                    pusher.setMute(true);
                                    imManager.sendEvent(ListUtil.buildEvent(messageBuilder, 1, "试麦结束"));
                                    addChatItem(R.string.narrate_6, null);
                                }
                            });
                        } else if (role == 1) {
                        } else if (role == 0) {

                        }
                        break;
                    // Round one opens with role 1 speaking; the report and "开始" go out after the
                    // scene animation.
                    case 3:
                        if (role == 2) {
                        } else if (role == 1) {
                            currentRound = 1;
                            updateRoundText();
                            switchScene(1, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    reportBattleStage("game", selfUserId, 0, 1, 1);
                                    imManager.sendEvent(ListUtil.buildEvent(messageBuilder, 1, "开始"));
                                    Log.e("BattleMicActivity", "比赛正式开始，" + user1Nickname + "开始说话");
                                    stage = 4;
                                    countdown.start(speakDuration);

                                    currentSpeakerId = firstSpeakerId;
                                    speakState = 1;
                                    addChatItem(R.string.narrate_7, null);
                                }
                            });
                        } else if (role == 0) {

                        }
                        break;
                    // Round one's first speech is over. Role 1 mutes and stops the beat while the
                    // peer speaks, announces "结束" and starts a 3 s gap that stage 6 does not act
                    // on for role 1.
                    case 4:
                        if (role == 2) {
                        } else if (role == 1) {
                            Log.e("BattleMicActivity", "第一轮，" + user1Nickname + "说话结束");
                            reportBattleStage("game", selfUserId, 1, 1, 1);
                            imManager.sendEvent(ListUtil.buildEvent(messageBuilder, 1, "结束"));
                            addChatItem(0, buildNarration(NARRATION_SINGLE, getResources().getString(R.string.narrate_12), user2Nickname, getResources().getString(R.string.narrate_13)));
                            Log.e("BattleMicActivity", "3秒后，" + user2Nickname + "开始说话");
                            stage = 6;
                            countdown.start(3000L);

                            pusher.setMute(true);
                            pusher.stopBGM();

                            switchScene(0, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {

                                }
                            });
                        } else if (role == 0) {

                        }
                        break;
                    // Stage 5 only leads on to the stage 6 gap.
                    case 5:
                        Log.e("BattleMicActivity", "3秒后，" + user2Nickname + "开始说话");
                        stage = 6;
                        countdown.start(3000L);
                        break;
                    // The gap is over: role 2 moves to its layout, then announces "开始" and times
                    // its speech.
                    case 6:
                        if (role == 2) {
                            switchScene(2, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    Log.e("BattleMicActivity", user2Nickname + "开始说话");
                                    addChatItem(R.string.narrate_14, null);
                                    speakState = 3;
                                    imManager.sendEvent(ListUtil.buildEvent(messageBuilder, 1, "开始"));
                                    stage = 7;
                                    countdown.start(speakDuration);
                                    currentSpeakerId = secondSpeakerId;
                                }
                            });
                        } else if (role == 1) {
                        } else if (role == 0) {

                        }
                        break;
                    // Role 2's round one speech ends. It mutes, announces "结束", opens the vote
                    // window and starts vote polling.
                    case 7:
                        if (role == 2) {
                            pusher.setMute(true);
                            pusher.stopBGM();
                            switchScene(0, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    Log.e("BattleMicActivity", "第一轮，" + user2Nickname + "说话结束");
                                    Log.e("BattleMicActivity", "第一轮结束，大家抓紧投票");
                                    addChatItem(R.string.narrate_15, null);
                                    imManager.sendEvent(ListUtil.buildEvent(messageBuilder, 1, "结束"));
                                    stage = 8;
                                    countdown.start(voteDuration);
                                    startVoteTimer();
                                    speakState = 2;
                                }
                            });
                        } else if (role == 1) {
                        } else if (role == 0) {

                        }
                        break;
                    // Round one's vote window is over. Role 1 announces the round end, reports it,
                    // unmutes for the next round and credits the round winner. Every role then
                    // shows the narration and starts the 2 s lead into round two.
                    case 8:
                        if (role == 2) {
                        } else if (role == 1) {
                            imManager.sendEvent(ListUtil.buildEvent(messageBuilder, 1, "本轮结束"));
                            reportBattleStage("game", "-1", -1, 1, 0);
                            Log.e("BattleMicActivity", "第一轮结束");
                            speakState = 0;

                            pusher.setMute(false);
                            pusher.playBGM(bgmPath);
                            fetchVoteResult(currentRound, true);
                        } else if (role == 0) {

                        }
                        addChatItem(R.string.narrate_17, null);
                        Log.e("BattleMicActivity", "第二轮比赛倒计时");
                        stage = 9;
                        countdown.start(2000L);
                        break;
                    // Round two opens with role 1 speaking.
                    case 9:
                        if (role == 2) {
                        } else if (role == 1) {
                            currentRound = 2;
                            updateRoundText();
                            switchScene(1, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    imManager.sendEvent(ListUtil.buildEvent(messageBuilder, 2, "开始"));
                                    Log.e("BattleMicActivity", "第二轮比赛正式开始，" + user1Nickname + "开始说话");
                                    addChatItem(R.string.narrate_7, null);
                                    stage = 10;
                                    countdown.start(speakDuration);
                                    currentSpeakerId = firstSpeakerId;
                                    speakState = 1;
                                }
                            });
                        } else if (role == 0) {

                        }
                        break;
                    // Role 1 ends its round two speech. Its next stage comes from role 2's "开始",
                    // so no countdown starts here.
                    case 10:
                        if (role == 2) {
                        } else if (role == 1) {
                            Log.e("BattleMicActivity", "第二轮，" + user1Nickname + "说话结束");
                            imManager.sendEvent(ListUtil.buildEvent(messageBuilder, 2, "结束"));
                            addChatItem(0, buildNarration(NARRATION_SINGLE, getResources().getString(R.string.narrate_12), user2Nickname, getResources().getString(R.string.narrate_13)));
                            pusher.setMute(true);
                            pusher.stopBGM();
                            switchScene(0, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {

                                }
                            });
                        } else if (role == 0) {

                        }
                        break;
                    // Same as stage 6, for round two.
                    case 11:
                        if (role == 2) {
                            switchScene(2, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    Log.e("BattleMicActivity", user2Nickname + "开始说话");
                                    addChatItem(R.string.narrate_14, null);
                                    speakState = 3;
                                    imManager.sendEvent(ListUtil.buildEvent(messageBuilder, 2, "开始"));
                                    stage = 12;
                                    countdown.start(speakDuration);
                                    currentSpeakerId = secondSpeakerId;
                                }
                            });
                        } else if (role == 1) {
                        } else if (role == 0) {

                        }
                        break;
                    // Role 2's round two speech ends and the vote window opens; the polling
                    // started in round one still runs.
                    case 12:
                        if (role == 2) {
                            switchScene(0, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {

                                }
                            });

                            pusher.setMute(true);
                            pusher.stopBGM();

                            addChatItem(R.string.narrate_15, null);
                            Log.e("BattleMicActivity", "第二轮，" + user2Nickname + "说话结束");
                            Log.e("BattleMicActivity", "第二轮结束，大家抓紧投票");
                            imManager.sendEvent(ListUtil.buildEvent(messageBuilder, 2, "结束"));

                            stage = 13;
                            countdown.start(voteDuration);
                            speakState = 2;
                        } else if (role == 1) {
                        } else if (role == 0) {

                        }
                        break;
                    // Round two's vote is over. Polling stops before the crediting fetch, which
                    // either ends the match or sets stage 14.
                    case 13:
                        if (role == 2) {
                        } else if (role == 1) {
                            imManager.sendEvent(ListUtil.buildEvent(messageBuilder, 2, "本轮结束"));
                            Log.e("BattleMicActivity", "第二轮结束");
                            reportBattleStage("game", "-1", -1, 2, 0);
                            pusher.setMute(false);
                            pusher.playBGM(bgmPath);
                            speakState = 0;
                            stopVoteTimer();
                            fetchVoteResult(currentRound, true);
                        } else if (role == 0) {

                        }
                        break;
                    // Round three opens with role 1 speaking.
                    case 14:
                        if (role == 2) {
                        } else if (role == 1) {
                            currentRound = 3;
                            updateRoundText();
                            switchScene(1, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    imManager.sendEvent(ListUtil.buildEvent(messageBuilder, 3, "开始"));
                                    Log.e("BattleMicActivity", "第三轮比赛正式开始，" + user1Nickname + "开始说话");
                                    addChatItem(R.string.narrate_7, null);
                                    stage = 15;
                                    countdown.start(speakDuration);
                                    currentSpeakerId = firstSpeakerId;
                                    speakState = 1;
                                }
                            });
                        } else if (role == 0) {

                        }
                        break;
                    // Role 1's round three speech ends, as at stage 10.
                    case 15:
                        if (role == 2) {
                        } else if (role == 1) {
                            Log.e("BattleMicActivity", "第三轮，" + user1Nickname + "说话结束");
                            imManager.sendEvent(ListUtil.buildEvent(messageBuilder, 3, "结束"));
                            pusher.setMute(true);
                            pusher.stopBGM();

                            addChatItem(0, buildNarration(NARRATION_SINGLE, getResources().getString(R.string.narrate_12), user2Nickname, getResources().getString(R.string.narrate_13)));

                            switchScene(0, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {

                                }
                            });
                        } else if (role == 0) {

                        }
                        break;
                    // Role 2's round three turn, as at stages 6 and 11.
                    case 16:
                        if (role == 2) {
                            switchScene(2, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    Log.e("BattleMicActivity", user2Nickname + "开始说话");
                                    addChatItem(R.string.narrate_14, null);
                                    imManager.sendEvent(ListUtil.buildEvent(messageBuilder, 3, "开始"));
                                    stage = 17;
                                    countdown.start(speakDuration);
                                    currentSpeakerId = secondSpeakerId;
                                    speakState = 3;
                                }
                            });
                        } else if (role == 1) {
                        } else if (role == 0) {

                        }
                        break;
                    // Role 2's round three speech ends and the final vote window opens.
                    case 17:
                        if (role == 2) {
                            switchScene(0, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {

                                }
                            });

                            pusher.setMute(true);
                            pusher.stopBGM();

                            addChatItem(R.string.narrate_15, null);
                            Log.e("BattleMicActivity", "第三轮，" + user2Nickname + "说话结束");
                            Log.e("BattleMicActivity", "第三轮结束，大家抓紧投票");
                            imManager.sendEvent(ListUtil.buildEvent(messageBuilder, 3, "结束"));
                            stage = 18;
                            countdown.start(voteDuration);
                            speakState = 2;
                        } else if (role == 1) {
                        } else if (role == 0) {

                        }
                        break;
                    // The final vote is over. Role 1 credits round three, and fetchVoteResult ends
                    // the match on a two-win total.
                    case 18:
                        if (role == 2) {
                        } else if (role == 1) {
                            imManager.sendEvent(ListUtil.buildEvent(messageBuilder, 3, "本轮结束"));
                            Log.e("BattleMicActivity", "第三轮结束");
                            reportBattleStage("game", "-1", -1, 3, 0);
                            stopVoteTimer();
                            fetchVoteResult(currentRound, true);
                        } else if (role == 0) {

                        }
                        break;
                    // Role 2's wait after role 1's test. It starts its own test and announces it
                    // once the layout has moved.
                    case 20:
                        if (role == 2) {
                            switchScene(2, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    Log.e("BattleMicActivity", user2Nickname + "开始试麦");
                                    stage = 2;
                                    countdown.start(3000L);
                                    imManager.sendEvent(ListUtil.buildEvent(messageBuilder, 1, "试麦开始"));
                                }
                            });
                            addChatItem(0, buildNarration(NARRATION_SINGLE, getResources().getString(R.string.narrate_4), user2Nickname, getResources().getString(R.string.narrate_5)));
                        } else if (role == 1) {
                        } else if (role == 0) {

                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }


    /**
     * Posts the winner line, then a closing line. For the last battle (islast 1) it is chosen by
     * match type. Otherwise it is narrate_21 when there is no next battle, and narrate_20 when
     * there is one or battleExtra is missing.
     */
    private void showWinner(String nickname) {
        Log.e("BattleMicActivity", "公布结果");
        addChatItem(0, buildNarration(NARRATION_SINGLE, getResources().getString(R.string.narrate_19), nickname, ""));
        if (battleExtra != null && battleExtra.getIslast() == 1) {
            if ("积分赛".equals(battleExtra.getDesc())) {
                addChatItem(R.string.narrate_22, null);
            } else if ("淘汰赛".equals(battleExtra.getDesc())) {
                addChatItem(R.string.narrate_25, null);
            } else if ("半决赛".equals(battleExtra.getDesc())) {
                addChatItem(R.string.narrate_26, null);
            }
        } else if (battleExtra != null && battleExtra.getNext() == null) {
            addChatItem(R.string.narrate_21, null);
        } else {
            addChatItem(R.string.narrate_20, null);
        }
    }


    /**
     * Measures window positions once after layout. Example: headLeft at x 40 with width 60 has
     * center 70, and headTwo at x 300 with width 120 has center 360. That gives leftToHeadDx -290
     * and scaleRatio 0.5.
     */
    private void initLayoutPositions() {
        screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
        int[] x = new int[2];
        int[] y = new int[2];
        // x and y are reused: first for headMid and headOne, then for headLeft and headTwo.
        headMid.getLocationInWindow(x);
        headOne.getLocationInWindow(y);
        midToOneOffsetX = x[0] - y[0];
        headWidth = headTwo.getWidth();
        micLeftWidth = headLeft.getWidth();
        headLeft.getLocationInWindow(x);
        headTwo.getLocationInWindow(y);
        // Centers are position plus half width. The width also serves for y, so the heads are
        // taken as square.
        leftToHeadDx = (int) (x[0] + (micLeftWidth / 2.0) - (y[0] + (headWidth / 2.0)));
        leftToHeadDy = (int) (x[1] + (micLeftWidth / 2.0) - (y[1] + (headWidth / 2.0)));

        scaleRatio = (float) ((micLeftWidth * 1.0) / (headWidth));
        // The gun popup is created 2 s later. Until then, the popup steps in playGunIntro
        // do nothing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (gunPopup == null) {
                    gunPopup = new GunPopup(BattleMicActivity1.this);
                }
            }
        }, 2000L);
    }


    //type 1/2：切换到先手/后手发言布局，其余：恢复对战布局
    private void switchScene(final int type, Animator.AnimatorListener listener) {
        // The pulse is stopped first because each startAlphaPulse call adds another update
        // listener to the shared animator.
        stopAlphaPulse();
        // Type 1 keeps mainFrame at full size and slides it by the headOne-to-headMid offset while
        // subFrame shrinks and moves by the headTwo-to-headLeft offset. Type 2 mirrors this:
        // mainFrame shrinks and subFrame slides to the middle.
        if (type == 1) {
            scoreFrame.setVisibility(View.GONE);
            vsIcon.setVisibility(View.INVISIBLE);
            voteMainIcon.setVisibility(View.INVISIBLE);
            voteSubIcon.setVisibility(View.INVISIBLE);
            animateMicTransition(mainFrame, 1, midToOneOffsetX, 0, subFrame, scaleRatio, leftToHeadDx, leftToHeadDy, listener);
        } else if (type == 2) {
            scoreFrame.setVisibility(View.GONE);
            vsIcon.setVisibility(View.INVISIBLE);
            voteSubIcon.setVisibility(View.INVISIBLE);
            voteMainIcon.setVisibility(View.INVISIBLE);
            animateMicTransition(mainFrame, scaleRatio, -leftToHeadDx, leftToHeadDy, subFrame, 1, -midToOneOffsetX, 0, listener);
        } else {
            // Restores the battle layout. Both side icons become fully visible, the speaker frames
            // are hidden, the vote and score controls return, the level meter stops, and both
            // frames go back to scale 1 with no offset.
            blueIcon.setAlpha(1.0f);
            redIcon.setAlpha(1.0f);

            blueIcon.setVisibility(View.VISIBLE);
            redIcon.setVisibility(View.VISIBLE);

            rightFrame.setVisibility(View.INVISIBLE);
            middleFrame.setVisibility(View.INVISIBLE);
            leftFrame.setVisibility(View.INVISIBLE);

            voteMainIcon.setVisibility(View.VISIBLE);
            voteSubIcon.setVisibility(View.VISIBLE);
            scoreFrame.setVisibility(View.VISIBLE);
            vsIcon.setVisibility(View.VISIBLE);
            stopVolumeAnim();
            animateMicTransition(mainFrame, 1f, 0, 0, subFrame, 1f, 0, 0, listener);
        }
    }

    /**
     * Fills 20 random bars below 20 once, then starts the 50 ms level loop. It does nothing after
     * onDestroy nulls the handler.
     */
    private void startVolumeAnim() {
        if (!volumeListReady) {
            volumeListReady = true;
            for (int i = 0; i < 20; i++) {
                volumeList.add(random.nextInt(20));
            }
            volumeView.setList(volumeList);
        }
        if (volumeHandler != null) volumeHandler.sendEmptyMessage(0);
    }

    private void stopVolumeAnim() {
        if (volumeHandler != null) volumeHandler.removeMessages(0);
    }


    /**
     * Animates view and viewSub for 1000 ms, from the stored end values of the previous call to
     * the given scales and offsets. listener is attached to the main scale animation, so callers'
     * follow-up steps run after it ends. The stored values are updated before the animations
     * finish, so a call made mid-animation starts from the previous targets.
     */
    public void animateMicTransition(final View view,
                                     final float scaleTo, float translateXTo, float translateYTo,
                                     final View viewSub,
                                     final float subScaleTo, float subTranslateXTo, float subTranslateYTo,
                                     Animator.AnimatorListener listener) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "", this.scaleFrom, scaleTo)
                .setDuration(1000L);
        animator.start();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float i = (float) animation.getAnimatedValue();
                view.setScaleX(i);
                view.setScaleY(i);
            }
        });
        animator.addListener(listener);

        ValueAnimator xAnimator = ValueAnimator.ofFloat(this.translateXFrom, translateXTo);
        xAnimator.setDuration(1000L).start();
        xAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float i = (float) animation.getAnimatedValue();
                view.setTranslationX(i);
            }
        });
        // After the x move, the speaker layout is finished. scaleTo 1 means mainFrame's speaker,
        // with the red mic and red icon pulsing; otherwise it is subFrame's, with blue. When both
        // scales are 1 nothing changes here. Spectators' middle vote icon gets its clickable
        // image.
        xAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                if (scaleTo != 1 || subScaleTo != 1) {
                    if (scaleTo == 1) {
                        if (role != 2 && role != 1) {
                            voteMid.setImageResource(R.mipmap.ic_vote_big_click);
                        }
                        rightFrame.setVisibility(View.INVISIBLE);
                        middleFrame.setVisibility(View.VISIBLE);
                        startVolumeAnim();
                        midMic.setImageResource(R.mipmap.ic_red_mic);

                        leftFrame.setVisibility(View.VISIBLE);

                        blueIcon.setVisibility(View.INVISIBLE);
                        startAlphaPulse(redIcon);
                    } else {
                        rightFrame.setVisibility(View.VISIBLE);
                        middleFrame.setVisibility(View.VISIBLE);
                        startVolumeAnim();
                        midMic.setImageResource(R.mipmap.ic_blue_mic);

                        leftFrame.setVisibility(View.INVISIBLE);

                        redIcon.setVisibility(View.INVISIBLE);
                        startAlphaPulse(blueIcon);
                        if (role != 2 && role != 1) {
                            voteMid.setImageResource(R.mipmap.ic_vote_big_click);
                        }
                    }
                }
            }
        });

        ValueAnimator yAnimator = ValueAnimator.ofFloat(this.translateYFrom, translateYTo);
        yAnimator.setDuration(1000L).start();
        yAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float i = (float) animation.getAnimatedValue();
                view.setTranslationY(i);
            }
        });

        ObjectAnimator scaleAnimator = ObjectAnimator.ofFloat(viewSub, "", this.viewScaleFrom, subScaleTo)
                .setDuration(1000L);
        scaleAnimator.start();
        scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float i = (float) animation.getAnimatedValue();
                viewSub.setScaleX(i);
                viewSub.setScaleY(i);
            }
        });

        ValueAnimator xSubAnimator = ValueAnimator.ofFloat(this.viewTransXFrom, subTranslateXTo);
        xSubAnimator.setDuration(1000L).start();
        xSubAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float i = (float) animation.getAnimatedValue();
                viewSub.setTranslationX(i);
            }
        });
        ValueAnimator ySubAnimator = ValueAnimator.ofFloat(this.viewTransYFrom, subTranslateYTo);
        ySubAnimator.setDuration(1000L).start();
        ySubAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float i = (float) animation.getAnimatedValue();
                viewSub.setTranslationY(i);
            }
        });

        this.scaleFrom = scaleTo;
        this.translateXFrom = translateXTo;
        this.translateYFrom = translateYTo;
        this.viewScaleFrom = subScaleTo;
        this.viewTransXFrom = subTranslateXTo;
        this.viewTransYFrom = subTranslateYTo;
    }

    private ValueAnimator animator;

    /**
     * Pulses view's alpha from 0 to 1 every second, repeating without end. The animator is shared
     * and each call adds a listener, so stopAlphaPulse must run before another view is pulsed.
     */
    private void startAlphaPulse(final View view) {
        if (animator == null) {
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setDuration(1000L);
        }
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float i = (float) animation.getAnimatedValue();
                view.setAlpha(i);
            }
        });
        animator.start();
    }

    /**
     * Removing the listeners keeps a later pulse from also driving the previously pulsed view.
     */
    private void stopAlphaPulse() {
        if (animator != null) {
            animator.cancel();
            animator.removeAllUpdateListeners();
        }
    }


    @Override
    public void onClick(View view) {
        String selection;
        switch (view.getId()) {
            case R.id.iv_close:
                finish();
                break;
            // For competitors the middle button ends their own speech early; for spectators it
            // votes for the current speaker.
            case R.id.iv_vote_mid:
                if (role == 2) {
                    // Role 2 follows much the same steps as the stage 7, 12 or 17 countdown end,
                    // choosing the vote stage from currentRound.
                    if (secondSpeakerId.equals(currentSpeakerId)) {
                        switchScene(0, new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                pusher.setMute(true);
                                pusher.stopBGM();
                                Log.e("BattleMicActivity", "第" + currentRound + "轮，" + user2Nickname + "说话结束");
                                Log.e("BattleMicActivity", "第" + currentRound + "轮结束，大家抓紧投票");
                                imManager.sendEvent(ListUtil.buildEvent(messageBuilder, currentRound, "结束"));
                                if (currentRound == 1) {
                                    stage = 8;
                                } else if (currentRound == 2) {
                                    stage = 13;
                                } else if (currentRound == 3) {
                                    stage = 18;
                                }
                                countdown.start(voteDuration);
                                speakState = 2;
                            }
                        });

                    }
                } else if (role == 1) {
                    // Role 1 announces "结束" and mutes, as at stages 4, 10 and 15, without changing
                    // stage.
                    if (firstSpeakerId.equals(currentSpeakerId)) {
                        imManager.sendEvent(ListUtil.buildEvent(messageBuilder, currentRound, "结束"));

                        pusher.setMute(true);
                        pusher.stopBGM();

                        switchScene(0, new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {

                            }
                        });
                    }
                } else {
                    // One vote per round. A key built from round, user, battle and voteStartTime
                    // is stored per round, and a stored equal key means the vote was already cast.
                    // After voting, the vote icons switch to their unclicked images.
                    if (currentSpeakerId != null) {
                        selection = ListUtil.buildVoteKey(voteBuilder, currentRound, selfUserId, battleId, voteStartTime);
                        String oldSelection = userPrefs.getVoteSign(currentRound);
                        if (!selection.equals(oldSelection)) {
                            userPrefs.setVoteSign(currentRound, selection);
                            Log.e("BattleMicActivity", "vote  " + currentSpeakerId);
                            submitVote(currentSpeakerId, currentRound);
                            voteMid.setImageResource(R.mipmap.ic_vote_big_unclick);
                            voteMainIcon.setImageResource(R.mipmap.ic_vote_unclick);
                            voteSubIcon.setImageResource(R.mipmap.ic_vote_unclick);
                        } else {
                            ToastUtils.showToast(BattleMicActivity1.this, "本轮已经投过票");
                        }
                    }
                }
                break;
            case R.id.rl_bottom:
            case R.id.iv_gun:
                // Each tap adds a favor animation and bumps the counter. Each 20th tap (20, 40,
                // ...) plays the gun intro here and sends a gun gift that the others queue.
                giftCount++;
                favorLayout.addFavor();

                if (scaleAnim == null) {
                    scaleAnim = AnimationUtils.loadAnimation(this, R.anim.scale_anim);
                }
                gunCountText.setText(String.valueOf(giftCount));
                gunCountText.startAnimation(scaleAnim);
                if (giftCount % 20 == 0) {
                    giftHandler.sendEmptyMessage(1);
                    if (imManager != null) imManager.sendGift("1");
                }
                break;
            case R.id.iv_battle_share:
                // The popup is built once. The share photo is loaded as a bitmap before the WeChat
                // targets get it, while the QQ option passes the photo URL.
                if (shareDialog == null) {
                    shareDialog = new SharePopup(this, new SharePopup.ShareListener() {
                        @Override
                        public void onShareTo(final int type) {
                            Glide.with(BattleMicActivity1.this).load(battleInfo.getShare_photo_url()).asBitmap().into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {

                                @Override
                                public void onResourceReady(Bitmap bitmap, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> animation) {
                                    switch (type) {
                                        case R.id.fl_weixin:
                                            shareHelper.shareImage(bitmap, false, null);
                                            break;
                                        case R.id.fl_friend:
                                            shareHelper.shareImage(bitmap, true, null);
                                            break;
                                        case R.id.fl_qq:
                                            qqShareHelper.shareImageToQzone(battleInfo.getShare_photo_url(), qqListener);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            });
                        }
                    });
                }
                shareDialog.show(view);
                break;

            case R.id.iv_gift:
                if (giftDialog == null) {
                    // Each selected icon maps to code "101", "102" or "103" for the others, and
                    // the banner is shown locally with this user's stored profile.
                    giftDialog = new GiftPopup(this, new GiftPopup.GiftSelectListener() {
                        @Override
                        public void onGiftSelected(final int res, final String giftName) {
                            switch (res) {
                                case R.mipmap.ic_gift_big_666:
                                    if (imManager != null) {
                                        imManager.sendGift("101");
                                    }
                                    break;
                                case R.mipmap.ic_gift_big_cool:
                                    if (imManager != null) {
                                        imManager.sendGift("102");
                                    }
                                    break;
                                case R.mipmap.ic_gift_big_diss:
                                    if (imManager != null) {
                                        imManager.sendGift("103");
                                    }
                                    break;
                                default:
                                    break;
                            }

                            giftLayout.addGift(BattleMicActivity1.this, new GiftUserInfo() {

                                @Override
                                public String getNickname() {
                                    return userPrefs.getNicName();
                                }

                                @Override
                                public String getUserId() {
                                    return userPrefs.getUserId();
                                }

                                @Override
                                public String getAvatarUrl() {
                                    return userPrefs.getHeadUrl();
                                }

                                @Override
                                public String getGiftName() {
                                    return giftName;
                                }

                            }, new GiftIconProvider() {
                                @Override
                                public int getIconRes() {
                                    return res;
                                }

                            });
                        }
                    });
                }
                giftDialog.show(view);
                break;
            case R.id.iv_report:
                // Reporting needs battleId, which is set once handleBattleInfo has run.
                if (!TextUtils.isEmpty(battleId)) {
                    if (reportDialog == null) {
                        reportDialog = new ReportPopup(this, new ReportPopup.ReportSelectListener() {
                            @Override
                            public void onReasonSelected(String reason) {
                                reportUser(selfUserId, reason, battleId);
                            }
                        });
                    }
                    reportDialog.show(view);
                }
                break;
            // Votes for the first speaker (main) or the second (sub) at any time, with the same
            // once-per-round key check as the middle button.
            case R.id.iv_vote_main:
                selection = ListUtil.buildVoteKey(voteBuilder, currentRound, selfUserId, battleId, voteStartTime);
                if (!selection.equals(userPrefs.getVoteSign(currentRound))) {
                    userPrefs.setVoteSign(currentRound, selection);
                    Log.e("BattleMicActivity", "vote  main");
                    submitVote(firstSpeakerId, currentRound);
                    voteMainIcon.setImageResource(R.mipmap.ic_vote_unclick);
                    voteSubIcon.setImageResource(R.mipmap.ic_vote_unclick);
                } else {
                    ToastUtils.showToast(BattleMicActivity1.this, "本轮已经投过票");
                }
                break;
            case R.id.iv_vote_sub:
                selection = ListUtil.buildVoteKey(voteBuilder, currentRound, selfUserId, battleId, voteStartTime);
                if (!selection.equals(userPrefs.getVoteSign(currentRound))) {
                    userPrefs.setVoteSign(currentRound, selection);
                    Log.e("BattleMicActivity", "vote  sub");
                    submitVote(secondSpeakerId, currentRound);
                    voteMainIcon.setImageResource(R.mipmap.ic_vote_unclick);
                    voteSubIcon.setImageResource(R.mipmap.ic_vote_unclick);
                } else {
                    ToastUtils.showToast(BattleMicActivity1.this, "本轮已经投过票");
                }
                break;
            default:
                break;
        }
    }

    private View rootView;
    private SharePopup shareDialog;
    private ReportPopup reportDialog;
    private GiftPopup giftDialog;
    private WeChatShareHelper shareHelper;

    private VolumeView volumeView;

    /**
     * Timeline after a call. From 0 to 500 ms the gun slides from (screenWidth, screenWidth) to
     * (70 dp, 0). From 500 ms money flies every 100 ms, and at 1000 ms the popup shows. At 1400 ms
     * the money stops and the gun slides out in 300 ms. At 4000 ms the popup closes and
     * gunAnimIdle returns to true, which happens only if gunPopup exists.
     */
    public synchronized void playGunIntro(final View view) {
        bigGunIcon.setVisibility(View.VISIBLE);
        gunAnimIdle = false;
        PropertyValuesHolder x = PropertyValuesHolder.ofFloat("translationX", screenWidth, ViewUtils.dp2px(this, 70));
        PropertyValuesHolder y = PropertyValuesHolder.ofFloat("translationY", screenWidth, 0f);

        ObjectAnimator o = ObjectAnimator.ofPropertyValuesHolder(bigGunIcon, x, y);
        o.setDuration(500L).start();

        // A new handler is made on each call, and its four messages are timed from this call.
        animHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.e("main", "msg.what " + msg.what);
                if (msg.what == 0) {
                    moneyIcon.setVisibility(View.VISIBLE);
                    animateMoneyFly();
                    animHandler.sendEmptyMessageDelayed(0, 100L);
                } else if (msg.what == 1) {
                    moneyIcon.setVisibility(View.INVISIBLE);
                    PropertyValuesHolder x1 = PropertyValuesHolder.ofFloat("translationX", ViewUtils.dp2px(BattleMicActivity1.this, 70), screenWidth);
                    PropertyValuesHolder y1 = PropertyValuesHolder.ofFloat("translationY", 0f, screenWidth);
                    ObjectAnimator o1 = ObjectAnimator.ofPropertyValuesHolder(bigGunIcon, x1, y1);
                    o1.setDuration(300L).start();
                    animHandler.removeMessages(0);
                } else if (msg.what == 2) {
                    if (gunPopup != null) gunPopup.show(view);
                } else if (msg.what == 3) {
                    if (gunPopup != null) {
                        gunPopup.dismiss();
                        gunAnimIdle = true;
                    }
                }
            }
        };
        animHandler.sendEmptyMessageDelayed(0, 500L);
        animHandler.sendEmptyMessageDelayed(1, 1400L);
        animHandler.sendEmptyMessageDelayed(2, 1000L);
        animHandler.sendEmptyMessageDelayed(3, 1000L + 3000L);
    }

    /**
     * One 100 ms money flight up and to the left: y goes from 0 to -1.5 × screenWidth, and x stays
     * 300 px to the right of y. With screenWidth 1080 it ends at y -1620, x -1320.
     */
    private void animateMoneyFly() {
        ValueAnimator xAnimator = ValueAnimator.ofFloat(0f, -1.5f * screenWidth);
        xAnimator.setDuration(100L).start();
        xAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float i = (float) animation.getAnimatedValue();
                moneyIcon.setTranslationY(i);
                moneyIcon.setTranslationX(i + 300);
            }
        });
    }

    /**
     * Weibo share results, delivered through onNewIntent.
     */
    @Override
    public void onWbShareSuccess() {
        ToastUtils.showShortToast(this, R.string.wb_share_success);
    }

    @Override
    public void onWbShareCancel() {
        ToastUtils.showShortToast(this, R.string.wb_share_cancle);
    }

    @Override
    public void onWbShareFail() {
        ToastUtils.showShortToast(this, R.string.wb_share_failed);
    }

}
