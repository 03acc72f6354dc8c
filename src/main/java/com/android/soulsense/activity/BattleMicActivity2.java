/*
 * Runs a best-of-three voice battle between two users, shown live to viewers. initData reads the
 * BattleInfo extra and sets the local role: 1 for the first speaker, 2 for the second, 0 for a
 * viewer. After permissions it fetches an IM signature and logs in; onSuccess installs the message
 * listener and calls startBattle, which joins the group and starts the audio stream. A single
 * countdown drives every stage: its end listener switches on stageState, each speaker's client
 * performs its own steps and broadcasts type-8 events, and the other clients mirror those events
 * in onReceiveMsg. Handler loops animate names, gifts and volume bars, and onDestroy stops all of
 * them.
 */
package com.android.soulsense.activity;

import android.Manifest;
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
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.soulsense.R;
import com.android.soulsense.adapter.ChatAdapter;
import com.android.soulsense.base.BaseActivity;
import com.android.soulsense.base.BaseAnalyActivity;
import com.android.soulsense.custom.ChatHeadView;
import com.android.soulsense.custom.ColorTextView;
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
import com.android.soulsense.im.login.ErrorReporter;
import com.android.soulsense.im.login.ImLoginHelper;
import com.android.soulsense.im.message.BattleMessenger;
import com.android.soulsense.im.message.ChatSender;
import com.android.soulsense.modle.BattleInfo;
import com.android.soulsense.modle.ChatInfo;
import com.android.soulsense.modle.StatusInfo;
import com.android.soulsense.modle.UserCountInfo;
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
import com.android.soulsense.util.TextFormatUtils;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import okhttp3.ResponseBody;

/**
 * 直播battle
 */
public class BattleMicActivity2 extends BaseAnalyActivity implements View.OnClickListener,
        WbShareCallback, TIMCallBack {
    private static final String TAG = "BattleMicActivity";

    private ImageView midVoteIcon;
    private ImageView leftHeadIcon;
    private ImageView leftIcon;
    private ImageView rightHeadIcon;
    private ImageView rightIcon;
    private ScoreBarView scoreBar;
    private SharePopup sharePopup;
    private ReportPopup reportPopup;
    private GiftPopup giftPopup;
    private GunPopup tutorialPopup;
    private ColorTextView userNameText;
    private FrameLayout scoreBarContainer;
    private FrameLayout leftFrame;
    private FrameLayout rightFrame;
    private LinearLayout leftLayout;
    private LinearLayout rightLayout;
    private RelativeLayout mainLayout;
    private RelativeLayout subLayout;
    private RelativeLayout middleLayout;
    private ImageView scoreImage;
    private ImageView leftScoreImage;
    private ImageView rightScoreImage;
    private RelativeLayout coverLayout;
    private TXLivePlayer livePlayer;
    private TXLivePusher livePusher;
    private TXLivePushConfig pushConfig;
    private View bottomView;
    private LRecyclerView messageList;
    private LRecyclerViewAdapter messageListAdapter;
    private ChatAdapter chatAdapter;
    private List<ChatInfo> chatMessages;
    private BattleInfo battleInfo;
    private ValueAnimator valueAnimator;
    private GiftAnimLayout giftAnimLayout;
    private TextView gunNumText;
    private Animation scaleAnimation;
    private FavorLayout favorLayout;
    private ImageView moneyImage;
    private ImageView bigGunImage;
    private VolumeView volumeView;
    private Random random;
    private boolean volumeListReady;
    private List<Integer> volumeList;
    private List<String> textList;
    /**
     * Tells the tick listener which part of the round is running, and so which vote-progress
     * formula applies. It is 1 while the first speaker talks, 3 while the second talks, 2 during
     * the voting window after both turns, and 0 once role 1 has closed a round at stage 8 or 13.
     */
    private int speechStatus;
    private List<Integer> idList;
    /**
     * Match details read in startBattle. Their description picks the turn length, the opening and
     * closing chat lines and the vote-progress denominator; while this is null, role 1 publishes
     * no vote progress on ticks.
     */
    private BattleInfo.ExtraInfo extraInfo;
    private List<UserInfo> userQueue; // 随机显示的用户队列
    private List<UserInfo> userPool;  // 用于重新填充队列的全部用户
    /**
     * beatUrl is the first entry of the battle's beat list. downloadBgm sets musicPath for it
     * whether or not the file already exists, and every playBGM call passes musicPath.
     */
    private String beatUrl;
    private String playUrl;
    /**
     * microUrl is this player's own push address and microUrlSub the other player's. startBattle
     * picks user1's from push_url index 0 and user2's from index 1. microUrlSub is only played
     * once the type-6 stream handshake in onReceiveMsg succeeds.
     */
    private String microUrl;
    private String microUrlSub;
    private String rivalId;
    private UserInfo user1;
    private UserInfo user2;
    private String nickname1;
    private String nickname2;
    private String battleId;
    /**
     * 1 when this user speaks first, 2 when they speak second, 0 for a viewer. applyBattleInfo
     * derives it from who_first. Most stage steps are guarded by it, so only one client performs
     * and broadcasts each step while the others follow by message.
     */
    private int myRole;
    /**
     * Current round, 1 to 3. Role 1 sets it at stages 3, 9 and 14. The other clients take it from
     * type-8 messages, and viewers also from fetchBattleStatus. Votes, vote checks and status
     * messages all carry it.
     */
    private int round;
    /**
     * Set by role 1 when its own push (subPushReady) or playback (subPlayReady) begins. Role 1
     * answers the rival's type-6 or type-7 notice only once the matching flag is true. An earlier
     * notice is ignored, and the rival's one-second resend delivers it again later.
     */
    private boolean subPushReady;
    private boolean subPlayReady;
    private BattleCountdown countdown;
    private long voteKeyTime;
    /**
     * Stage that the running countdown belongs to; onCountdownEnd switches on it to choose the
     * next step. It starts at 0, before the mic trials, and takes values 0 to 18 and 20. Type-8
     * messages set it on clients that did not start the step themselves.
     */
    private int stageState;
    /**
     * firstSpeakerId and secondSpeakerId follow who_first, not the user1/user2 order.
     * currentSpeakerId is whichever of them holds the turn. It stays null until the first turn
     * starts, and the viewer's mid vote button does nothing while it is null.
     */
    private String firstSpeakerId;
    private String secondSpeakerId;
    private String currentSpeakerId;
    private ImageView voteMainIcon;
    private ImageView voteSubIcon;
    private StringBuilder sb;
    private View gunView;
    /**
     * These layout metrics are measured once by computeLayoutPositions after the first layout pass
     * and hold 0 until then. playStageTransition uses them as translation and scale targets.
     */
    private int leftHeadWidth;
    private int rightHeadWidth;
    private int leftOffsetX;
    private int rightOffsetX;
    private int rightOffsetY;
    private float diameterRatio;
    /**
     * Replaced by a new handler on every playGunIntro call; it runs that call's timed steps.
     */
    private Handler propHandler;
    /**
     * Round wins of the first speaker (main) and the second speaker (sub). Every client counts
     * them itself from the final vote fetch at the end of each round. Role 1 ends the match when
     * either reaches 2.
     */
    private int mainScore;
    private int subScore;
    private WeChatShareHelper weChatShareHelper;
    private QzoneShare qzoneShare;
    private IUiListener qqShareListener;
    private WbShareHandler wbShareHandler;
    /**
     * Sender ids of received big-gun gifts waiting to play. onReceiveMsg adds one only while the
     * size is at most 20, so the list holds at most 21 entries. giftQueueHandler removes one per
     * playback.
     */
    private List<String> pendingGifts;
    /**
     * Time of the last queued big-gun playback in epoch milliseconds. It starts at 0, so the first
     * queued gift always passes the gap check at once.
     */
    private long lastGiftTime;
    /**
     * Anchor view handed to playGunIntro, which shows the gun popup against it.
     */
    private View rootView;
    private String musicPath;
    /**
     * Appended to each gift-animation key, so two identical gifts from the same user still get
     * different keys.
     */
    private int giftCounter;
    /**
     * Resend loops of the stream handshake, created only for role 2. A non-null value means a
     * notice is still unanswered; onReceiveMsg removes the callback and sets the field to null
     * when the reply arrives.
     */
    private Runnable subPushRunnable;
    private Runnable subPlayRunnable;
    /**
     * Share of the round's total time already elapsed, from 0 to 100. Role 1 computes it on ticks
     * and the other clients take it from type-10 messages. fetchVoteResult sends it to the server
     * as a fraction.
     */
    private int votePercent;
    private int screenWidth;
    private int screenHeight;
    /**
     * Local preferences: user id, nickname, the guide flag, and the per-round vote signs plus the
     * id voted for under each sign.
     */
    private AppPreferences userSession;
    /**
     * Kept so onDestroy can unsubscribe requests that are still pending.
     */
    private rx.Subscription usersigSubscription;
    private rx.Subscription mixSubscription;
    private rx.Subscription reportStatusSubscription;
    private rx.Subscription voteSubscription;
    private rx.Subscription reportSubscription;
    private rx.Subscription userListSubscription;
    private rx.Subscription onlineSubscription;
    private ApiService apiService;
    /**
     * Null until IM login succeeds; onSuccess assigns it and only then starts the battle.
     */
    private BattleMessenger manager;
    private String userId;
    /**
     * Buffer passed to every ListUtil builder of status and vote messages.
     */
    private StringBuilder vkeyInput;
    /**
     * Event text of the last type-8 message; it is compared against the known events in
     * onReceiveMsg.
     */
    private String currentEvent;
    private TextView vsText;
    private TextView roundText;
    private TextView onlineText;
    private ImageView headOneIcon;
    private ImageView headTwoIcon;
    private ImageView imgRed;
    private ImageView imgBlue;
    private ImageView imgVs;
    private ImageView midHeadIcon;
    private ImageView midIcon;
    /**
     * Compared in onActivityResult: a result that carries any other request code together with
     * result code 0 closes the screen.
     */
    private int requestCode = 100;
    private final int stateFree = 0;
    /**
     * Taps left before a big-gun gift. Each tap on the gun or the bottom bar lowers it, and at 0
     * it is set back to 20.
     */
    private int gunCount = 20;
    /**
     * Length of one speaking turn in ms. startBattle sets it from the match type (45 s, 60 s or
     * 180 s) and keeps 45 s for any other type. finalDuration is the 60 s voting window that
     * follows both turns.
     */
    private int rankDuration = 45000;
    private int finalDuration = 60000;
    /**
     * Avatars of the first and second speaker, in speaking order rather than user1/user2 order.
     * Both are empty strings until applyBattleInfo runs.
     */
    private String mainHeadUrl = "";
    private String subHeadUrl = "";
    /**
     * Requested at runtime from API 23 on. The login chain, and with it the whole battle, starts
     * only after all of them are granted.
     */
    private final String[] permissions = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    };
    /**
     * Run role 2's two resend runnables, one handler per notice type, so each loop can be
     * cancelled on its own.
     */
    private Handler subPushHandler = new Handler();
    private Handler subPlayHandler = new Handler();

    // 攒满的礼物依次播放大枪动画
    private Handler giftQueueHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // what 0 plays one received big gun from pendingGifts. what 1 plays the gun this user
            // earned by tapping.
            int what = msg.what;
            if (what == 0) {
                if (ListUtil.isNotEmpty(pendingGifts)) {
                    long time = System.currentTimeMillis();
                    // t is a random gap of 6 to 10 seconds, since nextInt(5) gives 0 to 4. A gift
                    // plays only if that long has passed since the last one, and a follow-up
                    // message is then scheduled t seconds later to drain the next. Example: if the
                    // last play was 7 s ago, t = 6 plays now, while t = 9 plays nothing on this
                    // message.
                    int t = new Random().nextInt(5) + 6;
                    if (time - lastGiftTime >= t * 1000) {
                        lastGiftTime = time;
                        // The entry is removed before playing. playGunIntro never reads it, so the
                        // list only counts how many guns remain.
                        pendingGifts.remove(0);
                        playGunIntro(rootView);
                        if (giftQueueHandler != null) {
                            giftQueueHandler.sendEmptyMessageDelayed(0, t * 1000);
                        }
                    }
                }
            } else if (what == 1) {
                // The tapped gun waits for any gun sequence already running. It polls once a
                // second until playGunIntro's last step sets animationIdle back to true.
                if (animationIdle) {
                    playGunIntro(rootView);
                } else if (giftQueueHandler != null) {
                    giftQueueHandler.sendEmptyMessageDelayed(1, 1000);
                }
            }
        }
    };

    /**
     * Start values for the next animateHeadSwap: the first three for the main view, the last three
     * for the sub view. Each call copies its targets here, so the next swap animates from the
     * previous targets rather than from where the views actually stand.
     */
    private float scaleFrom = 1f;
    private float translationXFrom = 0f;
    private float translationYFrom = 0f;
    private float rightScaleFrom = 1f;
    private float rightTranslationXFrom = 0f;
    private float rightTranslationYFrom = 0f;

    /**
     * Each message draws a random level from 0 up to, but not including, 20 dp in pixels, then
     * re-posts itself after 50 ms. One message keeps the loop alive until stopVolumeAnimation
     * removes it.
     */
    private Handler volumeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            volumeHandler.sendEmptyMessageDelayed(0, 50);
            volumeView.setVolume(random.nextInt(ViewUtils.dp2px(BattleMicActivity2.this, 20)));
        }
    };

    /**
     * False from the start of playGunIntro until its last step 4 s later. The tapped-gun message
     * waits on it.
     */
    private boolean animationIdle = true;

    /**
     * Drives the welcome line. what 0 and what 1 show the next queued name and chain another what
     * 1 after 100 ms while names remain; what 0 also adds a chat line. what 2 cancels that chain
     * and shows one final name with a chat line. what 3 cancels 2 and 3 and hides the text. An
     * empty queue is refilled from the shuffled pool and the same message is sent again.
     */
    private Handler userNameHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            // Example burst from showNextUserName: at 0 ms, what 0 shows name A and adds its chat
            // line. At 100, 200 and 300 ms, what 1 flicks through B, C and D. At 400 ms, what 2
            // cancels the chain and shows E with a chat line. At 500 ms, what 3 hides the text.
            if (what == 0 || what == 1) {
                if (ListUtil.isNotEmpty(userQueue)) {
                    if (userNameHandler != null) {
                        userNameHandler.sendEmptyMessageDelayed(1, 100);
                    }
                    UserInfo user = userQueue.remove(0);
                    if (user != null) {
                        userNameText.setText(Html.fromHtml(TextFormatUtils.buildWelcomeText(BattleMicActivity2.this, user.getNickname())));
                        if (what == 0) {
                            addUserChat(user.getNickname());
                        }
                    }
                } else {
                    refillUserQueue();
                    if (userNameHandler != null) {
                        userNameHandler.sendEmptyMessage(what);
                    }
                }
            } else if (what == 2) {
                if (userNameHandler != null) {
                    userNameHandler.removeMessages(0);
                    userNameHandler.removeMessages(1);
                }
                if (ListUtil.isNotEmpty(userQueue)) {
                    UserInfo user = userQueue.remove(0);
                    if (user != null) {
                        userNameText.setText(Html.fromHtml(TextFormatUtils.buildWelcomeText(BattleMicActivity2.this, user.getNickname())));
                        addUserChat(user.getNickname());
                    }
                } else {
                    refillUserQueue();
                    if (userNameHandler != null) {
                        userNameHandler.sendEmptyMessage(2);
                    }
                }
            } else if (what == 3) {
                if (userNameHandler != null) {
                    userNameHandler.removeMessages(2);
                    userNameHandler.removeMessages(3);
                }
                userNameText.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Calls showNextUserName every 5 to 7 s, since nextInt(3) gives 0 to 2, and reschedules before
     * showing. startBattle posts the first message, and announceWinner removes it and nulls this
     * field.
     */
    private Handler userPromptHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (userPromptHandler != null) {
                    userPromptHandler.sendEmptyMessageDelayed(0, (new Random().nextInt(3) + 5) * 1000);
                }
                showNextUserName();
            }
        }
    };

    /**
     * Refreshes the online count every 5 s, rescheduling before each fetch. startBattle sends the
     * first message at once.
     */
    private Handler onlineCountHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (onlineCountHandler != null) {
                    onlineCountHandler.sendEmptyMessageDelayed(0, 5000);
                }
                fetchOnlineCount();
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_battle_mic1;
    }

    @Override
    protected void initViews() {
        // The screen stays on for the whole battle; onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        vkeyInput = new StringBuilder();
        sb = new StringBuilder();
        countdown = (BattleCountdown) findViewById(R.id.chronometer);
        coverLayout = (RelativeLayout) findViewById(R.id.rl_cover);
        rootView = findViewById(R.id.rl_root);
        voteMainIcon = (ImageView) findViewById(R.id.iv_vote_main);
        voteSubIcon = (ImageView) findViewById(R.id.iv_vote_sub);
        scoreBarContainer = (FrameLayout) findViewById(R.id.fl_sbv);
        vsText = (TextView) findViewById(R.id.tv_vs);
        roundText = (TextView) findViewById(R.id.tv_round);
        headOneIcon = (ImageView) findViewById(R.id.iv_head_one);
        headTwoIcon = (ImageView) findViewById(R.id.iv_head_two);
        imgRed = (ImageView) findViewById(R.id.iv_red);
        imgBlue = (ImageView) findViewById(R.id.iv_blue);
        scoreBar = (ScoreBarView) findViewById(R.id.sbv);
        messageList = (LRecyclerView) findViewById(R.id.rv_msg);
        mainLayout = (RelativeLayout) findViewById(R.id.rl_main);
        subLayout = (RelativeLayout) findViewById(R.id.rl_sub);
        middleLayout = (RelativeLayout) findViewById(R.id.rl_middle);
        leftFrame = (FrameLayout) findViewById(R.id.fl_left);
        rightFrame = (FrameLayout) findViewById(R.id.fl_right);
        volumeView = (VolumeView) findViewById(R.id.vv);
        rightLayout = (LinearLayout) findViewById(R.id.ll_right);
        leftLayout = (LinearLayout) findViewById(R.id.ll_left);
        scoreImage = (ImageView) findViewById(R.id.iv_score);
        leftScoreImage = (ImageView) findViewById(R.id.iv_score_left);
        rightScoreImage = (ImageView) findViewById(R.id.iv_score_right);
        midHeadIcon = (ImageView) findViewById(R.id.iv_head_mid);
        midVoteIcon = (ImageView) findViewById(R.id.iv_vote_mid);
        midIcon = (ImageView) findViewById(R.id.iv_mid);
        leftHeadIcon = (ImageView) findViewById(R.id.iv_head_left);
        leftIcon = (ImageView) findViewById(R.id.iv_left);
        rightHeadIcon = (ImageView) findViewById(R.id.iv_head_right);
        rightIcon = (ImageView) findViewById(R.id.iv_right);
        imgVs = (ImageView) findViewById(R.id.iv_vs);
        gunNumText = (TextView) findViewById(R.id.tv_gun_num);
        onlineText = (TextView) findViewById(R.id.tv_online_num);
        userNameText = (ColorTextView) findViewById(R.id.tv_user);
        moneyImage = (ImageView) findViewById(R.id.iv_money);
        bigGunImage = (ImageView) findViewById(R.id.iv_big_gun);
        favorLayout = (FavorLayout) findViewById(R.id.fl_zan);
        giftAnimLayout = (GiftAnimLayout) findViewById(R.id.gift_layout);
        gunView = findViewById(R.id.iv_gun);
        bottomView = findViewById(R.id.rl_bottom);
        // All these views send their clicks to onClick, which switches on the view id.
        findViewById(R.id.iv_battle_share).setOnClickListener(this);
        findViewById(R.id.iv_report).setOnClickListener(this);
        findViewById(R.id.iv_gift).setOnClickListener(this);
        gunView.setOnClickListener(this);
        bottomView.setOnClickListener(this);
        findViewById(R.id.iv_close).setOnClickListener(this);
        coverLayout.setOnClickListener(this);
        voteMainIcon.setOnClickListener(this);
        voteSubIcon.setOnClickListener(this);
        midVoteIcon.setOnClickListener(this);
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        if (wbShareHandler != null) {
            wbShareHandler.doResultIntent(newIntent, this);
        }
    }

    @Override
    protected void initData() {
        // Positions and sizes are only known after layout, so the geometry is computed on the
        // first global layout. The listener removes itself so the computation runs once.
        headOneIcon.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                headOneIcon.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                computeLayoutPositions();
            }
        });
        // The lists are created before initChatList because the chat adapter is built around
        // chatMessages.
        initCountdown();
        initGiftLayout();
        chatMessages = new ArrayList<>();
        volumeList = new ArrayList<>();
        textList = new ArrayList<>();
        idList = new ArrayList<>();
        pendingGifts = new ArrayList<>();
        userQueue = new ArrayList<>();
        userPool = new ArrayList<>();
        random = new Random();
        initChatList();
        // The screen needs the battle passed as the "battle_info" extra; without it the activity
        // just closes.
        battleInfo = (BattleInfo) getIntent().getSerializableExtra("battle_info");
        if (battleInfo == null) {
            finish();
        } else {
            userSession = AppPreferences.getInstance(getApplicationContext());
            // userId must be set before applyBattleInfo, which compares it with both users to pick
            // the role.
            userId = userSession.getUserId();
            applyBattleInfo(battleInfo);
            // apiService must exist before loadUserList just below and before the login chain,
            // since both send requests through it.
            apiService = ApiClient.getRetrofit(this).create(ApiService.class);
            weChatShareHelper = WeChatShareHelper.getInstance(getApplicationContext());
            qzoneShare = new QzoneShare(this);
            new ArrayList<>();
            // The guide cover stays until the user taps it once; onClick stores that tap in the
            // preferences.
            if (userSession.isBattleGuide()) {
                coverLayout.setVisibility(View.GONE);
            } else {
                coverLayout.setVisibility(View.VISIBLE);
            }
            loadUserList();
            initLiveStreams();
            // From API 23 the permissions are requested at runtime, and onPermissionsGranted,
            // which starts the login chain, runs only on a grant. A denial opens a dialog that can
            // lead to the app's settings page, and the battle does not start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkPermissions(permissions, new BaseActivity.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        onPermissionsGranted();
                    }

                    @Override
                    @RequiresApi(api = Build.VERSION_CODES.M)
                    public void onDenied() {
                        showPermissionDialog(getResources().getString(R.string.request_all_permission), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityLauncher.openManageApplications(BattleMicActivity2.this);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                    }
                });
            } else {
                onPermissionsGranted();
            }
        }
    }

    private void initGiftLayout() {
        giftAnimLayout.setMaxShowCount(2); // 同屏最多展示2个礼物
        giftAnimLayout.setMustAnimHide(true);
        giftAnimLayout.setAllowAcrossAnimBug(false);
        giftAnimLayout.setThanQueueClearFirstAndNotAddQueue(false);
        giftAnimLayout.setAcrossDValue(1);
        giftAnimLayout.setShowDuration(1000);
        // The key joins the icon id, the sender id and the running counter as text. The growing
        // counter keeps repeated gifts from one user apart, and the counter is shared across all
        // senders.
        giftAnimLayout.setKeyGenerationRuleHolder(new GiftAnimLayout.KeyGenerationRule() {
            @Override
            public String generateKey(GiftIconProvider iconProvider, GiftUserInfo userInfo) {
                return iconProvider.getIconResId() + userInfo.getUserId() + (giftCounter++);
            }
        });
        giftAnimLayout.setThanMaxShowClearZero(true);
    }

    /**
     * Header views come before the messages in the wrapping adapter. addChatEntry and addUserChat
     * scroll to size + 1 to reach the end. Pull-to-refresh and load-more are off because the list
     * only grows locally.
     */
    private void initChatList() {
        chatAdapter = new ChatAdapter(this, chatMessages);
        messageListAdapter = new LRecyclerViewAdapter(chatAdapter);
        messageListAdapter.addHeaderView(new ChatHeadView(this));
        messageList.setAdapter(messageListAdapter);
        messageList.setLayoutManager(new LinearLayoutManager(this));
        messageList.setPullRefreshEnabled(false);
        messageList.setLoadMoreEnabled(false);
    }

    /**
     * The player and the pusher exist before login, and their events drive the stream handshake.
     * Role 2 announces each event to the rival and repeats the notice every second until a reply
     * arrives, because role 1 drops notices that come before its own matching event. Role 1 only
     * records that its side is ready.
     */
    private void initLiveStreams() {
        livePlayer = new TXLivePlayer(this);
        livePlayer.setPlayListener(new ITXLivePlayListener() {
            @Override
            public void onPlayEvent(int i, Bundle bundle) {
                Log.e(TAG, "onPlayEvent i " + i);
                // Player event 2002 starts the type-7 half of the handshake. For event 2103 the
                // player is started again, but playUrl is only set for viewers, so only a viewer's
                // player restarts.
                if (i == 2002) {
                    if (myRole == 2) {
                        // 反复通知对方本端已拉到流，直到收到回复
                        manager.sendToUser(rivalId, 7, "成功");
                        // The runnable is created once and posted here. onReceiveMsg removes it
                        // and sets it to null when role 1 replies.
                        if (subPlayRunnable == null) {
                            subPlayRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    Log.e(TAG, "mSubMicHandler send ");
                                    manager.sendToUser(rivalId, 7, "成功");
                                    subPlayHandler.postDelayed(this, 1000);
                                }
                            };
                        }
                        subPlayHandler.postDelayed(subPlayRunnable, 1000);
                    } else if (myRole == 1) {
                        subPlayReady = true;
                    }
                } else if (i == 2103 && !TextUtils.isEmpty(playUrl)) {
                    livePlayer.startPlay(playUrl, 0);
                }
            }

            @Override
            public void onNetStatus(Bundle bundle) {
            }
        });

        livePusher = new TXLivePusher(this);
        pushConfig = new TXLivePushConfig();
        // Audio only: the pusher is set to pure audio before any push starts.
        pushConfig.enablePureAudioPush(true);
        livePusher.setConfig(pushConfig);
        livePusher.setPushListener(new ITXLivePushListener() {
            @Override
            public void onPushEvent(int i, Bundle bundle) {
                Log.e(TAG, "onPushEvent i " + i);
                // Push event 1002 starts the type-6 half of the handshake, following the same
                // pattern as the player's.
                if (i == 1002) {
                    if (myRole == 2) {
                        // 反复通知对方本端已开始推流，直到收到回复
                        manager.sendToUser(rivalId, 6, "成功");
                        if (subPushRunnable == null) {
                            subPushRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    Log.e(TAG, "mSubPushRun send ");
                                    manager.sendToUser(rivalId, 6, "成功");
                                    subPushHandler.postDelayed(this, 1000);
                                }
                            };
                        }
                        subPushHandler.postDelayed(subPushRunnable, 1000);
                    } else if (myRole == 1) {
                        subPushReady = true;
                    }
                }
            }

            @Override
            public void onNetStatus(Bundle bundle) {
            }
        });
    }

    private void onPermissionsGranted() {
        // Start of the login chain: fetchUserSig, then sendGroupText, then IM login with this
        // activity as callback, then onSuccess or onError.
        ErrorReporter.init(getApplicationContext(), 0);
        ConversationNotifier.init();
        fetchUserSig();
        // qqShareListener exists only after this runs; onActivityResult hands it to the Tencent
        // SDK.
        qqShareListener = new IUiListener() {
            @Override
            public void onComplete(Object o) {
                ToastUtils.showToast(BattleMicActivity2.this, "分享成功");
            }

            @Override
            public void onError(UiError uiError) {
                ToastUtils.showToast(BattleMicActivity2.this, "分享失败");
            }

            @Override
            public void onCancel() {
                ToastUtils.showToast(BattleMicActivity2.this, "取消分享");
            }
        };
    }

    public void sendGroupText(String userSig) {
        // Logs into IM with the stored user id and the fetched signature. The result comes back
        // through this activity's onSuccess or onError.
        ImLoginHelper.login(userSession.getUserId(), userSig, this);
    }

    private void applyBattleInfo(BattleInfo battleInfo) {
        // Example: the local user is user1 and who_first is 0, so user1 speaks first and gets role
        // 1; with any other who_first value user1 gets role 2. The user2 case mirrors this. Anyone
        // else is a viewer with role 0, and rivalId stays unset.
        if (userId.equals(battleInfo.getUser1_id())) {
            rivalId = battleInfo.getUser2_id();
            if (battleInfo.getWho_first() == 0) {
                myRole = 1;
            } else {
                myRole = 2;
            }
        } else if (userId.equals(battleInfo.getUser2_id())) {
            rivalId = battleInfo.getUser1_id();
            if (battleInfo.getWho_first() == 0) {
                myRole = 2;
            } else {
                myRole = 1;
            }
        } else {
            myRole = 0;
        }

        // From here on every field is in speaking order: nickname1, mainHeadUrl and firstSpeakerId
        // always belong to the first speaker, whether that is user1 or user2.
        if (battleInfo.getWho_first() == 0) {
            firstSpeakerId = battleInfo.getUser1_id();
            secondSpeakerId = battleInfo.getUser2_id();
            mainHeadUrl = battleInfo.getUser1_avatar_url();
            subHeadUrl = battleInfo.getUser2_avatar_url();
        } else {
            firstSpeakerId = battleInfo.getUser2_id();
            secondSpeakerId = battleInfo.getUser1_id();
            subHeadUrl = battleInfo.getUser1_avatar_url();
            mainHeadUrl = battleInfo.getUser2_avatar_url();
        }
        nickname1 = battleInfo.getWho_first() == 0 ? battleInfo.getUser1_name() : battleInfo.getUser2_name();
        nickname2 = battleInfo.getWho_first() == 0 ? battleInfo.getUser2_name() : battleInfo.getUser1_name();
        vsText.setText(String.format(getResources().getString(R.string.vs), nickname1, nickname2));
        // Shows 5000 online until the first fetchOnlineCount answer replaces it.
        onlineText.setText(String.format(getResources().getString(R.string.online_num), 5000));
        GlideUtils.loadCircleImage(this, mainHeadUrl, headOneIcon, R.mipmap.ic_default_circle_head);
        GlideUtils.loadCircleImage(this, subHeadUrl, headTwoIcon, R.mipmap.ic_default_circle_head);
    }

    private void startBattle() {
        // Runs from onSuccess, after manager exists. joinGroup and the stream callbacks started
        // below both use manager.
        BattleInfo battle = this.battleInfo;
        extraInfo = this.battleInfo.getExtra();
        // Turn length by match type: 积分赛 gives 45 s, 淘汰赛 60 s, 半决赛 180 s. Any other description
        // keeps the default 45 s.
        if (extraInfo != null) {
            if ("积分赛".equals(extraInfo.getDesc())) {
                rankDuration = 45000;
            } else if ("淘汰赛".equals(extraInfo.getDesc())) {
                rankDuration = 60000;
            } else if ("半决赛".equals(extraInfo.getDesc())) {
                rankDuration = 180000;
            }
        }
        battleId = battle.getB_id();
        manager.joinGroup(battleId);

        List<String> beatUrl1 = battle.getBeat_url();
        // Only the first beat URL is used. It is downloaded so the pusher can play it from
        // musicPath as background music.
        if (ListUtil.isNotEmpty(beatUrl1)) {
            beatUrl = beatUrl1.get(0);
            downloadBgm(beatUrl);
        }

        // start_time is in seconds. Example: a start 30 s from now makes the countdown run 30,000
        // ms.
        long startTime = battle.getStart_time() * 1000L;
        if (startTime > System.currentTimeMillis()) {
            countdown.start(startTime - System.currentTimeMillis());
        }

        int status = battle.getStatus();
        if (status != 0 && status != 1) {
            countdown.setVisibility(View.VISIBLE);
        } else {
            countdown.setVisibility(View.GONE);
        }
        countdown.setVisibility(View.VISIBLE);
        // user1 pushes to push_url[0] and user2 to push_url[1]; each keeps the other's address in
        // microUrlSub, and their push events then start the handshake. Viewers play play_url[0]
        // and ask the server for the round already under way.
        if (userId.equals(battle.getUser1_id())) {
            microUrl = battle.getPush_url().get(0);
            livePusher.startPusher(microUrl);
            microUrlSub = battle.getPush_url().get(1);
        } else if (userId.equals(battle.getUser2_id())) {
            microUrl = battle.getPush_url().get(1);
            rivalId = battle.getUser1_id();
            microUrlSub = battle.getPush_url().get(0);
            livePusher.startPusher(microUrl);
        } else {
            myRole = 0;
            List<String> playUrls = battle.getPlay_url();
            if (ListUtil.isNotEmpty(playUrls)) {
                playUrl = playUrls.get(0);
                livePlayer.startPlay(playUrl, 0);
            }
            fetchBattleStatus();
        }
        // Role 1 starts a 10 s countdown. stageState is still 0, so when it ends the first
        // speaker's mic trial begins.
        if (myRole == 1) {
            countdown.start(10000);
        }

        // Opening chat line for the match type, then the shared intro naming both players, then a
        // join line for the local user.
        if (extraInfo != null) {
            if ("积分赛".equals(extraInfo.getDesc())) {
                addChatEntry(R.string.welcom_homie, null);
            } else if ("淘汰赛".equals(extraInfo.getDesc())) {
                addChatEntry(R.string.narrate_23, null);
            } else if ("半决赛".equals(extraInfo.getDesc())) {
                addChatEntry(R.string.narrate_27, null);
            }
        }
        addChatEntry(0, buildNarration(1, getResources().getString(R.string.narrate_1), getResources().getString(R.string.narrate_2), getResources().getString(R.string.narrate_3)));
        addUserChat(TextUtils.isEmpty(userSession.getNicName()) ? userSession.getUserId() : userSession.getNicName());
        // Welcome names start after 2 to 5 s, since nextInt(4) gives 0 to 3, and then repeat
        // through userPromptHandler. The online count is fetched at once and then every 5 s.
        userPromptHandler.sendEmptyMessageDelayed(0, (new Random().nextInt(4) + 2) * 1000);
        onlineCountHandler.sendEmptyMessage(0);
    }

    private void downloadBgm(String url) {
        // Cached as /music/<name>.mp3 on external storage and downloaded only if that file is
        // missing. A write error is logged and the partial file deleted, so the next start
        // downloads it again. musicPath is set either way.
        musicPath = Environment.getExternalStorageDirectory().getPath() + "/music/" + ListUtil.toFileName(url) + ".mp3";
        final File file = new File(musicPath);
        if (!file.exists()) {
            // The request runs on the io scheduler and the body is written to the file on the
            // computation scheduler. Only logging comes back on the main thread.
            apiService.downloadFile(url).subscribeOn(rx.schedulers.Schedulers.io()).unsubscribeOn(rx.schedulers.Schedulers.io()).map(new rx.functions.Func1<ResponseBody, InputStream>() {
                @Override
                public InputStream call(ResponseBody response) {
                    return response.byteStream();
                }
            }).observeOn(rx.schedulers.Schedulers.computation()).doOnNext(new rx.functions.Action1() {
                @Override
                public void call(Object o) {
                    saveStream((InputStream) o);
                }

                public void saveStream(InputStream inputStream) {
                    try {
                        FileUtils2.writeStream(inputStream, file);
                    } catch (IOException e) {
                        e.printStackTrace();
                        file.delete();
                    }
                }
            }).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.Subscriber() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                    Log.e(TAG, "onError: " + e.getMessage());
                }

                @Override
                public void onNext(Object o) {
                }
            });
        }
    }

    /**
     * Type 1 gives five pieces, [desc, nickname1, name1, nickname2, desc2]; any other type gives
     * three, [desc, name1, desc2]. Example: startBattle passes narrate_1, narrate_2 and narrate_3
     * and gets [narrate_1, nickname1, narrate_2, nickname2, narrate_3]. Type-2 callers pass a
     * nickname as name1.
     */
    private List<String> buildNarration(int type, String desc, String name1, String desc2) {
        List<String> narrationList = new ArrayList<>();
        if (type == 1) {
            narrationList.add(desc);
            narrationList.add(nickname1);
            narrationList.add(name1);
            narrationList.add(nickname2);
            narrationList.add(desc2);
        } else {
            narrationList.add(desc);
            narrationList.add(name1);
            narrationList.add(desc2);
        }
        return narrationList;
    }

    /**
     * A non-zero contentId wins and the list is ignored; pass 0 to show the list instead. Each
     * call rebinds the whole list and scrolls to the end.
     */
    private void addChatEntry(int contentId, List<String> content) {
        ChatInfo chatInfo = new ChatInfo();
        if (contentId != 0) {
            chatInfo.setCotentId(contentId);
        } else {
            chatInfo.setCotentList(content);
        }
        chatMessages.add(chatInfo);
        chatAdapter.notifyDataSetChanged();
        messageList.scrollToPosition(this.chatMessages.size() + 1);
    }

    /**
     * Adds an entry holding only a user name, used for join lines; a message with null content
     * passes the sender's id here.
     */
    private void addUserChat(String nickName) {
        ChatInfo chatInfo = new ChatInfo();
        chatInfo.setUserName(nickName);
        chatMessages.add(chatInfo);
        chatAdapter.notifyDataSetChanged();
        messageList.scrollToPosition(this.chatMessages.size() + 1);
    }

    private void fetchUserSig() {
        // First link of the login chain. On failure a toast shows and nothing retries, so the
        // battle does not start; a response without data is dropped in the same way.
        usersigSubscription = apiService.getUserSign("api/battles/usersig").compose(getRxTransformer()).subscribe(new rx.Subscriber() {
            @Override
            public void onNext(Object o) {
                handleResult((HttpResult) o);
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                ToastUtils.showToast(BattleMicActivity2.this, "获取登录sign失败");
            }

            public void handleResult(HttpResult<UserSign> response) {
                if (response != null) {
                    UserSign userSign = response.getData();
                    if (userSign != null) {
                        sendGroupText(userSign.getUsersig());
                    }
                }
            }
        });
    }

    /**
     * Only viewers call this, once from startBattle, to show the round already under way. It
     * updates round and the round title only; stageState stays 0 until the next type-8 message.
     */
    private void fetchBattleStatus() {
        HashMap<String, String> params = new HashMap<>();
        params.put("type", "game");
        usersigSubscription = apiService.getBattleStatus(battleId, params).compose(getRxTransformer()).subscribe(new rx.Subscriber() {
            @Override
            public void onNext(Object o) {
                handleResult((HttpResult) o);
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                ToastUtils.showToast(BattleMicActivity2.this, "获取BattleStatus失败");
            }

            public void handleResult(HttpResult<StatusInfo> response) {
                if (response != null) {
                    StatusInfo data = response.getData();
                    if (data != null) {
                        int isFinish = data.getIs_finish();
                        int statusRound = data.getRound();
                        round = statusRound;
                        int status = data.getStatus();
                        // Here is_finish 0 marks a finished round. After round 3 the title reads
                        // game over; for rounds 1 and 2 nothing changes on screen.
                        if (isFinish == 0) {
                            Log.e(TAG, "第" + statusRound + "轮结束");
                            if (statusRound == 3) {
                                Log.e(TAG, "比赛结束");
                                roundText.setText(R.string.game_over);
                            }
                        } else {
                            updateRoundTitle();
                            String rapperId = data.getRapper_id();
                            // "-1" is the rapper_id that round-end reports send. For any other id
                            // the status (0 started, otherwise finished) is only logged.
                            if (!"-1".equals(rapperId)) {
                                if (firstSpeakerId.equals(rapperId)) {
                                    if (status == 0) {
                                        Log.e(TAG, "第" + statusRound + "轮" + nickname1 + "开始说");
                                    } else {
                                        Log.e(TAG, "第" + statusRound + "轮" + nickname1 + "说完");
                                    }
                                } else if (status == 0) {
                                    Log.e(TAG, "第" + statusRound + "轮" + nickname2 + "开始说");
                                } else {
                                    Log.e(TAG, "第" + statusRound + "轮" + nickname2 + "说完");
                                    Log.e(TAG, "第" + statusRound + "轮轮开始投票");
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Any value outside 1 to 3 leaves the title unchanged.
     */
    private void updateRoundTitle() {
        if (round == 1) {
            roundText.setText(R.string.first_round);
        } else if (round == 2) {
            roundText.setText(R.string.second_round);
        } else if (round == 3) {
            roundText.setText(R.string.thrid_round);
        }
    }

    private void reportBattleState(String type, String rapperId, int status, int reportRound, int isFinish) {
        // "match" reports carry only type and is_finish; every other type also sends rapper_id,
        // status and round. rapperId is parsed with Long.valueOf, so it must be numeric ("-1" is).
        // Callers send status 0 at a turn start and 1 at its end, both with is_finish 1. When a
        // round or the match closes they send rapper "-1" with is_finish 0.
        HashMap<String, Object> params = new HashMap<>(4);
        if ("match".equals(type)) {
            params.put("is_finish", isFinish);
        } else {
            params.put("rapper_id", Long.valueOf(rapperId));
            params.put("status", status);
            params.put("round", reportRound);
            params.put("is_finish", isFinish);
        }
        params.put("type", type);
        reportStatusSubscription = apiService.postBattleStatus(battleId, params).compose(getRxTransformer()).subscribe(new rx.Subscriber() {
            @Override
            public void onNext(Object o) {
                handleResult((HttpResult) o);
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                ToastUtils.showToast(BattleMicActivity2.this, "上报battle比赛状态失败");
            }

            // The response body is not read; only failures show a toast.
            public void handleResult(HttpResult response) {
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Share results go to the Tencent SDK with qqShareListener. The extra handleResultData
        // call covers request 10100 with the listed result codes.
        Tencent.onActivityResultData(requestCode, resultCode, data, qqShareListener);
        if (requestCode == 10100 && (resultCode == 10103 || resultCode == 10104 || resultCode == 11103)) {
            Tencent.handleResultData(data, qqShareListener);
        }
        // The parameter shadows the field, so this compares the incoming code with the field's
        // 100. A result with any other code and result code 0 finishes the screen.
        if (this.requestCode != requestCode && resultCode == 0) {
            finish();
        }
    }

    @Override
    public void onError(int i, String s) {
        // Login failed. Codes 6200 and 6208 get their own messages from resources and every other
        // code gets a general one. Nothing retries, so the battle does not start.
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

    @Override
    public void onSuccess() {
        // manager is first assigned here. startBattle runs last, so the listener is in place
        // before the group is joined and before stream events send notices through manager.
        manager = BattleMessenger.getInstance(getApplicationContext());
        manager.setMessageListener(new BattleMessenger.ImMessageListener() {
            @Override
            public void onJoinGroupCallback(int i, String s) {
                Log.e(TAG, "onJoinGroupCallback code " + i + " msg  " + s);
            }

            @Override
            public void onSendMsgCallback(int i, TIMMessage timMessage) {
                Log.e(TAG, "onSendMsgCallback code " + i + " timMessage  " + timMessage);
                if (timMessage != null) {
                    timMessage.getElement(0);
                }
            }

            @Override
            public void onReceiveMsg(int type, final ChatSender chatSender, String content) {
                Log.e(TAG, "onReceiveMsg type " + type + " userInfo  " + chatSender.userId + " content " + content);
                // A message with null content is shown as a join line with the sender's id; the
                // type checks below still run for it.
                if (content == null) {
                    addUserChat(chatSender.userId);
                }
                // 6：推流确认
                if (type == 6) {
                    // Role 2 acts only while its resend loop is pending, so later replies are
                    // ignored. It stops resending and plays the rival's stream. Role 1 replies
                    // only once its own push has begun, then plays role 2's stream. Notices that
                    // arrive earlier are dropped and come back with the next resend.
                    if (myRole == 2) {
                        if (subPushRunnable != null) {
                            subPushHandler.removeCallbacks(subPushRunnable);
                            subPushRunnable = null;
                            livePusher.setVideoQuality(5, false, false);
                            livePlayer.startPlay(microUrlSub, 5);
                        }
                    } else if (myRole == 1 && subPushReady) {
                        manager.sendToUser(rivalId, 6, "回复");
                        livePusher.setVideoQuality(4, false, false);
                        livePlayer.startPlay(microUrlSub, 5);
                    }
                }
                // 7：拉流确认
                if (type == 7) {
                    // Role 2 stops resending. Role 1, once its own playback has begun, replies and
                    // asks the server to mix the two streams.
                    if (myRole == 2) {
                        if (subPlayRunnable != null) {
                            subPlayHandler.removeCallbacks(subPlayRunnable);
                            subPlayRunnable = null;
                        }
                    } else if (myRole == 1 && subPlayReady) {
                        manager.sendToUser(rivalId, 7, "回复");
                        requestMix();
                        Log.e(TAG, "postMix");
                    }
                }
                // 8：比赛进程，内容为 "轮数,事件"
                if (type == 8) {
                    // An empty payload returns from onReceiveMsg; no later block applies to type 8
                    // in any case.
                    if (TextUtils.isEmpty(content)) {
                        return;
                    }
                    // content must be "number,event": a non-numeric first part or a missing comma
                    // throws. Example: "2,开始" gives value 2 and event 开始, so round becomes 2 and
                    // the title updates before the role branches run.
                    String[] split = content.split(",");
                    int value = Integer.valueOf(split[0]);
                    currentEvent = split[1];
                    if (!"比赛结束".equals(currentEvent)) {
                        round = value;
                        updateRoundTitle();
                    }
                    // Role 2 treats 开始 and 结束 as the first speaker's turn. Its countdown at stages
                    // 4, 10 and 15 only shows time, because those cases act for role 1 alone; role
                    // 2 moves on when the next 结束 arrives.
                    if (myRole == 2) {
                        if ("开始".equals(currentEvent)) {
                            playStageTransition(1, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                }
                            });
                            currentSpeakerId = firstSpeakerId;
                            speechStatus = 1;
                            addChatEntry(R.string.narrate_7, null);
                            if (round == 1) {
                                Log.e(TAG, "比赛正式开始，" + nickname1 + "开始说话");
                                stageState = 4;
                                countdown.start(rankDuration);
                            } else if (round == 2) {
                                Log.e(TAG, "第二轮比赛正式开始，" + nickname1 + "开始说话");
                                stageState = 10;
                                countdown.start(rankDuration);
                            } else if (round == 3) {
                                Log.e(TAG, "第三轮比赛正式开始，" + nickname1 + "开始说话");
                                stageState = 15;
                                countdown.start(rankDuration);
                            }
                        } else if ("结束".equals(currentEvent)) {
                            // After the first speaker's turn, role 2 waits 3 s at stage 6, 11 or
                            // 16 with its mic open and the beat playing. When that countdown ends,
                            // its own turn starts.
                            playStageTransition(0, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                }
                            });
                            addChatEntry(0, buildNarration(2, getResources().getString(R.string.narrate_12), nickname2, getResources().getString(R.string.narrate_13)));
                            if (round == 1) {
                                Log.e(TAG, "第一轮，" + nickname1 + "说话结束");
                                Log.e(TAG, "3秒后，" + nickname2 + "开始说话");
                                stageState = 6;
                                countdown.start(3000);
                                livePusher.setMute(false);
                                livePusher.playBGM(musicPath);
                            } else if (round == 2) {
                                Log.e(TAG, "第二轮，" + nickname1 + "说话结束");
                                Log.e(TAG, "3秒后，" + nickname2 + "开始说话");
                                stageState = 11;
                                countdown.start(3000);
                                livePusher.setMute(false);
                                livePusher.playBGM(musicPath);
                            } else if (round == 3) {
                                Log.e(TAG, "第三轮，" + nickname1 + "说话结束");
                                Log.e(TAG, "3秒后，" + nickname2 + "开始说话");
                                stageState = 16;
                                countdown.start(3000);
                                livePusher.setMute(false);
                                livePusher.playBGM(musicPath);
                            }
                        } else if (!"本轮结束".equals(currentEvent)) {
                            // 本轮结束 takes no step here. Each client closes the round from its own
                            // countdown at stage 8, 13 or 18.
                            if ("试麦开始".equals(currentEvent)) {
                                // The sender check skips this client's own status messages. Role 2
                                // goes to stage 1 after the transition; case 1 acts only for role
                                // 1, so role 2 waits for 试麦结束.
                                if (!userId.equals(chatSender.userId)) {
                                    playStageTransition(1, new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            Log.e(TAG, "比赛开始，" + nickname1 + "选手开始试麦");
                                            stageState = 1;
                                            countdown.start(3000);
                                            addChatEntry(0, buildNarration(2, getResources().getString(R.string.narrate_4), nickname1, getResources().getString(R.string.narrate_5)));
                                        }
                                    });
                                }
                            } else if ("试麦结束".equals(currentEvent)) {
                                if (!userId.equals(chatSender.userId)) {
                                    Log.e(TAG, nickname1 + "选手试麦完成");
                                    Log.e(TAG, "3秒后，" + nickname2 + "试麦");
                                    // Stage 20 gives 3 s before role 2's own trial. Case 20 starts
                                    // that trial and sends 试麦开始.
                                    stageState = 20;
                                    countdown.start(3000);
                                    playStageTransition(0, new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                        }
                                    });
                                }
                            } else if ("比赛结束".equals(currentEvent)) {
                                // For "比赛结束" the number before the comma is not a round. It is the
                                // winner slot: 1 for the first speaker, 2 for the second (see
                                // fetchVoteResult). It is read from value, leaving round and the
                                // round title as they are.
                                if (value == 1) {
                                    announceWinner(nickname1);
                                    Log.e(TAG, "比赛结束，" + nickname1 + "胜利");
                                } else if (value == 2) {
                                    Log.e(TAG, "比赛结束，" + nickname2 + "胜利");
                                    announceWinner(nickname2);
                                }
                                livePusher.setMute(true);
                                livePusher.stopBGM();
                            }
                        }
                    } else if (myRole == 1) {
                        // Role 1 mirrors role 2. 开始 opens the second turn (stages 7, 12, 17) and
                        // is reported to the server under rivalId. Those cases act only for role
                        // 2, so role 1 waits for the matching 结束.
                        if ("开始".equals(currentEvent)) {
                            playStageTransition(2, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                }
                            });
                            speechStatus = 3;
                            currentSpeakerId = secondSpeakerId;
                            addChatEntry(R.string.narrate_14, null);
                            if (round == 1) {
                                reportBattleState("game", rivalId, 0, 1, 1);
                                Log.e(TAG, "第一轮，" + nickname2 + "开始说话");
                                stageState = 7;
                                countdown.start(rankDuration);
                            } else if (round == 2) {
                                reportBattleState("game", rivalId, 0, 2, 1);
                                Log.e(TAG, "第二轮，" + nickname2 + "开始说话");
                                stageState = 12;
                                countdown.start(rankDuration);
                            } else if (round == 3) {
                                reportBattleState("game", rivalId, 0, 3, 1);
                                Log.e(TAG, "第三轮，" + nickname2 + "开始说话");
                                stageState = 17;
                                countdown.start(rankDuration);
                            }
                        } else if ("结束".equals(currentEvent)) {
                            // 结束 from the second speaker is reported as a finished turn and opens
                            // the 60 s voting window at stage 8, 13 or 18. When it ends, role 1
                            // closes the round.
                            playStageTransition(0, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                }
                            });
                            speechStatus = 2;
                            addChatEntry(R.string.narrate_15, null);
                            if (round == 1) {
                                reportBattleState("game", rivalId, 1, 1, 1);
                                Log.e(TAG, "第一轮，" + nickname2 + "说话结束");
                                Log.e(TAG, "第一轮结束，大家抓紧投票");
                                stageState = 8;
                                countdown.start(finalDuration);
                            } else if (round == 2) {
                                reportBattleState("game", rivalId, 1, 2, 1);
                                Log.e(TAG, "第二轮，" + nickname2 + "说话结束");
                                Log.e(TAG, "第二轮结束，大家抓紧投票");
                                stageState = 13;
                                countdown.start(finalDuration);
                            } else if (round == 3) {
                                reportBattleState("game", rivalId, 1, 3, 1);
                                Log.e(TAG, "第三轮，" + nickname2 + "说话结束");
                                Log.e(TAG, "第三轮结束，大家抓紧投票");
                                stageState = 18;
                                countdown.start(finalDuration);
                            }
                        } else if (!"本轮结束".equals(currentEvent)) {
                            // During role 2's trial, role 1 waits at stage 2, which acts only for
                            // role 2. When role 2's 试麦结束 arrives, role 1 opens its mic, starts the
                            // beat and counts 3 s at stage 3, whose end starts round 1.
                            if ("试麦开始".equals(currentEvent)) {
                                if (!userId.equals(chatSender.userId)) {
                                    playStageTransition(2, new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                        }
                                    });
                                    addChatEntry(0, buildNarration(2, getResources().getString(R.string.narrate_4), nickname2, getResources().getString(R.string.narrate_5)));
                                    Log.e(TAG, nickname2 + "开始试麦");
                                    stageState = 2;
                                    countdown.start(3000);
                                }
                            } else if ("试麦结束".equals(currentEvent)) {
                                if (!userId.equals(chatSender.userId)) {
                                    playStageTransition(0, new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                        }
                                    });
                                    Log.e(TAG, nickname2 + "试麦完成");
                                    livePusher.setMute(false);
                                    livePusher.playBGM(musicPath);
                                    stageState = 3;
                                    countdown.start(3000);
                                    addChatEntry(R.string.narrate_6, null);
                                }
                            } else if ("比赛结束".equals(currentEvent)) {
                                if (value == 1) {
                                    announceWinner(nickname1);
                                    Log.e(TAG, "比赛结束，" + nickname1 + "胜利");
                                } else if (value == 2) {
                                    Log.e(TAG, "比赛结束，" + nickname2 + "胜利");
                                    announceWinner(nickname2);
                                }
                                livePusher.setMute(true);
                                livePusher.stopBGM();
                            }
                        }
                    } else {
                        // Viewers take no steps of their own. They tell the speakers apart by
                        // comparing the sender with firstSpeakerId, then only set the matching
                        // stage, chat line and countdown.
                        if ("开始".equals(currentEvent)) {
                            if (firstSpeakerId.equals(chatSender.userId)) {
                                playStageTransition(1, new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                    }
                                });
                                currentSpeakerId = firstSpeakerId;
                                speechStatus = 1;
                                addChatEntry(R.string.narrate_7, null);
                                if (round == 1) {
                                    Log.e(TAG, "比赛正式开始，" + nickname1 + "开始说话");
                                    stageState = 4;
                                    countdown.start(rankDuration);
                                } else if (round == 2) {
                                    Log.e(TAG, "第二轮比赛正式开始，" + nickname1 + "开始说话");
                                    stageState = 10;
                                    countdown.start(rankDuration);
                                } else if (round == 3) {
                                    Log.e(TAG, "第三轮比赛正式开始，" + nickname1 + "开始说话");
                                    stageState = 15;
                                    countdown.start(rankDuration);
                                }
                            } else {
                                playStageTransition(2, new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                    }
                                });
                                currentSpeakerId = secondSpeakerId;
                                speechStatus = 3;
                                addChatEntry(R.string.narrate_14, null);
                                if (round == 1) {
                                    Log.e(TAG, nickname2 + "开始说话");
                                    stageState = 7;
                                    countdown.start(rankDuration);
                                } else if (round == 2) {
                                    Log.e(TAG, "第二轮" + nickname2 + "开始说话");
                                    stageState = 12;
                                    countdown.start(rankDuration);
                                } else if (round == 3) {
                                    Log.e(TAG, "第三轮" + nickname2 + "开始说话");
                                    stageState = 17;
                                    countdown.start(rankDuration);
                                }
                            }
                        } else if ("结束".equals(currentEvent)) {
                            playStageTransition(0, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                }
                            });
                            // The first speaker's 结束 only adds narration, and the countdown keeps
                            // running at its old stage. The second speaker's 结束 opens voting; the
                            // viewer's case 8, 13 or 18 then fetches the final tally and counts
                            // the round.
                            if (firstSpeakerId.equals(chatSender.userId)) {
                                addChatEntry(0, buildNarration(2, getResources().getString(R.string.narrate_12), nickname2, getResources().getString(R.string.narrate_13)));
                                if (round == 1) {
                                    Log.e(TAG, "第一轮，" + nickname1 + "说话结束");
                                } else if (round == 2) {
                                    Log.e(TAG, "第二轮，" + nickname1 + "说话结束");
                                } else if (round == 3) {
                                    Log.e(TAG, "第三轮，" + nickname1 + "说话结束");
                                }
                            } else {
                                speechStatus = 2;
                                addChatEntry(R.string.narrate_15, null);
                                if (round == 1) {
                                    Log.e(TAG, "第一轮，" + nickname2 + "说话结束");
                                    Log.e(TAG, "第一轮结束，大家抓紧投票");
                                    stageState = 8;
                                    countdown.start(finalDuration);
                                } else if (round == 2) {
                                    Log.e(TAG, "第二轮，" + nickname2 + "说话结束");
                                    Log.e(TAG, "第二轮结束，大家抓紧投票");
                                    stageState = 13;
                                    countdown.start(finalDuration);
                                } else if (round == 3) {
                                    Log.e(TAG, "第三轮，" + nickname2 + "说话结束");
                                    Log.e(TAG, "第三轮结束，大家抓紧投票");
                                    stageState = 18;
                                    countdown.start(finalDuration);
                                }
                            }
                        } else if (!"本轮结束".equals(currentEvent)) {
                            if ("试麦开始".equals(currentEvent)) {
                                if (firstSpeakerId.equals(chatSender.userId)) {
                                    playStageTransition(1, new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                        }
                                    });
                                    addChatEntry(0, buildNarration(2, getResources().getString(R.string.narrate_4), nickname1, getResources().getString(R.string.narrate_5)));
                                    Log.e(TAG, "比赛开始，" + nickname1 + "开始试麦");
                                    stageState = 1;
                                    countdown.start(3000);
                                } else {
                                    playStageTransition(2, new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                        }
                                    });
                                    addChatEntry(0, buildNarration(2, getResources().getString(R.string.narrate_4), nickname2, getResources().getString(R.string.narrate_5)));
                                    Log.e(TAG, nickname2 + "开始试麦");
                                    stageState = 2;
                                    countdown.start(3000);
                                }
                            } else if ("试麦结束".equals(currentEvent)) {
                                playStageTransition(0, new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                    }
                                });
                                // 试麦结束 from the first speaker sets stage 2 for the second
                                // speaker's trial; from the second speaker it sets stage 3 before
                                // round 1. The viewer cases 2 and 3 take no action, so the next
                                // event comes from the speakers.
                                if (firstSpeakerId.equals(chatSender.userId)) {
                                    Log.e(TAG, nickname1 + "试麦完成");
                                    Log.e(TAG, nickname2 + "准备试麦");
                                    stageState = 2;
                                    countdown.start(3000);
                                } else {
                                    Log.e(TAG, nickname2 + "试麦完成");
                                    stageState = 3;
                                    countdown.start(3000);
                                    addChatEntry(R.string.narrate_6, null);
                                }
                            } else if ("比赛结束".equals(currentEvent)) {
                                // Viewers only announce the winner; they have no stream to mute.
                                if (value == 1) {
                                    announceWinner(nickname1);
                                    Log.e(TAG, "比赛结束，" + nickname1 + "胜利");
                                } else if (value == 2) {
                                    Log.e(TAG, "比赛结束，" + nickname2 + "胜利");
                                    announceWinner(nickname2);
                                }
                            }
                        }
                    }
                }
                // 9：礼物，"1" 为攒满的大枪
                if (type == 9) {
                    if (TextUtils.isEmpty(content)) {
                        return;
                    }
                    // "1" is a big gun. It joins pendingGifts under the lock, and sending what 0
                    // either plays it at once or leaves it for the queue's next scheduled message.
                    if ("1".equals(content)) {
                        synchronized (pendingGifts) {
                            // Once 21 guns are pending, further ones in a burst are dropped
                            // instead of queued.
                            if (pendingGifts.size() <= 20) {
                                pendingGifts.add(chatSender.userId);
                            }
                            if (ListUtil.isNotEmpty(pendingGifts) && giftQueueHandler != null) {
                                giftQueueHandler.sendEmptyMessage(0);
                            }
                        }
                    } else {
                        int resId = 0;
                        String id = "";
                        /** 101，666； 102，cool；103，diss **/
                        if ("101".equals(content)) {
                            resId = R.mipmap.ic_gift_666;
                            id = getResources().getString(R.string.give_666);
                        } else if ("102".equals(content)) {
                            resId = R.mipmap.ic_gift_cool;
                            id = getResources().getString(R.string.give_cool);
                        } else if ("103".equals(content)) {
                            resId = R.mipmap.ic_gift_diss;
                            id = getResources().getString(R.string.give_diss);
                        }
                        final String finalId = id;
                        final int finalResId = resId;
                        // Other gifts animate at once with the sender's details. The icon and the
                        // name come from the code mapping above.
                        giftAnimLayout.showGift(BattleMicActivity2.this, new GiftUserInfo() {
                            @Override
                            public String getNickname() {
                                return chatSender.nickname;
                            }

                            @Override
                            public String getUserId() {
                                return chatSender.userId;
                            }

                            @Override
                            public String getAvatarUrl() {
                                return chatSender.avatarUrl;
                            }

                            @Override
                            public String getGiftName() {
                                return finalId;
                            }
                        }, new GiftIconProvider() {
                            @Override
                            public int getIconResId() {
                                return finalResId;
                            }
                        });
                    }
                }
                // 10：投票进度，内容为 "轮数,百分比"
                if (type == 10 && !TextUtils.isEmpty(content) && myRole != 1) {
                    String[] split = content.split(",");
                    votePercent = Integer.valueOf(split[1]);
                    fetchVoteResult(round, votePercent, false);
                }
            }

            @Override
            public void onGroupDelete() {
                Log.e(TAG, "onGroupDelete ");
            }
        });
        startBattle();
    }

    @Override
    protected void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The IM group is left first, while manager and battleId are still set; manager is null if
        // login never succeeded.
        if (manager != null) {
            manager.quitGroup(battleId);
        }
        super.onDestroy();
        // The running transition's end steps (countdown, IM events) must not run for a closed
        // screen, so its listeners go before the cancel.
        if (valueAnimator != null) {
            valueAnimator.removeAllListeners();
        }
        cancelAnimations();
        if (usersigSubscription != null && !usersigSubscription.isUnsubscribed()) {
            usersigSubscription.unsubscribe();
        }
        if (subPushRunnable != null) {
            subPushHandler.removeCallbacks(subPushRunnable);
            subPushRunnable = null;
        }
        if (subPlayRunnable != null) {
            subPlayHandler.removeCallbacks(subPlayRunnable);
            subPlayRunnable = null;
        }
        // Each handler is nulled after its messages are removed. userNameHandler,
        // userPromptHandler, onlineCountHandler and giftQueueHandler check their field for null
        // before re-posting, so a callback still running afterwards does not reschedule.
        if (userNameHandler != null) {
            userNameHandler.removeMessages(0);
            userNameHandler.removeMessages(1);
            userNameHandler.removeMessages(2);
            userNameHandler.removeMessages(3);
            userNameHandler = null;
        }
        if (userPromptHandler != null) {
            userPromptHandler.removeMessages(0);
            userPromptHandler = null;
        }
        if (onlineCountHandler != null) {
            onlineCountHandler.removeMessages(0);
            onlineCountHandler = null;
        }
        if (giftQueueHandler != null) {
            giftQueueHandler.removeMessages(0);
            giftQueueHandler.removeMessages(1);
            giftQueueHandler = null;
        }
        if (mixSubscription != null && !mixSubscription.isUnsubscribed()) {
            mixSubscription.unsubscribe();
        }
        if (userListSubscription != null && !userListSubscription.isUnsubscribed()) {
            userListSubscription.unsubscribe();
        }
        if (voteSubscription != null && !voteSubscription.isUnsubscribed()) {
            voteSubscription.unsubscribe();
        }
        if (reportSubscription != null && !reportSubscription.isUnsubscribed()) {
            reportSubscription.unsubscribe();
        }
        if (onlineSubscription != null && !onlineSubscription.isUnsubscribed()) {
            onlineSubscription.unsubscribe();
        }
        if (reportStatusSubscription != null && !reportStatusSubscription.isUnsubscribed()) {
            reportStatusSubscription.unsubscribe();
        }
        // The pusher and player are stopped and their listeners dropped, so late stream events no
        // longer send notices through manager.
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
        if (giftPopup != null) {
            giftPopup.dismiss();
        }
        if (tutorialPopup != null) {
            tutorialPopup.dismiss();
            tutorialPopup.startMoneyAnimation();
        }
        // The countdown is stopped so that no end callback runs a stage step after the screen is
        // gone.
        if (countdown != null) {
            countdown.stop();
            countdown = null;
        }
    }

    private void requestMix() {
        // Called by role 1 once the two-way stream handshake is complete. A code of "0" shows a
        // success toast; any other code stays silent.
        mixSubscription = apiService.postBattleMix(battleId).compose(getRxTransformer()).subscribe(new rx.Subscriber() {
            @Override
            public void onNext(Object o) {
                handleResult((HttpResult) o);
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                ToastUtils.showToast(BattleMicActivity2.this, "请求混流失败");
            }

            public void handleResult(HttpResult response) {
                if (response != null && "0".equals(response.code)) {
                    ToastUtils.showToast(BattleMicActivity2.this, "混流成功");
                }
            }
        });
    }

    private void submitVote(String vid, int voteRound) {
        // Sends the voted speaker's id and the round as strings. The reply only decides the toast;
        // onClick writes the local vote record whatever this request returns.
        HashMap<String, String> postParams = new HashMap<>(2);
        postParams.put("rapper_id", vid);
        postParams.put("round", String.valueOf(voteRound));
        voteSubscription = apiService.postBattleVote(battleId, postParams).compose(getRxTransformer()).subscribe(new rx.Subscriber() {
            @Override
            public void onNext(Object o) {
                handleResult((HttpResult) o);
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                ToastUtils.showToast(BattleMicActivity2.this, "投票失败");
            }

            public void handleResult(HttpResult response) {
                if (response != null && "0".equals(response.code)) {
                    ToastUtils.showToast(BattleMicActivity2.this, "投票成功");
                }
            }
        });
    }

    private void fetchVoteResult(int voteRound, final int percent, boolean isFinish) {
        HashMap<String, String> queryParams = new HashMap<>(2);
        queryParams.put("round", String.valueOf(voteRound));
        // percent goes as a fraction: 40 becomes "0.4" and 100 becomes "1.0".
        queryParams.put("percent", String.valueOf((float) (percent / 100.0)));
        voteSubscription = apiService.getBattleVotes(battleId, queryParams).compose(getRxTransformer()).subscribe(new rx.Subscriber() {
            @Override
            public void onNext(Object o) {
                handleResult((HttpResult) o);
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                ToastUtils.showToast(BattleMicActivity2.this, "获取投票结果失败");
            }

            public void handleResult(HttpResult<VotesInfo> votesInfo) {
                if (votesInfo != null && "0".equals(votesInfo.code)) {
                    // The response must hold two vote entries. A round goes to entry 0's user when
                    // that count is at least the other's, so a tie goes to entry 0. Example: entry
                    // 0 is the second speaker with 10 votes against 12, so mainScore rises. Scores
                    // move only when percent is 100, at the round-end fetch; other calls only
                    // refresh the score images.
                    List<VotesInfo.Vote> voteList = votesInfo.getData().getVote_list();
                    VotesInfo.Vote vote = voteList.get(0);
                    VotesInfo.Vote otherVote = voteList.get(1);
                    String vuserId = vote.getUser_id();
                    int voteCount = vote.getVote();
                    int otherVoteCount = otherVote.getVote();
                    // 只有投票结束（percent == 100）时才计分
                    if (firstSpeakerId.equals(vuserId)) {
                        if (percent == 100) {
                            if (voteCount >= otherVoteCount) {
                                mainScore++;
                            } else {
                                subScore++;
                            }
                        }
                    } else if (percent == 100) {
                        if (voteCount >= otherVoteCount) {
                            subScore++;
                        } else {
                            mainScore++;
                        }
                    }
                    scoreImage.setImageResource(ListUtil.getScoreRes(mainScore, subScore));
                    leftScoreImage.setImageResource(ListUtil.getScoreRes(mainScore, subScore));
                    rightScoreImage.setImageResource(ListUtil.getScoreRes(mainScore, subScore));
                    // Only role 1 ends the match. At 2 round wins it broadcasts 比赛结束 with the
                    // winner slot, reports the match finished and announces the winner; the other
                    // clients announce when that message arrives.
                    if (myRole != 2 && myRole == 1) {
                        if (mainScore >= 2) {
                            manager.sendMicStatus(ListUtil.buildStatusMessage(vkeyInput, 1, "比赛结束"));
                            reportBattleState("match", "-1", -1, -1, 0);
                            announceWinner(nickname1);
                        } else if (subScore >= 2) {
                            manager.sendMicStatus(ListUtil.buildStatusMessage(vkeyInput, 2, "比赛结束"));
                            reportBattleState("match", "-1", -1, -1, 0);
                            announceWinner(nickname2);
                        }
                    }
                }
            }
        });
    }

    private void reportViolation(String vuserId, String type, String battleId) {
        HashMap<String, Object> params = new HashMap<>();
        // The report content is JSON holding the battle id as a number; for example, battleId "57"
        // gives {"battle_id":57}. battleId must therefore be numeric. The map is then cleared and
        // reused for the form fields.
        params.put("battle_id", Long.valueOf(battleId));
        String s = new Gson().toJson(params);
        params.clear();
        params.put("type", "battle");
        params.put("user_id", vuserId);
        params.put("content", s);
        params.put("description", type);
        reportSubscription = apiService.postObjectForm("v2/api/sns/report", params).compose(getRxTransformer()).subscribe(new rx.Subscriber() {
            @Override
            public void onNext(Object o) {
                handleResult((HttpResult) o);
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                ToastUtils.showToast(BattleMicActivity2.this, "举报失败");
            }

            public void handleResult(HttpResult response) {
                // Any non-null response counts as success.
                if (response != null) {
                    ToastUtils.showToast(BattleMicActivity2.this, "举报成功");
                }
            }
        });
    }

    /**
     * 比赛流程：tick 时发起方定时同步投票进度，倒计时结束时按 stageState 进入下一阶段
     */
    private void initCountdown() {
        // Registered with an interval of 1000 ms.
        countdown.setOnCountdownIntervalListener(1000, new BattleCountdown.CountdownTickListener() {
            @Override
            public void onTick(BattleCountdown countdown, long time) {
                // The countdown's remaining milliseconds are folded into one minute and shifted by
                // two seconds. Example: 43000 ms left gives second = 45, and 700 ms left gives
                // second = 2. Because of the modulo, durations of a minute or more wrap back into
                // 0..61, so the 180 s semifinal turns use fullSecond, the unwrapped count.
                long t = time % 60000;
                int second = (int) (t / 1000) + 2;
                int fullSecond = (int) (time / 1000) + 2;
                Log.e("battle", "time " + second);
                // Only role 1 publishes vote progress. The percent is the elapsed time over a
                // round's total, which is two turns plus the 60 s vote: 150 s for 积分赛, 180 s for
                // 淘汰赛 and 420 s for 半决赛. On every fifth second the value is sent to the group as a
                // type-10 message and also fetched locally.
                if (myRole == 1 && extraInfo != null) {
                    if (speechStatus == 1) {
                        if ("积分赛".equals(extraInfo.getDesc())) {
                            if (second == 45) {
                                votePercent = 0;
                            }
                            if (second % 5 == 0) {
                                // First turn, elapsed = 45 - second. Example: second = 30 gives 15
                                // * 100 / 150 = 10 percent.
                                votePercent = (int) (((45 - second) * 100.0) / (90 + 60));
                                manager.sendVoteStatus(ListUtil.buildVoteMessage(vkeyInput, round, votePercent));
                                fetchVoteResult(round, votePercent, false);
                            }
                        } else if ("淘汰赛".equals(extraInfo.getDesc())) {
                            if (second == 60) {
                                votePercent = 0;
                            }
                            if (second % 5 == 0) {
                                // 淘汰赛 first turn over 180 s. Example: second = 30 gives 30 * 100 /
                                // 180 = 16 percent after the int cast.
                                votePercent = (int) (((60 - second) * 100.0) / (120 + 60));
                                manager.sendVoteStatus(ListUtil.buildVoteMessage(vkeyInput, round, votePercent));
                                fetchVoteResult(round, votePercent, false);
                            }
                        } else if ("半决赛".equals(extraInfo.getDesc())) {
                            if (fullSecond == 180) {
                                votePercent = 0;
                            }
                            if (fullSecond % 5 == 0) {
                                // Semifinal uses 180 s turns, so the denominator is 420. Example:
                                // fullSecond = 60 gives (180 - 60) * 100 / 420 = 28 percent.
                                votePercent = (int) (((180 - fullSecond) * 100.0) / (240 + 180));
                                manager.sendVoteStatus(ListUtil.buildVoteMessage(vkeyInput, round, votePercent));
                                fetchVoteResult(round, votePercent, false);
                            }
                        }
                    } else if (speechStatus == 3) {
                        if ("积分赛".equals(extraInfo.getDesc())) {
                            if (second % 5 == 0) {
                                // Second turn adds the first 45 s. Example: second = 30 gives (90
                                // - 30) * 100 / 150 = 40 percent.
                                votePercent = (int) (((90 - second) * 100.0) / (90 + 60));
                                manager.sendVoteStatus(ListUtil.buildVoteMessage(vkeyInput, round, votePercent));
                                fetchVoteResult(round, votePercent, false);
                            }
                        } else if ("淘汰赛".equals(extraInfo.getDesc())) {
                            if (second % 5 == 0) {
                                // 淘汰赛 second turn. Example: second = 30 gives (120 - 30) * 100 /
                                // 180 = 50 percent.
                                votePercent = (int) (((120 - second) * 100.0) / (120 + 60));
                                manager.sendVoteStatus(ListUtil.buildVoteMessage(vkeyInput, round, votePercent));
                                fetchVoteResult(round, votePercent, false);
                            }
                        } else if ("半决赛".equals(extraInfo.getDesc()) && fullSecond % 5 == 0) {
                            // Semifinal second turn adds the first 180 s. Example: fullSecond = 60
                            // gives (360 - 60) * 100 / 420 = 71 percent.
                            votePercent = (int) (((360 - fullSecond) * 100.0) / (240 + 180));
                            manager.sendVoteStatus(ListUtil.buildVoteMessage(vkeyInput, round, votePercent));
                            fetchVoteResult(round, votePercent, false);
                        }
                    } else if (speechStatus == 2) {
                        if ("积分赛".equals(extraInfo.getDesc())) {
                            if (second % 5 == 0) {
                                // The voting window adds both turns. Example: second = 30 gives
                                // (150 - 30) * 100 / 150 = 80 percent.
                                votePercent = (int) (((150 - second) * 100.0) / (90 + 60));
                                manager.sendVoteStatus(ListUtil.buildVoteMessage(vkeyInput, round, votePercent));
                                fetchVoteResult(round, votePercent, false);
                            }
                        } else if ("淘汰赛".equals(extraInfo.getDesc())) {
                            if (second % 5 == 0) {
                                votePercent = (int) (((180 - second) * 100.0) / (120 + 60));
                                manager.sendVoteStatus(ListUtil.buildVoteMessage(vkeyInput, round, votePercent));
                                fetchVoteResult(round, votePercent, false);
                            }
                        } else if ("半决赛".equals(extraInfo.getDesc()) && second % 5 == 0) {
                            votePercent = (int) (((420 - second) * 100.0) / (240 + 180));
                            manager.sendVoteStatus(ListUtil.buildVoteMessage(vkeyInput, round, votePercent));
                            fetchVoteResult(round, votePercent, false);
                        }
                    }
                }
            }
        });
        countdown.setOnCountdownEndListener(new BattleCountdown.CountdownEndListener() {
            @Override
            public void onCountdownEnd(BattleCountdown chronometer) {
                // Stages in order: 0 lead-in; 1, then 20 and 2, the two mic trials; 3 the gap
                // before round 1; 4/10/15 first turn; 6/11/16 the gap; 7/12/17 second turn;
                // 8/13/18 voting; 9/14 the 2 s gap before the next round. Each case acts only for
                // the client that owns the step, and that client broadcasts a type-8 event so the
                // others follow.
                switch (stageState) {
                    case 0:
                        if (myRole != 2 && myRole == 1) {
                            // Many steps run in the transition's onAnimationEnd, about 1 s after
                            // the countdown ended, so the broadcast and the next countdown only
                            // start then.
                            playStageTransition(1, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    manager.sendMicStatus(ListUtil.buildStatusMessage(vkeyInput, 1, "试麦开始"));
                                    Log.e(TAG, "比赛开始，" + nickname1 + "开始试麦");
                                    stageState = 1;
                                    countdown.start(3000);
                                }
                            });
                            addChatEntry(0, buildNarration(2, getResources().getString(R.string.narrate_4), nickname1, getResources().getString(R.string.narrate_5)));
                        }
                        break;
                    case 1:
                        if (myRole != 2 && myRole == 1) {
                            playStageTransition(0, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // After its trial, role 1 mutes its pusher. Role 2 receives
                                    // 试麦结束 and starts its 3 s lead-in at stage 20.
                                    manager.sendMicStatus(ListUtil.buildStatusMessage(vkeyInput, 1, "试麦结束"));
                                    Log.e(TAG, nickname1 + "试麦完成");
                                    livePusher.setMute(true);
                                }
                            });
                        }
                        break;
                    case 2:
                        if (myRole == 2) {
                            playStageTransition(0, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    Log.e(TAG, nickname2 + "试麦完成");
                                    livePusher.setMute(true);
                                    manager.sendMicStatus(ListUtil.buildStatusMessage(vkeyInput, 1, "试麦结束"));
                                    addChatEntry(R.string.narrate_6, null);
                                }
                            });
                        }
                        break;
                    case 3:
                        if (myRole != 2 && myRole == 1) {
                            // round is set and the title shown before the transition; the server
                            // report, which names this user as the speaker who started, and the 开始
                            // broadcast wait for the animation.
                            round = 1;
                            updateRoundTitle();
                            playStageTransition(1, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    reportBattleState("game", userId, 0, 1, 1);
                                    manager.sendMicStatus(ListUtil.buildStatusMessage(vkeyInput, 1, "开始"));
                                    Log.e(TAG, "比赛正式开始，" + nickname1 + "开始说话");
                                    stageState = 4;
                                    countdown.start(rankDuration);
                                    currentSpeakerId = firstSpeakerId;
                                    speechStatus = 1;
                                    addChatEntry(R.string.narrate_7, null);
                                }
                            });
                        }
                        break;
                    case 4:
                        if (myRole != 2 && myRole == 1) {
                            // Role 1 ends its first turn: it reports and broadcasts 结束, mutes,
                            // stops the beat, and counts the 3 s gap itself at stage 6, whose case
                            // acts only for role 2.
                            Log.e(TAG, "第一轮，" + nickname1 + "说话结束");
                            reportBattleState("game", userId, 1, 1, 1);
                            manager.sendMicStatus(ListUtil.buildStatusMessage(vkeyInput, 1, "结束"));
                            addChatEntry(0, buildNarration(2, getResources().getString(R.string.narrate_12), nickname2, getResources().getString(R.string.narrate_13)));
                            Log.e(TAG, "3秒后，" + nickname2 + "开始说话");
                            stageState = 6;
                            countdown.start(3000);
                            livePusher.setMute(true);
                            livePusher.stopBGM();
                            playStageTransition(0, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                }
                            });
                        }
                        break;
                    case 5:
                        Log.e(TAG, "3秒后，" + nickname2 + "开始说话");
                        stageState = 6;
                        countdown.start(3000);
                        break;
                    case 6:
                        // After the gap, role 2 opens its own turn: it broadcasts 开始 and counts
                        // its turn at stage 7, 12 or 17.
                        if (myRole == 2) {
                            playStageTransition(2, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    Log.e(TAG, nickname2 + "开始说话");
                                    addChatEntry(R.string.narrate_14, null);
                                    speechStatus = 3;
                                    manager.sendMicStatus(ListUtil.buildStatusMessage(vkeyInput, 1, "开始"));
                                    stageState = 7;
                                    countdown.start(rankDuration);
                                    currentSpeakerId = secondSpeakerId;
                                }
                            });
                        }
                        break;
                    case 7:
                        // Role 2's turn is over. It mutes and stops the beat before the animation,
                        // then broadcasts 结束 and opens the 60 s vote at stage 8.
                        if (myRole == 2) {
                            livePusher.setMute(true);
                            livePusher.stopBGM();
                            playStageTransition(0, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    Log.e(TAG, "第一轮，" + nickname2 + "说话结束");
                                    Log.e(TAG, "第一轮结束，大家抓紧投票");
                                    addChatEntry(R.string.narrate_15, null);
                                    manager.sendMicStatus(ListUtil.buildStatusMessage(vkeyInput, 1, "结束"));
                                    stageState = 8;
                                    countdown.start(finalDuration);
                                    speechStatus = 2;
                                }
                            });
                        }
                        break;
                    case 8:
                        // End of voting: role 1 broadcasts 本轮结束, reports the round closed and
                        // reopens its mic with the beat for the next round. Every client then
                        // fetches the final tally at 100 percent, which is where round wins are
                        // counted, and moves to stage 9 with a 2 s countdown.
                        if (myRole != 2 && myRole == 1) {
                            manager.sendMicStatus(ListUtil.buildStatusMessage(vkeyInput, 1, "本轮结束"));
                            reportBattleState("game", "-1", -1, 1, 0);
                            Log.e(TAG, "第一轮结束");
                            speechStatus = 0;
                            livePusher.setMute(false);
                            livePusher.playBGM(musicPath);
                        }
                        fetchVoteResult(round, 100, true);
                        addChatEntry(R.string.narrate_17, null);
                        Log.e(TAG, "第二轮比赛倒计时");
                        stageState = 9;
                        countdown.start(2000);
                        break;
                    case 9:
                        if (myRole != 2 && myRole == 1) {
                            // Role 1 starts round 2 as the first speaker again; the other clients
                            // take round 2 from the 开始 message that carries it.
                            round = 2;
                            updateRoundTitle();
                            playStageTransition(1, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    manager.sendMicStatus(ListUtil.buildStatusMessage(vkeyInput, 2, "开始"));
                                    Log.e(TAG, "第二轮比赛正式开始，" + nickname1 + "开始说话");
                                    addChatEntry(R.string.narrate_7, null);
                                    stageState = 10;
                                    countdown.start(rankDuration);
                                    currentSpeakerId = firstSpeakerId;
                                    speechStatus = 1;
                                }
                            });
                        }
                        break;
                    case 10:
                        // Unlike case 4, role 1 sets no new stage or countdown here; it waits for
                        // role 2's 开始, which sets stage 12.
                        if (myRole != 2 && myRole == 1) {
                            Log.e(TAG, "第二轮，" + nickname1 + "说话结束");
                            manager.sendMicStatus(ListUtil.buildStatusMessage(vkeyInput, 2, "结束"));
                            addChatEntry(0, buildNarration(2, getResources().getString(R.string.narrate_12), nickname2, getResources().getString(R.string.narrate_13)));
                            livePusher.setMute(true);
                            livePusher.stopBGM();
                            playStageTransition(0, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                }
                            });
                        }
                        break;
                    case 11:
                        if (myRole == 2) {
                            playStageTransition(2, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    Log.e(TAG, nickname2 + "开始说话");
                                    addChatEntry(R.string.narrate_14, null);
                                    speechStatus = 3;
                                    manager.sendMicStatus(ListUtil.buildStatusMessage(vkeyInput, 2, "开始"));
                                    stageState = 12;
                                    countdown.start(rankDuration);
                                    currentSpeakerId = secondSpeakerId;
                                }
                            });
                        }
                        break;
                    case 12:
                        // Same step as case 7 for round 2, except that the mute and the broadcast
                        // happen at once instead of after the animation.
                        if (myRole == 2) {
                            playStageTransition(0, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                }
                            });
                            livePusher.setMute(true);
                            livePusher.stopBGM();
                            addChatEntry(R.string.narrate_15, null);
                            Log.e(TAG, "第二轮，" + nickname2 + "说话结束");
                            Log.e(TAG, "第二轮结束，大家抓紧投票");
                            manager.sendMicStatus(ListUtil.buildStatusMessage(vkeyInput, 2, "结束"));
                            stageState = 13;
                            countdown.start(finalDuration);
                            speechStatus = 2;
                        }
                        break;
                    case 13:
                        if (myRole != 2 && myRole == 1) {
                            manager.sendMicStatus(ListUtil.buildStatusMessage(vkeyInput, 2, "本轮结束"));
                            Log.e(TAG, "第二轮结束");
                            reportBattleState("game", "-1", -1, 2, 0);
                            livePusher.setMute(false);
                            livePusher.playBGM(musicPath);
                            speechStatus = 0;
                        }
                        // Closes round 2 in the same way as case 8 and moves to stage 14.
                        fetchVoteResult(round, 100, true);
                        addChatEntry(R.string.narrate_18, null);
                        Log.e(TAG, "第三轮比赛倒计时");
                        stageState = 14;
                        countdown.start(2000);
                        break;
                    case 14:
                        if (myRole != 2 && myRole == 1) {
                            // Round 3 starts the same way as round 2; only the round number
                            // differs.
                            round = 3;
                            updateRoundTitle();
                            playStageTransition(1, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    manager.sendMicStatus(ListUtil.buildStatusMessage(vkeyInput, 3, "开始"));
                                    Log.e(TAG, "第三轮比赛正式开始，" + nickname1 + "开始说话");
                                    addChatEntry(R.string.narrate_7, null);
                                    stageState = 15;
                                    countdown.start(rankDuration);
                                    currentSpeakerId = firstSpeakerId;
                                    speechStatus = 1;
                                }
                            });
                        }
                        break;
                    case 15:
                        if (myRole != 2 && myRole == 1) {
                            Log.e(TAG, "第三轮，" + nickname1 + "说话结束");
                            manager.sendMicStatus(ListUtil.buildStatusMessage(vkeyInput, 3, "结束"));
                            livePusher.setMute(true);
                            livePusher.stopBGM();
                            addChatEntry(0, buildNarration(2, getResources().getString(R.string.narrate_12), nickname2, getResources().getString(R.string.narrate_13)));
                            playStageTransition(0, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                }
                            });
                        }
                        break;
                    case 16:
                        if (myRole == 2) {
                            playStageTransition(2, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    Log.e(TAG, nickname2 + "开始说话");
                                    addChatEntry(R.string.narrate_14, null);
                                    manager.sendMicStatus(ListUtil.buildStatusMessage(vkeyInput, 3, "开始"));
                                    stageState = 17;
                                    countdown.start(rankDuration);
                                    currentSpeakerId = secondSpeakerId;
                                    speechStatus = 3;
                                }
                            });
                        }
                        break;
                    case 17:
                        if (myRole == 2) {
                            playStageTransition(0, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                }
                            });
                            livePusher.setMute(true);
                            livePusher.stopBGM();
                            addChatEntry(R.string.narrate_15, null);
                            Log.e(TAG, "第三轮，" + nickname2 + "说话结束");
                            Log.e(TAG, "第三轮结束，大家抓紧投票");
                            manager.sendMicStatus(ListUtil.buildStatusMessage(vkeyInput, 3, "结束"));
                            stageState = 18;
                            countdown.start(finalDuration);
                            speechStatus = 2;
                        }
                        break;
                    case 18:
                        // No further stage is set after round 3. The final fetch settles the last
                        // round win, and role 1 ends the match there once a player has 2 wins.
                        if (myRole != 2 && myRole == 1) {
                            manager.sendMicStatus(ListUtil.buildStatusMessage(vkeyInput, 3, "本轮结束"));
                            Log.e(TAG, "第三轮结束");
                            reportBattleState("game", "-1", -1, 3, 0);
                            Log.e(TAG, "第一轮结束");
                        }
                        fetchVoteResult(round, 100, true);
                        break;
                    case 20:
                        // Role 2's trial lead-in: after the transition it sends 试麦开始 and counts 3
                        // s at stage 2, whose end closes its trial.
                        if (myRole == 2) {
                            playStageTransition(2, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    Log.e(TAG, nickname2 + "开始试麦");
                                    stageState = 2;
                                    countdown.start(3000);
                                    manager.sendMicStatus(ListUtil.buildStatusMessage(vkeyInput, 1, "试麦开始"));
                                }
                            });
                            addChatEntry(0, buildNarration(2, getResources().getString(R.string.narrate_4), nickname2, getResources().getString(R.string.narrate_5)));
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void announceWinner(String name) {
        Log.e(TAG, "公布结果");
        // Winner narration, then the welcome-name loop is stopped for good by removing its message
        // and nulling userPromptHandler.
        addChatEntry(0, buildNarration(2, getResources().getString(R.string.narrate_19), name, ""));
        if (userPromptHandler != null) {
            userPromptHandler.removeMessages(0);
            userPromptHandler = null;
        }
        // Closing line: when islast is 1 the line follows the match type, with none for other
        // types. A null next picks narrate_21, and anything else, including missing extra info,
        // picks narrate_20.
        if (extraInfo != null && extraInfo.getIslast() == 1) {
            if ("积分赛".equals(extraInfo.getDesc())) {
                addChatEntry(R.string.narrate_22, null);
            } else if ("淘汰赛".equals(extraInfo.getDesc())) {
                addChatEntry(R.string.narrate_25, null);
            } else if ("半决赛".equals(extraInfo.getDesc())) {
                addChatEntry(R.string.narrate_26, null);
            }
        } else if (extraInfo != null && extraInfo.getNext() == null) {
            addChatEntry(R.string.narrate_21, null);
        } else {
            addChatEntry(R.string.narrate_20, null);
        }
        // After a result both side vote buttons are greyed and stop taking clicks.
        voteSubIcon.setImageResource(R.mipmap.ic_vote_unclick_gray);
        voteMainIcon.setImageResource(R.mipmap.ic_vote_unclick_gray);
        voteMainIcon.setClickable(false);
        voteSubIcon.setClickable(false);
    }

    private void computeLayoutPositions() {
        WindowManager wm = this.getWindowManager();
        screenWidth = wm.getDefaultDisplay().getWidth();
        screenHeight = wm.getDefaultDisplay().getHeight();

        int[] midXY = new int[2];
        int[] leftXY = new int[2];
        int[] mainXY = new int[2];
        int[] subXY = new int[2];
        midHeadIcon.getLocationInWindow(midXY);
        headOneIcon.getLocationInWindow(leftXY);
        mainLayout.getLocationInWindow(mainXY);
        subLayout.getLocationInWindow(subXY);
        // leftOffsetX is how far the first speaker's block must move right so that its head lands
        // on the middle head spot.
        leftOffsetX = midXY[0] - leftXY[0];
        leftHeadWidth = headTwoIcon.getWidth();
        rightHeadWidth = rightHeadIcon.getWidth();
        rightHeadIcon.getLocationInWindow(midXY);
        headTwoIcon.getLocationInWindow(leftXY);
        // Center-to-center offset from headTwoIcon to rightHeadIcon. Example: headTwoIcon at x 500
        // with width 120 (center 560) and rightHeadIcon at x 900 with width 60 (center 930) give
        // rightOffsetX 370. diameterRatio is then 60 / 120 = 0.5, the scale the sub block shrinks
        // to.
        rightOffsetX = (int) (midXY[0] + rightHeadWidth / 2.0 - (leftXY[0] + leftHeadWidth / 2.0));
        rightOffsetY = (int) (midXY[1] + rightHeadWidth / 2.0 - (leftXY[1] + leftHeadWidth / 2.0));
        diameterRatio = (float) (rightHeadWidth * 1.0 / leftHeadWidth);
        // t spans from mainLayout's left edge to subLayout's right edge. Example: left edges at 40
        // and 540 with a sub width of 300 give 800, so the bar gets 800 px plus 5 dp and its
        // container 800 px plus 25 dp.
        int t = subXY[0] - mainXY[0] + subLayout.getWidth();
        scoreBar.getLayoutParams().width = ViewUtils.dp2px(this, 5) + t;
        scoreBarContainer.getLayoutParams().width = t + ViewUtils.dp2px(this, 25);
        // The gun popup is created 2 s after layout; playGunIntro shows it only if it exists by
        // then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (tutorialPopup == null) {
                    tutorialPopup = new GunPopup(BattleMicActivity2.this);
                }
            }
        }, 2000);
    }

    /**
     * @param type 1 先手说话，2 后手说话，其它 恢复双方并排
     */
    private void playStageTransition(int type, Animator.AnimatorListener listener) {
        // Cancelling the running scale animator still delivers onAnimationEnd to its listener, so
        // the previous transition's end steps run at once, before this transition starts.
        cancelAnimations();
        // Type 1 centers the first speaker at full size and shrinks the second speaker's block by
        // diameterRatio onto the right head spot. The score bar, the VS mark and the side vote
        // buttons hide meanwhile.
        if (type == 1) {
            scoreBarContainer.setVisibility(View.GONE);
            imgVs.setVisibility(View.INVISIBLE);
            scoreImage.setVisibility(View.INVISIBLE);
            voteMainIcon.setVisibility(View.INVISIBLE);
            voteSubIcon.setVisibility(View.INVISIBLE);
            animateHeadSwap(mainLayout, 1.0f, leftOffsetX, 0, subLayout, diameterRatio, rightOffsetX, rightOffsetY, listener);
            // The mid button belongs to the centered speaker. That speaker sees drop-mic, the
            // opponent sees the vote-enabled image, and a viewer sees it clicked only when their
            // stored vote this round went to the centered speaker.
            if (myRole == 1) {
                midVoteIcon.setImageResource(R.mipmap.ic_drop_mic);
            } else if (myRole == 2) {
                midVoteIcon.setImageResource(R.mipmap.ic_vote_click_enable);
            } else {
                String vkey = ListUtil.buildVoteKey(sb, round, userId, battleId, voteKeyTime);
                if (vkey.equals(userSession.getVoteSign(round))) {
                    if (userSession.getString(vkey).equals(secondSpeakerId)) {
                        midVoteIcon.setImageResource(R.mipmap.ic_vote_unclick_gray);
                        voteSubIcon.setImageResource(R.mipmap.ic_vote_click);
                        voteMainIcon.setImageResource(R.mipmap.ic_vote_unclick_gray);
                    } else {
                        midVoteIcon.setImageResource(R.mipmap.ic_vote_click);
                        voteMainIcon.setImageResource(R.mipmap.ic_vote_click);
                        voteSubIcon.setImageResource(R.mipmap.ic_vote_unclick_gray);
                    }
                } else {
                    midVoteIcon.setImageResource(R.mipmap.ic_vote_unclick);
                }
            }
        } else if (type == 2) {
            scoreBarContainer.setVisibility(View.GONE);
            imgVs.setVisibility(View.INVISIBLE);
            scoreImage.setVisibility(View.INVISIBLE);
            voteSubIcon.setVisibility(View.INVISIBLE);
            voteMainIcon.setVisibility(View.INVISIBLE);
            // Mirror of type 1 with the x offsets negated: the second speaker is centered and the
            // first speaker's block shrinks to the side.
            animateHeadSwap(mainLayout, diameterRatio, -rightOffsetX, rightOffsetY, subLayout, 1.0f, -leftOffsetX, 0, listener);
            if (myRole == 2) {
                midVoteIcon.setImageResource(R.mipmap.ic_drop_mic);
            } else if (myRole == 1) {
                midVoteIcon.setImageResource(R.mipmap.ic_vote_click_enable);
            } else {
                String vkey = ListUtil.buildVoteKey(sb, round, userId, battleId, voteKeyTime);
                if (vkey.equals(userSession.getVoteSign(round))) {
                    if (userSession.getString(vkey).equals(secondSpeakerId)) {
                        midVoteIcon.setImageResource(R.mipmap.ic_vote_click);
                        voteSubIcon.setImageResource(R.mipmap.ic_vote_click);
                        voteMainIcon.setImageResource(R.mipmap.ic_vote_unclick_gray);
                    } else {
                        midVoteIcon.setImageResource(R.mipmap.ic_vote_unclick_gray);
                        voteMainIcon.setImageResource(R.mipmap.ic_vote_click);
                        voteSubIcon.setImageResource(R.mipmap.ic_vote_unclick_gray);
                    }
                } else {
                    midVoteIcon.setImageResource(R.mipmap.ic_vote_unclick);
                }
            }
        } else {
            // Any other type puts both blocks back side by side at scale 1 with no offset, hides
            // the side frames and stops the volume bars.
            imgBlue.setVisibility(View.VISIBLE);
            imgRed.setVisibility(View.VISIBLE);
            rightFrame.setVisibility(View.INVISIBLE);
            middleLayout.setVisibility(View.INVISIBLE);
            leftFrame.setVisibility(View.INVISIBLE);
            voteMainIcon.setVisibility(View.VISIBLE);
            voteSubIcon.setVisibility(View.VISIBLE);
            scoreBarContainer.setVisibility(View.VISIBLE);
            imgVs.setVisibility(View.VISIBLE);
            scoreImage.setVisibility(View.VISIBLE);
            leftLayout.setVisibility(View.INVISIBLE);
            rightLayout.setVisibility(View.INVISIBLE);
            mainLayout.setVisibility(View.VISIBLE);
            subLayout.setVisibility(View.VISIBLE);
            stopVolumeAnimation();
            animateHeadSwap(mainLayout, 1.0f, 0, 0, subLayout, 1.0f, 0, 0, listener);
        }
        // Viewers' side buttons are redrawn from the stored vote. A matching sign means they voted
        // this round, and the value stored under the key is the id they voted for.
        if (myRole != 2 && myRole != 1) {
            String vkey = ListUtil.buildVoteKey(sb, round, userId, battleId, voteKeyTime);
            if (vkey.equals(userSession.getVoteSign(round))) {
                if (userSession.getString(vkey).equals(secondSpeakerId)) {
                    voteSubIcon.setImageResource(R.mipmap.ic_vote_click);
                    voteMainIcon.setImageResource(R.mipmap.ic_vote_unclick_gray);
                } else {
                    voteMainIcon.setImageResource(R.mipmap.ic_vote_click);
                    voteSubIcon.setImageResource(R.mipmap.ic_vote_unclick_gray);
                }
            }
        }
    }

    private void startVolumeAnimation() {
        // The 20 bar heights, each 0 to 19, are drawn once; later calls only restart the handler
        // loop.
        if (!volumeListReady) {
            volumeListReady = true;
            for (int i = 0; i < 20; i++) {
                volumeList.add(random.nextInt(20));
            }
            volumeView.setList(volumeList);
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

    public void animateHeadSwap(final View view, final float scaleTo, final float translationXTo, final float translationYTo,
                                final View view2, final float scaleTo2, final float translationXTo2, final float translationYTo2,
                                final Animator.AnimatorListener listener) {
        // All six animators start at once and run for 1 s, each with its update listener attached
        // right after start. Only this main-view scale animator carries the caller's listener, and
        // it is the one kept in valueAnimator for cancelAnimations.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "", scaleFrom, scaleTo);
        objectAnimator.setDuration(1000).start();
        objectAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (Float) animation.getAnimatedValue();
                view.setScaleX(fraction);
                view.setScaleY(fraction);
            }
        });
        objectAnimator.addListener(listener);
        valueAnimator = objectAnimator;
        ValueAnimator anim = ValueAnimator.ofFloat(translationXFrom, translationXTo);
        anim.setDuration(1000).start();
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float fraction = (Float) animation.getAnimatedValue();
                view.setTranslationX(fraction);
            }
        });
        // Sets the final view state when the main view's x move ends. If both scales are 1 nothing
        // changes, since playStageTransition already set it. If only scaleTo2 is 1, the second
        // speaker is centered and the left frame gets the first speaker's small avatar. Otherwise
        // the first speaker is centered and the right frame shows the second's.
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (scaleTo == 1 && scaleTo2 == 1) {

                } else if (scaleTo2 == 1) {
                    rightFrame.setVisibility(View.INVISIBLE);
                    middleLayout.setVisibility(View.VISIBLE);
                    leftLayout.setVisibility(View.VISIBLE);
                    startVolumeAnimation();
                    midIcon.setImageResource(R.mipmap.ic_head_blue);
                    GlideUtils.loadCircleImage(BattleMicActivity2.this, subHeadUrl, midHeadIcon, R.mipmap.ic_default_circle_head);
                    GlideUtils.loadCircleImage(BattleMicActivity2.this, mainHeadUrl, leftHeadIcon, R.mipmap.ic_default_circle_head);
                    leftFrame.setVisibility(View.VISIBLE);
                    imgBlue.setVisibility(View.INVISIBLE);
                    mainLayout.setVisibility(View.INVISIBLE);
                } else {
                    rightFrame.setVisibility(View.VISIBLE);
                    middleLayout.setVisibility(View.VISIBLE);
                    rightLayout.setVisibility(View.VISIBLE);
                    startVolumeAnimation();
                    GlideUtils.loadCircleImage(BattleMicActivity2.this, mainHeadUrl, midHeadIcon, R.mipmap.ic_default_circle_head);
                    GlideUtils.loadCircleImage(BattleMicActivity2.this, subHeadUrl, rightHeadIcon, R.mipmap.ic_default_circle_head);
                    midIcon.setImageResource(R.mipmap.ic_head_red);
                    leftFrame.setVisibility(View.INVISIBLE);
                    imgRed.setVisibility(View.INVISIBLE);
                    subLayout.setVisibility(View.INVISIBLE);
                    if (myRole != 2) {
                        if (myRole == 1) {

                        }
                    }
                }
            }
        });
        ValueAnimator anim2 = ValueAnimator.ofFloat(translationYFrom, translationYTo);
        anim2.setDuration(1000).start();
        anim2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (Float) animation.getAnimatedValue();
                view.setTranslationY(fraction);
            }
        });

        ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(view2, "", rightScaleFrom, scaleTo2);
        objectAnimator2.setDuration(1000).start();
        objectAnimator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (Float) animation.getAnimatedValue();
                view2.setScaleX(fraction);
                view2.setScaleY(fraction);
            }
        });

        ValueAnimator anim2x = ValueAnimator.ofFloat(rightTranslationXFrom, translationXTo2);
        anim2x.setDuration(1000).start();
        anim2x.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float fraction = (Float) animation.getAnimatedValue();
                view2.setTranslationX(fraction);
            }
        });

        ValueAnimator anim2y = ValueAnimator.ofFloat(rightTranslationYFrom, translationYTo2);
        anim2y.setDuration(1000).start();
        anim2y.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (Float) animation.getAnimatedValue();
                view2.setTranslationY(fraction);
            }
        });
        scaleFrom = scaleTo;
        translationXFrom = translationXTo;
        translationYFrom = translationYTo;
        rightScaleFrom = scaleTo2;
        rightTranslationXFrom = translationXTo2;
        rightTranslationYFrom = translationYTo2;
    }

    /**
     * Only the main view's scale animator is tracked here; the other five run to their end.
     */
    private void cancelAnimations() {
        if (valueAnimator != null) {
            valueAnimator.cancel();
            valueAnimator.removeAllUpdateListeners();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_close:
                finish();
                break;
            case R.id.iv_vote_mid:
                // Role 2 can end its own turn early. After the transition it mutes, broadcasts 结束
                // and opens voting at the stage for the current round.
                if (myRole == 2) {
                    if (secondSpeakerId.equals(currentSpeakerId)) {
                        playStageTransition(0, new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                livePusher.setMute(true);
                                livePusher.stopBGM();
                                Log.e(TAG, "第" + round + "轮，" + nickname2 + "说话结束");
                                Log.e(TAG, "第" + round + "轮结束，大家抓紧投票");
                                manager.sendMicStatus(ListUtil.buildStatusMessage(vkeyInput, round, "结束"));
                                if (round == 1) {
                                    stageState = 8;
                                } else if (round == 2) {
                                    stageState = 13;
                                } else if (round == 3) {
                                    stageState = 18;
                                }
                                countdown.start(finalDuration);
                                speechStatus = 2;
                            }
                        });
                    }
                } else if (myRole == 1) {
                    // Role 1 ends its turn at once: it broadcasts 结束 for the current round and
                    // mutes before the transition.
                    if (firstSpeakerId.equals(currentSpeakerId)) {
                        manager.sendMicStatus(ListUtil.buildStatusMessage(vkeyInput, round, "结束"));
                        livePusher.setMute(true);
                        livePusher.stopBGM();
                        playStageTransition(0, new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                            }
                        });
                    }
                } else if (currentSpeakerId != null) {
                    String vkey = ListUtil.buildVoteKey(sb, round, userId, battleId, voteKeyTime);
                    if (!vkey.equals(userSession.getVoteSign(round))) {
                        userSession.setVoteSign(round, vkey);
                        Log.e(TAG, "vote  " + currentSpeakerId);
                        submitVote(currentSpeakerId, round);
                        userSession.setString(vkey, currentSpeakerId);
                        if (currentSpeakerId.equals(secondSpeakerId)) {
                            voteSubIcon.setImageResource(R.mipmap.ic_vote_click);
                            voteMainIcon.setImageResource(R.mipmap.ic_vote_unclick_gray);
                        } else {
                            voteMainIcon.setImageResource(R.mipmap.ic_vote_click);
                            voteSubIcon.setImageResource(R.mipmap.ic_vote_unclick_gray);
                        }
                        midVoteIcon.setImageResource(R.mipmap.ic_vote_click);
                    } else {
                        ToastUtils.showToast(this, "本轮已经投过票");
                    }
                }
                break;
            case R.id.rl_bottom:
            case R.id.iv_gun:
                // Each tap adds a heart and lowers the count. The 20th tap from a full count
                // resets it to 20, plays the big gun locally through what 1 and sends gift "1" to
                // the group.
                gunCount--;
                favorLayout.addFavor();
                if (scaleAnimation == null) {
                    scaleAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_anim);
                }
                gunNumText.setText(String.valueOf(gunCount));
                gunNumText.startAnimation(scaleAnimation);
                if (gunCount == 0) {
                    gunCount = 20;
                    gunNumText.setText(String.valueOf(gunCount));
                    if (giftQueueHandler != null) {
                        giftQueueHandler.sendEmptyMessage(1);
                    }
                    if (manager != null) {
                        manager.sendGift("1");
                    }
                }
                break;
            case R.id.iv_battle_share:
                if (sharePopup == null) {
                    sharePopup = new SharePopup(this, new SharePopup.ShareListener() {
                        @Override
                        public void onShareTo(final int shareTo) {
                            // The share image is first loaded as a bitmap. Both WeChat targets
                            // share that bitmap, while the Qzone target passes the URL again.
                            Glide.with(BattleMicActivity2.this).load(battleInfo.getShare_photo_url()).asBitmap().into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> transition) {
                                    switch (shareTo) {
                                        case R.id.fl_weixin:
                                            weChatShareHelper.shareImage(resource, false, null);
                                            break;
                                        case R.id.fl_friend:
                                            weChatShareHelper.shareImage(resource, true, null);
                                            break;
                                        case R.id.fl_qq:
                                            qzoneShare.shareImageToQzone(battleInfo.getShare_photo_url(), qqShareListener);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            });
                        }
                    });
                }
                sharePopup.show(view);
                break;
            case R.id.iv_gift:
                if (giftPopup == null) {
                    giftPopup = new GiftPopup(this, new GiftPopup.GiftSelectListener() {
                        @Override
                        public void onGiftSelected(final int resId, final String id) {
                            // Only the three big gift icons send a code. The animation is shown
                            // locally at once with the user's own details, and the nickname falls
                            // back to the user id.
                            switch (resId) {
                                case R.mipmap.ic_gift_big_666:
                                    if (manager != null) {
                                        manager.sendGift("101");
                                    }
                                    break;
                                case R.mipmap.ic_gift_big_cool:
                                    if (manager != null) {
                                        manager.sendGift("102");
                                    }
                                    break;
                                case R.mipmap.ic_gift_big_diss:
                                    if (manager != null) {
                                        manager.sendGift("103");
                                    }
                                    break;
                                default:
                                    break;
                            }
                            giftAnimLayout.showGift(BattleMicActivity2.this, new GiftUserInfo() {
                                @Override
                                public String getNickname() {
                                    return TextUtils.isEmpty(userSession.getNicName()) ? userSession.getUserId() : userSession.getNicName();
                                }

                                @Override
                                public String getUserId() {
                                    return userSession.getUserId();
                                }

                                @Override
                                public String getAvatarUrl() {
                                    return userSession.getHeadUrl();
                                }

                                @Override
                                public String getGiftName() {
                                    return id;
                                }
                            }, new GiftIconProvider() {
                                @Override
                                public int getIconResId() {
                                    return resId;
                                }
                            });
                        }
                    });
                }
                giftPopup.show(view);
                break;
            case R.id.rl_cover:
                // Hides the guide cover and saves the flag, so initData skips the cover on later
                // visits.
                coverLayout.setVisibility(View.GONE);
                userSession.setBattleGuide(true);
                break;
            case R.id.iv_report:
                // Reporting needs battleId, which startBattle sets.
                if (!TextUtils.isEmpty(battleId)) {
                    if (reportPopup == null) {
                        reportPopup = new ReportPopup(this, new ReportPopup.ReportSelectListener() {
                            @Override
                            public void onReasonSelected(String type) {
                                reportViolation(userId, type, battleId);
                            }
                        });
                    }
                    reportPopup.show(view);
                }
                break;
            case R.id.iv_vote_main: {
                // Voting main and voting sub share the per-round sign, so a vote for either button
                // blocks both for the rest of that round.
                String vkey = ListUtil.buildVoteKey(sb, round, userId, battleId, voteKeyTime);
                if (!vkey.equals(userSession.getVoteSign(round))) {
                    userSession.setVoteSign(round, vkey);
                    Log.e(TAG, "vote  main");
                    submitVote(firstSpeakerId, round);
                    userSession.setString(vkey, firstSpeakerId);
                    voteMainIcon.setImageResource(R.mipmap.ic_vote_click);
                    voteSubIcon.setImageResource(R.mipmap.ic_vote_unclick_gray);
                } else {
                    ToastUtils.showToast(this, "本轮已经投过票");
                }
                break;
            }
            case R.id.iv_vote_sub: {
                String vkey = ListUtil.buildVoteKey(sb, round, userId, battleId, voteKeyTime);
                if (!vkey.equals(userSession.getVoteSign(round))) {
                    userSession.setVoteSign(round, vkey);
                    Log.e(TAG, "vote  sub");
                    submitVote(secondSpeakerId, round);
                    userSession.setString(vkey, secondSpeakerId);
                    voteSubIcon.setImageResource(R.mipmap.ic_vote_click);
                    voteMainIcon.setImageResource(R.mipmap.ic_vote_unclick_gray);
                } else {
                    ToastUtils.showToast(this, "本轮已经投过票");
                }
                break;
            }
            default:
                break;
        }
    }

    public synchronized void playGunIntro(final View anchor) {
        // Gun taps stay disabled until the last step of this sequence.
        gunView.setClickable(false);
        bottomView.setClickable(false);
        bigGunImage.setVisibility(View.VISIBLE);
        animationIdle = false;

        // The gun flies in from (screenWidth, screenWidth) to (70 dp, 0) in 500 ms. screenWidth is
        // used for both axes.
        PropertyValuesHolder x = PropertyValuesHolder.ofFloat("translationX", screenWidth, ViewUtils.dp2px(BattleMicActivity2.this, 70));
        PropertyValuesHolder y = PropertyValuesHolder.ofFloat("translationY", screenWidth, 0);
        ObjectAnimator.ofPropertyValuesHolder(bigGunImage, x, y).setDuration(500).start();
        propHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                int what = msg.what;
                if (what == 0) {
                    moneyImage.setVisibility(View.VISIBLE);
                    animateMoneyCoin();
                    propHandler.sendEmptyMessageDelayed(0, 100);
                } else if (what == 1) {
                    moneyImage.setVisibility(View.INVISIBLE);
                    // The exit reverses the entry path off-screen in 300 ms and stops the coin
                    // bursts.
                    PropertyValuesHolder x = PropertyValuesHolder.ofFloat("translationX", ViewUtils.dp2px(BattleMicActivity2.this, 70), screenWidth);
                    PropertyValuesHolder y = PropertyValuesHolder.ofFloat("translationY", 0, screenWidth);
                    ObjectAnimator.ofPropertyValuesHolder(bigGunImage, x, y).setDuration(300).start();
                    propHandler.removeMessages(0);
                } else if (what == 2) {
                    if (tutorialPopup != null) {
                        tutorialPopup.show(anchor);
                    }
                } else if (what == 3 && tutorialPopup != null) {
                    tutorialPopup.dismiss();
                    animationIdle = true;
                    gunView.setClickable(true);
                    bottomView.setClickable(true);
                }
            }
        };
        // Timeline: coin bursts start at 500 ms and repeat every 100 ms, the popup shows at 1000
        // ms, the gun leaves at 1400 ms, and at 4000 ms the popup is dismissed and taps are
        // enabled again. Queued gifts are spaced 6 to 10 s apart, longer than this 4 s sequence.
        propHandler.sendEmptyMessageDelayed(0, 500);
        propHandler.sendEmptyMessageDelayed(1, 1400);
        propHandler.sendEmptyMessageDelayed(2, 1000);
        propHandler.sendEmptyMessageDelayed(3, 4000);
    }

    private void animateMoneyCoin() {
        // endXY is the horizontal shift added to every frame. Each 100 ms burst moves the coin
        // diagonally up and to the left by 1.5 screen widths, starting from (endXY, 0).
        final int endXY = moneyImage.getWidth() + ViewUtils.dp2px(this, 200) - bigGunImage.getWidth() - (bigGunImage.getLeft() - moneyImage.getLeft());
        ValueAnimator animator = ValueAnimator.ofFloat(0, -screenWidth * 1.5f);
        animator.setDuration(100).start();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (Float) animation.getAnimatedValue();
                moneyImage.setTranslationY(fraction);
                moneyImage.setTranslationX(fraction + endXY);
            }
        });
    }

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

    private void loadUserList() {
        // Fills both lists with the same users: the welcome loop drains the queue, and the pool is
        // kept for refills. An empty or failed answer leaves both lists empty.
        userListSubscription = apiService.getUsers("api/users/soulsense").compose(getRxTransformer()).subscribe(new rx.Subscriber() {
            @Override
            public void onNext(Object o) {
                handleResult((List) o);
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "e " + e.toString());
            }

            public void handleResult(List<UserInfo> result) {
                if (ListUtil.isNotEmpty(result)) {
                    userQueue.addAll(result);
                    userPool.addAll(result);
                }
            }
        });
    }

    private List<UserInfo> refillUserQueue() {
        List<UserInfo> queue;
        // A non-empty queue is returned unchanged. An empty one is refilled with the whole pool in
        // a new random order, and an empty pool leaves it empty.
        if (ListUtil.isNotEmpty(userQueue)) {
            queue = userQueue;
        } else {
            Collections.shuffle(userPool);
            userQueue.addAll(userPool);
            queue = userQueue;
        }
        return queue;
    }

    private void showNextUserName() {
        // Makes the welcome line visible, then runs one burst: what 0 now, what 2 at 400 ms and
        // what 3 at 500 ms, as traced in userNameHandler.
        userNameText.setVisibility(View.VISIBLE);
        if (userNameHandler != null) {
            userNameHandler.sendEmptyMessage(0);
            userNameHandler.sendEmptyMessageDelayed(2, 400);
            userNameHandler.sendEmptyMessageDelayed(3, 500);
        }
    }

    private void fetchOnlineCount() {
        onlineSubscription = apiService.getBattleUserCount(battleId).compose(getRxTransformer()).subscribe(new rx.Subscriber() {
            @Override
            public void onNext(Object o) {
                handleResult((HttpResult) o);
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "e " + e.toString());
            }

            public void handleResult(HttpResult<UserCountInfo> response) {
                // Only a code of "0" updates the label, using user_cnt from the data.
                if (response != null && "0".equals(response.getcCode())) {
                    onlineText.setText(String.format(getResources().getString(R.string.online_num), response.getData().getUser_cnt()));
                }
            }
        });
    }
}
