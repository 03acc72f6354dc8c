/*
 * Runs one client's side of a timed three-round voice battle between two contestants.
 * bindBattleInfo sets the client's role by matching the signed-in user id against the two
 * contestant ids in the BattleInfo extra: first speaker (1), second speaker (2) or audience (0).
 * After runtime permissions it fetches a user signature and logs in to IM; onSuccess installs the
 * group message listener and only then calls startBattle, which joins the battle group and starts
 * the audio pusher or player. Progress is a state machine on the shared stage field: when the
 * countdown ends, the client that owns that step animates the scene, broadcasts a "round,phase"
 * text and arms the next countdown, and the other clients move to the matching stage when that
 * text arrives. Votes, tallies and status reports go through REST calls, and the role-1 client
 * counts round wins and decides the match.
 */
package com.android.soulsense.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import rx.Subscriber;
import rx.Subscription;

import com.android.soulsense.R;
import com.android.soulsense.adapter.ChatAdapter;
import com.android.soulsense.base.BaseActivity;
import com.android.soulsense.base.BaseAnalyActivity;
import com.android.soulsense.im.login.ErrorReporter;
import com.android.soulsense.im.login.ImLoginHelper;
import com.android.soulsense.im.event.ConversationNotifier;
import com.android.soulsense.im.message.BattleMessenger;
import com.android.soulsense.im.message.ChatSender;
import com.android.soulsense.custom.ChatHeadView;
import com.android.soulsense.custom.ScoreBarView;
import com.android.soulsense.custom.VolumeView;
import com.android.soulsense.custom.countdown.BattleCountdown;
import com.android.soulsense.custom.recycler.LRecyclerView;
import com.android.soulsense.custom.recycler.LRecyclerViewAdapter;
import com.android.soulsense.custom.recycler.NoBugLinearLayoutManager;
import com.android.soulsense.modle.BattleInfo;
import com.android.soulsense.modle.ChatInfo;
import com.android.soulsense.modle.StatusInfo;
import com.android.soulsense.modle.UserInfo;
import com.android.soulsense.modle.UserSign;
import com.android.soulsense.modle.VotesInfo;
import com.android.soulsense.net.ApiClient;
import com.android.soulsense.net.ApiService;
import com.android.soulsense.net.HttpResult;
import com.android.soulsense.util.AppPreferences;
import com.android.soulsense.util.GlideUtils;
import com.android.soulsense.util.ListUtil;
import com.android.soulsense.util.ToastUtils;
import com.android.soulsense.util.ViewUtils;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMMessage;
import com.tencent.rtmp.ITXLivePlayListener;
import com.tencent.rtmp.ITXLivePushListener;
import com.tencent.rtmp.TXLivePlayer;
import com.tencent.rtmp.TXLivePushConfig;
import com.tencent.rtmp.TXLivePusher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * The class acts as the TIMCallBack handed to ImLoginHelper in loginWithSig, so a successful login
 * lands in onSuccess below, which is where the battle starts. It also handles clicks on the close,
 * vote and manual-winner buttons, and the Weibo share results.
 */
public class BattleControlActivity extends BaseAnalyActivity implements View.OnClickListener, WbShareCallback, TIMCallBack {
    /**
     * Compared in onActivityResult: a cancelled result carrying any request code other than this
     * value finishes the activity.
     */
    private int requestCode = 100;
    private final int defaultCode = 0;
    /**
     * On API 23 and later these must be granted before IM login starts; if they are denied, the
     * dialog either asks again for this same array or closes the screen.
     */
    private String[] permissions = new String[]{"android.permission.RECORD_AUDIO",
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE"};
    private ChatAdapter chatAdapter;
    /**
     * Wraps chatAdapter and places a ChatHeadView header ahead of the chat rows.
     */
    private LRecyclerViewAdapter messageListAdapter;
    /**
     * Supplies the signed-in user id and nickname, and holds the per-round vote signs that
     * switchScene reads back to restore vote button states.
     */
    private AppPreferences settings;
    private VolumeView volumeView;
    /**
     * The one timer that drives the whole battle. Every timed step calls startCountdown with a
     * duration, and the end callback registered in setupCountdownListener picks the next action
     * from stage.
     */
    private BattleCountdown countdown;
    private String myUserId;
    /**
     * Holds the id of whoever speaks first, not user1: bindBattleInfo swaps user1 and user2 when
     * who_first is not 0, and all narration, vote mapping and win counting use this speaking
     * order.
     */
    private String firstUserId;
    private String secondUserId;
    private TXLivePushConfig pushConfig;
    // 记录当前回合阶段
    private String currentPhase;
    // 记录当前发言人
    private String currentSpeakerId;
    // 对手 id
    private String opponentId;
    /**
     * Reusable buffer passed to ListUtil.buildMessage when composing the "round,phase" texts
     * broadcast to the group and parsed as type 8 in onReceiveMsg.
     */
    private StringBuilder messageBuilder;
    /**
     * 1 when this user speaks first, 2 when this user speaks second, 0 for the audience. It is set
     * in bindBattleInfo, forced to 0 in startBattle for users who are not contestants, and every
     * branch of the countdown and message handlers is keyed on it.
     */
    private int myRole;
    /**
     * Set to 1 while the first speaker talks, 3 while the second talks, 2 during the vote window
     * after the second speech, and 0 when role 1 closes a round.
     */
    private int speechPhase;
    private ImageView voteMainIcon;
    private ImageView voteSubIcon;
    private String playUrl;
    private String pushUrl;
    /**
     * The other contestant's stream, taken from the opposite index of push_url. It is played only
     * once the push handshake in onReceiveMsg completes.
     */
    private String opponentPlayUrl;
    /**
     * Null until IM login succeeds, because onSuccess assigns it. Anything that sends commands or
     * texts needs the login to have completed first.
     */
    private BattleMessenger imManager;
    /**
     * Set by role 1 when its own pusher reports event 1002. Until it is true, role 1 ignores
     * incoming type-6 messages and so does not reply to them.
     */
    private boolean opponentPushReady;
    /**
     * Runs pushRunnable, the role-2 loop that resends a type-6 command every second until a type-6
     * message from the peer stops it.
     */
    private Handler pushHandler = new Handler();
    /**
     * Set by role 1 when its own player reports event 2002. Until it is true, role 1 ignores
     * incoming type-7 messages, so the mix request is not made yet.
     */
    private boolean opponentPlayReady;
    /**
     * Runs playRunnable, the role-2 loop that resends a type-7 command every second until a type-7
     * message from the peer stops it.
     */
    private Handler playHandler = new Handler();
    // 当前比赛轮次，从 1 开始
    private int currentRound;
    private LRecyclerView messageList;
    private TextView vsText;
    private TextView roundText;
    private ImageView firstHead;
    private ImageView secondHead;
    private ImageView redIcon;
    private ImageView blueIcon;
    private FrameLayout leftFrame;
    private ImageView vsIcon;
    private FrameLayout rightFrame;
    /**
     * Backing list shared with chatAdapter. addChatMessage and addUserMessage append to it and
     * then notify the adapter, so rows are only ever added, never removed.
     */
    private List<ChatInfo> chatMessages;
    private UserInfo firstUser;
    private UserInfo secondUser;

    /**
     * Current step of the battle, read when the countdown ends. 0 is the pre-start wait; 1 and 2
     * are the two mic tests, with 20 as the gap before the second one; 3 is the lead-in to round
     * 1. Rounds 1 to 3 use 4/10/15 for the first speech, 6/11/16 for the gap, 7/12/17 for the
     * second speech and 8/13/18 for the vote window. 9 and 14 lead into rounds 2 and 3.
     */
    private int stage;
    private BattleInfo battleInfo;
    private RelativeLayout mainLayout;
    private RelativeLayout subLayout;
    private ScoreBarView scoreBar;
    // 存放音量等级
    private List<Integer> volumeLevels;
    /**
     * Guards startVolumeAnimation so the random bars are generated only on the first call.
     */
    private boolean volumeBarsFilled;
    private List<String> pendingTexts;
    private int screenWidth;
    /**
     * Horizontal distance from firstHead to midHead, measured in measureHeads. switchScene slides
     * the main layout right by this amount in mode 1, and slides the sub layout left by the same
     * amount in mode 2.
     */
    private int headOffsetX;

    /**
     * Centre-to-centre offset, X and Y, from secondHead to headRight, measured in measureHeads. It
     * is the translation that moves a contestant panel into the small side slot.
     */
    private int headCenterOffsetX;
    private int headCenterOffsetY;
    private ImageView headLeft;
    private ImageView headRight;
    private int headTwoWidth;
    private int headRightWidth;
    /**
     * Width of headRight divided by width of secondHead: the scale a contestant panel shrinks to
     * when it moves to the side slot.
     */
    private float headScaleRatio;
    /**
     * Set in startBattle from the BattleInfo. The group join and quit and every REST call use it,
     * so they only address the battle once startBattle has run.
     */
    private String battleId;
    private FrameLayout scoreBarContainer;
    /**
     * Match kind from getDesc (积分赛, 淘汰赛 or 半决赛); it selects the speech length and the narration
     * lines. May be null, in which case the defaults apply.
     */
    private BattleInfo.ExtraInfo extraInfo;
    private Runnable pushRunnable;
    private Runnable playRunnable;
    /**
     * Round wins per contestant in speaking order. They change only when a tally is fetched with
     * percent 100, and role 1 ends the match when either one reaches 2.
     */
    private int firstWins;
    private int secondWins;
    private String firstNickname;
    private String secondNickname;
    private Subscription sigSubscription;
    /**
     * Retrofit service built in initData. Each REST helper below stores its subscription in a
     * field so that onDestroy can cancel it.
     */
    private ApiService battleApi;
    /**
     * Both lists receive the same users from loadOnlineUsers.
     */
    private List<UserInfo> users;
    private List<UserInfo> userSnapshot;
    private Subscription mixSubscription;
    private Random random;
    /**
     * Passed to pusher.playBGM whenever a gap between turns unmutes the pusher.
     */
    private String bgmPath;
    private ImageView scoreImage;
    private ImageView scoreImageAlt;
    private ImageView scoreImageThird;
    /**
     * Last percent received in a type-10 message, forwarded to requestVoteResult.
     */
    private int votePercent;
    /**
     * One of the inputs to ListUtil.buildSign, together with the round, the user id and the battle
     * id, when matching a stored vote sign.
     */
    private long sessionTime;
    /**
     * Each of these subscriptions is unsubscribed in onDestroy if it is still active.
     */
    private Subscription reportSubscription;
    private Subscription voteSubscription;
    private Subscription statusSubscription;
    private Subscription usersSubscription;
    private Subscription resultSubscription;
    private ImageView rightIcon;
    private ImageView leftIcon;
    private LinearLayout rightLayout;
    private LinearLayout leftLayout;
    private ImageView midHead;
    private ImageView voteMidIcon;
    private ImageView midIcon;
    private View rootView;
    private String firstAvatarUrl = "";
    private String secondAvatarUrl = "";
    private TextView onlineText;
    /**
     * Serves both as the number of random bars and as the upper bound, in dp, of the live volume
     * height drawn by volumeHandler.
     */
    private int volumeSteps = 20;
    /**
     * Reusable buffer passed to ListUtil.buildSign in switchScene.
     */
    private StringBuilder tokenBuilder;
    private RelativeLayout middleLayout;
    /**
     * Speaking time per turn. startBattle overrides it by match kind: 45 000 ms for 积分赛, 60 000 ms
     * for 淘汰赛 and 180 000 ms for 半决赛.
     */
    private int speechDurationMs = 1000 * 45;
    /**
     * Voting window that follows each round's second speech; when it ends, role 1 closes the round
     * (stages 8, 13, 18).
     */
    private int voteDurationMs = 1000 * 60;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_battle_control;
    }

    /**
     * Looks up the views and wires the clicks. initData registers its listener on countdown
     * straight away, so the views must be found here before initData runs.
     */
    @Override
    protected void initViews() {
        // Keeps the display awake for the whole battle; onDestroy clears the flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        messageBuilder = new StringBuilder();
        tokenBuilder = new StringBuilder();
        countdown = (BattleCountdown) findViewById(R.id.chronometer);
        voteMainIcon = (ImageView) findViewById(R.id.iv_vote_main);
        voteSubIcon = (ImageView) findViewById(R.id.iv_vote_sub);
        scoreBarContainer = (FrameLayout) findViewById(R.id.fl_sbv);
        vsText = (TextView) findViewById(R.id.tv_vs);
        roundText = (TextView) findViewById(R.id.tv_round);
        firstHead = (ImageView) findViewById(R.id.iv_head_one);
        secondHead = (ImageView) findViewById(R.id.iv_head_two);
        redIcon = (ImageView) findViewById(R.id.iv_red);
        blueIcon = (ImageView) findViewById(R.id.iv_blue);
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
        scoreImageAlt = (ImageView) findViewById(R.id.iv_score);
        scoreImage = (ImageView) findViewById(R.id.iv_score);
        midHead = (ImageView) findViewById(R.id.iv_head_mid);
        voteMidIcon = (ImageView) findViewById(R.id.iv_vote_mid);
        midIcon = (ImageView) findViewById(R.id.iv_mid);
        headLeft = (ImageView) findViewById(R.id.iv_head_left);
        leftIcon = (ImageView) findViewById(R.id.iv_left);
        headRight = (ImageView) findViewById(R.id.iv_head_right);
        rightIcon = (ImageView) findViewById(R.id.iv_right);
        vsIcon = (ImageView) findViewById(R.id.iv_vs);
        rootView = findViewById(R.id.rl_root);
        onlineText = (TextView) findViewById(R.id.tv_online_num);
        findViewById(R.id.iv_close).setOnClickListener(this);
        findViewById(R.id.tv_main_win).setOnClickListener(this);
        findViewById(R.id.tv_sub_win).setOnClickListener(this);
        voteMainIcon.setOnClickListener(this);
        voteSubIcon.setOnClickListener(this);
        voteMidIcon.setOnClickListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Sets up the lists and the chat view, then reads the BattleInfo extra. If the extra is
     * present, it assigns roles, builds the API and the players and starts the permission-gated
     * login. The battle itself starts later, in onSuccess.
     */
    @Override
    protected void initData() {
        // Registered before anything can start the timer, so every countdown end is dispatched
        // through the stage switch.
        setupCountdownListener();
        // 1. 实例化消息列表
        chatMessages = new ArrayList<>();
        volumeLevels = new ArrayList<>();
        pendingTexts = new ArrayList<>();
        scoreHistory = new ArrayList<>();
        messageTexts = new ArrayList<>();
        users = new ArrayList<>();
        userSnapshot = new ArrayList<>();
        random = new Random();
        initChatList();
        // 解析 battleInfo，获取对手信息
        battleInfo = (BattleInfo) getIntent().getSerializableExtra("battle_info");
        // With no BattleInfo the screen closes and the rest of the setup is skipped, so settings,
        // battleApi and the players stay null.
        if (battleInfo == null) {
            finish();
        } else {
            settings = AppPreferences.getInstance(getApplicationContext());
            myUserId = settings.getUserId();
            bindBattleInfo(battleInfo);
            // Created before loadOnlineUsers and requestUserSig, which both need it.
            battleApi = ApiClient.getRetrofit(this).create(ApiService.class);
            List<ChatInfo> chatInfoList = new ArrayList<>();
            loadOnlineUsers();
            // The player and pusher must exist before login succeeds, because startBattle and the
            // message handlers call into them.
            initPlayers();
            // Runtime permission checks apply only from API 23; older devices go straight to
            // signature and login.
            if (Build.VERSION.SDK_INT >= 23) {
                checkPermissions(permissions, new BaseActivity.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        startImAndSign();
                    }

                    @Override
                    @RequiresApi(api = Build.VERSION_CODES.M)
                    public void onDenied() {
                        showPermissionDialog(getResources().getString(R.string.request_all_permission), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Asks again for the same permission array, with request code 1.
                                BattleControlActivity.this.requestPermissions(permissions, 1);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                BattleControlActivity.this.finish();
                            }
                        });
                    }
                });
            } else {
                startImAndSign();
            }
            // Head positions are only valid after the first layout pass. The listener removes
            // itself, so measureHeads runs once and switchScene uses its offsets from then on.
            firstHead.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    firstHead.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    measureHeads();
                }
            });
        }

    }

    private void initChatList() {
        chatAdapter = new ChatAdapter(this, chatMessages);
        messageListAdapter = new LRecyclerViewAdapter(chatAdapter);
        // The header occupies the list's first slot, ahead of the chat rows.
        messageListAdapter.addHeaderView(new ChatHeadView(this));
        messageList.setAdapter(messageListAdapter);
        messageList.setLayoutManager(new NoBugLinearLayoutManager(this));
        messageList.setPullRefreshEnabled(false);
        messageList.setLoadMoreEnabled(false);
    }

    /**
     * Creates the player and the audio-only pusher and installs their event listeners. These
     * listeners drive the readiness handshake between the two contestants that ends in
     * onReceiveMsg.
     */
    private void initPlayers() {
        livePlayer = new TXLivePlayer(this);
        livePlayer.setPlayListener(new ITXLivePlayListener() {

            @Override
            public void onPlayEvent(int i, Bundle bundle) {
                Log.e("BattleMicActivity", "onPlayEvent i " + i);
                // On player event 2002, role 2 sends a type-7 command to the opponent and repeats
                // it every second until a type-7 message comes back. Role 1 only records that its
                // player is ready.
                if (i == 2002) {
                    if (myRole == 2) {
                        imManager.sendCommand(opponentId, 7, "成功");
                        // The runnable is built once and reposts itself every second. onReceiveMsg
                        // removes it and sets the field back to null when the peer's type-7
                        // message arrives.
                        if (playRunnable == null) {
                            playRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    Log.e("BattleMicActivity", "mSubMicHandler send ");
                                    imManager.sendCommand(opponentId, 7, "成功");
                                    playHandler.postDelayed(this, 1000);
                                }
                            };
                        }
                        playHandler.postDelayed(playRunnable, 1000);
                    } else if (myRole == 1) {
                        opponentPlayReady = true;
                    }
                }
            }

            @Override
            public void onNetStatus(Bundle bundle) {

            }
        });
        pusher = new TXLivePusher(this);
        pushConfig = new TXLivePushConfig();
        // The stream carries audio only.
        pushConfig.enablePureAudioPush(true);
        pusher.setConfig(pushConfig);
        // 设置推流回调
        pusher.setPushListener(new ITXLivePushListener() {
            @Override
            public void onPushEvent(int i, Bundle bundle) {
                Log.e("BattleMicActivity", "onPushEvent i " + i);
                // The pusher side of the same handshake: on event 1002, role 2 sends type 6 every
                // second until answered, while role 1 only marks its own push as ready.
                if (i == 1002) {
                    if (myRole == 2) {
                        imManager.sendCommand(opponentId, 6, "成功");
                        if (pushRunnable == null) {
                            pushRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    Log.e("BattleMicActivity", "mSubPushRun send ");
                                    imManager.sendCommand(opponentId, 6, "成功");
                                    pushHandler.postDelayed(this, 1000);
                                }
                            };
                        }
                        pushHandler.postDelayed(pushRunnable, 1000);
                    } else if (myRole == 1) {
                        opponentPushReady = true;
                    }
                }
            }

            @Override
            public void onNetStatus(Bundle bundle) {
            }
        });
    }

    /**
     * Runs only once the permissions allow it. It initialises IM error reporting and conversation
     * notifications, then requests the signature, whose success path leads through loginWithSig to
     * onSuccess or onError.
     */
    private void startImAndSign() {
        ErrorReporter.init(getApplicationContext(), 0);
        ConversationNotifier.init();
        // 请求 userSig
        requestUserSig();
    }

    /**
     * Passes this activity as the callback, so the login result arrives in onSuccess or onError.
     */
    public void loginWithSig(String sig) {
        ImLoginHelper.login(settings.getUserId(), sig, this);
    }

    /**
     * 绑定 battleInfo 对象
     *
     * @param battleInfo battleInfo
     */
    private void bindBattleInfo(BattleInfo battleInfo) {
        // The role depends on both the slot and who_first. As user1 with who_first 0 you speak
        // first (role 1); as user1 with who_first 1 you speak second (role 2); user2 is the mirror
        // of this. Example: who_first 1 and you are user2, so you get role 1 and firstUserId
        // becomes user2's id. Any other user is audience and gets no opponentId here.
        if (myUserId.equals(battleInfo.getUser1_id())) {
            opponentId = battleInfo.getUser2_id();
            if (battleInfo.getWho_first() == 0) {
                myRole = 1;
            } else {
                myRole = 2;
            }
        } else if (myUserId.equals(battleInfo.getUser2_id())) {
            opponentId = battleInfo.getUser1_id();
            if (battleInfo.getWho_first() == 0) {
                myRole = 2;
            } else {
                myRole = 1;
            }
        } else {
            myRole = 0;
        }
        // From here on, first and second mean speaking order, so ids, avatars and nicknames are
        // swapped together to keep them consistent.
        if (battleInfo.getWho_first() == 0) {
            firstUserId = battleInfo.getUser1_id();
            secondUserId = battleInfo.getUser2_id();
            firstAvatarUrl = battleInfo.getUser1_avatar_url();
            secondAvatarUrl = battleInfo.getUser2_avatar_url();
        } else {
            firstUserId = battleInfo.getUser2_id();
            secondUserId = battleInfo.getUser1_id();
            firstAvatarUrl = battleInfo.getUser2_avatar_url();
            secondAvatarUrl = battleInfo.getUser1_avatar_url();
        }
        Log.e("BattleMicActivity", "mUser1 " + firstUserId + " mUser2  " + secondUserId);
        firstNickname = battleInfo.getWho_first() == 0 ? battleInfo.getUser1_name() : battleInfo.getUser2_name();
        secondNickname = battleInfo.getWho_first() == 0 ? battleInfo.getUser2_name() : battleInfo.getUser1_name();
        vsText.setText(String.format(getResources().getString(R.string.vs), firstNickname, secondNickname));
        onlineText.setText(String.format(getResources().getString(R.string.online_num), 5000));
        GlideUtils.loadCircleImage(this, firstAvatarUrl, firstHead, R.mipmap.ic_default_circle_head);
        GlideUtils.loadCircleImage(this, secondAvatarUrl, secondHead, R.mipmap.ic_default_circle_head);
    }

    /**
     * Called from onSuccess once the message listener is installed. It picks the speech length,
     * joins the battle group and starts audio according to role. For role 1 it also arms the
     * 10-second countdown whose end, at stage 0, begins the first mic test.
     */
    private void startBattle() {
        BattleInfo battleInfo = this.battleInfo;
        // The match kind is read again further down to choose the opening narration.
        extraInfo = this.battleInfo.getExtra();
        if (extraInfo != null) {
            if ("积分赛".equals(extraInfo.getDesc())) {
                speechDurationMs = 1000 * 45;
            } else if ("淘汰赛".equals(extraInfo.getDesc())) {
                speechDurationMs = 1000 * 60;
            } else if ("半决赛".equals(extraInfo.getDesc())) {
                speechDurationMs = 1000 * 180;
            }
        }
        battleId = battleInfo.getB_id();
        imManager.joinGroup(battleId);
        // start_time is in seconds, so it is scaled to milliseconds before comparing it with the
        // clock. Example: a start 30 s ahead gives a 30 000 ms countdown.
        long startTime = battleInfo.getStart_time() * 1000L;
        if (startTime > System.currentTimeMillis()) {
            countdown.startCountdown(startTime - System.currentTimeMillis());
        }
        int status = battleInfo.getStatus();
        if (status == 0 || status == 1) {
            countdown.setVisibility(View.GONE);
        } else {
            countdown.setVisibility(View.VISIBLE);
        }
        countdown.setVisibility(View.VISIBLE);
        // Each contestant pushes to its own index of push_url (user1 index 0, user2 index 1) and
        // keeps the other index to play after the handshake, so push_url needs two entries.
        if (myUserId.equals(battleInfo.getUser1_id())) {
            pushUrl = battleInfo.getPush_url().get(0);
            pusher.startPusher(pushUrl);
            opponentPlayUrl = battleInfo.getPush_url().get(1);
        } else if (myUserId.equals(battleInfo.getUser2_id())) {
            pushUrl = battleInfo.getPush_url().get(1);
            opponentId = battleInfo.getUser1_id();
            opponentPlayUrl = battleInfo.getPush_url().get(0);
            pusher.startPusher(pushUrl);
        } else {
            myRole = 0;
            List<String> playUrl = battleInfo.getPlay_url();
            if (ListUtil.isNotEmpty(playUrl)) {
                this.playUrl = playUrl.get(0);
                livePlayer.startPlay(this.playUrl, 0);
            }
            requestBattleStatus();
        }
        // Only role 1 drives the clock from the start: after 10 s the stage-0 case begins its mic
        // test.
        if (myRole == 1) {
            countdown.startCountdown(10000);
        }
        if (extraInfo != null) {
            if ("积分赛".equals(extraInfo.getDesc())) {
                addChatMessage(R.string.welcom_homie, null);
            } else if ("淘汰赛".equals(extraInfo.getDesc())) {
                addChatMessage(R.string.narrate_23, null);
            } else if ("半决赛".equals(extraInfo.getDesc())) {
                addChatMessage(R.string.narrate_27, null);
            }
        }
        // Mode 1 narration places the second argument between the first and second speakers'
        // nicknames.
        addChatMessage(0, buildNarration(1, getResources().getString(R.string.narrate_1), getResources().getString(R.string.narrate_2), getResources().getString(R.string.narrate_3)));
        // Falls back to the user id when no nickname is stored.
        addUserMessage(TextUtils.isEmpty(settings.getNicName()) ? settings.getUserId() : settings.getNicName());
    }

    /**
     * Mode 1 produces five pieces: header, first speaker's nickname, the nickname argument, second
     * speaker's nickname and footer. Any other mode produces header, nickname and footer. The
     * pieces are stored as-is for ChatAdapter to render.
     */
    private List<String> buildNarration(int mode, String header, String nickname, String footer) {
        List<String> list = new ArrayList<>();
        if (mode == 1) {
            list.add(header);
            list.add(firstNickname);
            list.add(nickname);
            list.add(secondNickname);
            list.add(footer);
        } else {
            list.add(header);
            list.add(nickname);
            list.add(footer);
        }
        return list;
    }

    /**
     * A non-zero resource id takes precedence and the list is ignored. Passing 0 uses cotentList
     * instead, so callers supply either an id or a list.
     */
    private void addChatMessage(int info, List<String> cotentList) {
        ChatInfo chatInfo = new ChatInfo();
        if (info != 0) {
            chatInfo.setCotentId(info);
        } else {
            chatInfo.setCotentList(cotentList);
        }
        chatMessages.add(chatInfo);
        chatAdapter.notifyDataSetChanged();
        // Scrolls with the header slot counted in, so the newest row comes into view.
        messageList.scrollToPosition(chatMessages.size() + 1);
    }

    /**
     * Adds a row that carries only a user name, used to announce the local user.
     */
    private void addUserMessage(String nickname) {
        ChatInfo chatInfo = new ChatInfo();
        chatInfo.setUserName(nickname);
        chatMessages.add(chatInfo);
        chatAdapter.notifyDataSetChanged();
        messageList.scrollToPosition(chatMessages.size() + 1);
    }

    /**
     * 向后台请求 userSig
     */
    private void requestUserSig() {
        // On success the returned sig goes to loginWithSig. A null response or null data ends the
        // chain quietly without logging in, and a network error only shows a toast.
        sigSubscription = battleApi.getUserSign("api/battles/usersig")
                .compose(getRxTransformer())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.showToast(BattleControlActivity.this, "获取登录sign失败");
                    }

                    @Override
                    public void onNext(Object o) {
                        handleResult((HttpResult) o);
                    }

                    public void handleResult(HttpResult<UserSign> response) {
                        if (response != null) {
                            UserSign userSign = response.getData();
                            if (userSign != null) {
                                loginWithSig(userSign.getUsersig());
                            }
                        }
                    }
                });
    }

    /**
     * 获取 battle 状态
     */
    private void requestBattleStatus() {
        // Called only for the audience in startBattle. It takes the round from the server and
        // updates the label; the speaker state is only logged.
        HashMap<String, String> params = new HashMap<>();
        params.put("type", "game");
        sigSubscription = battleApi.getBattleStatus(battleId, params)
                .compose(getRxTransformer())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.showToast(BattleControlActivity.this, "获取BattleStatus失败");
                    }

                    @Override
                    public void onNext(Object o) {
                        handleResult((HttpResult) o);
                    }

                    public void handleResult(HttpResult<StatusInfo> response) {
                        if (response != null) {
                            StatusInfo info = response.getData();
                            if (info != null) {
                                int is_finish = info.getIs_finish();
                                // 当前比赛轮次
                                int round = info.getRound();
                                currentRound = round;
                                // 0：开始说  1：说完
                                int curStatus = info.getStatus();
                                // is_finish 0 is treated as the round having ended, and a finished
                                // round 3 switches the label to game over. Any other value
                                // refreshes the round label from currentRound.
                                if (is_finish == 0) {
                                    Log.e("BattleMicActivity", "第" + round + "轮结束");
                                    if (round == 3) {
                                        Log.e("BattleMicActivity", "比赛结束");
                                        roundText.setText(R.string.game_over);
                                    }
                                } else {
                                    updateRoundText();
                                    // 当前说话的选手
                                    String rapperId = info.getRapper_id();
                                    // A rapper_id of -1 means no current speaker; the round-end
                                    // reports send that value.
                                    if (!"-1".equals(rapperId)) {
                                        if (firstUserId.equals(rapperId)) {
                                            if (curStatus == 0) {
                                                Log.e("BattleMicActivity", "第" + round + "轮" + firstNickname + "开始说");
                                            } else {
                                                Log.e("BattleMicActivity", "第" + round + "轮" + firstNickname + "说完");
                                            }
                                        } else {
                                            if (curStatus == 0) {
                                                Log.e("BattleMicActivity", "第" + round + "轮" + secondNickname + "开始说");
                                            } else {
                                                Log.e("BattleMicActivity", "第" + round + "轮" + secondNickname + "说完");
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

    /**
     * Only rounds 1 to 3 have labels; any other value leaves the text as it was.
     */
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
     * 向后台上报比赛状态
     *
     * @param type      "match" 或 "game"
     * @param rapperId  当前说话人 id
     * @param status    0:开始说, 1: 说完
     * @param round     比赛的第几轮
     * @param is_finish is_finish
     */
    private void reportBattleStatus(String type, String rapperId, int status, int round, int is_finish) {
        // "match" sends only is_finish. Any other type also sends speaker, status and round, and
        // then rapperId must parse as a long, since Long.valueOf throws otherwise. The round-end
        // calls pass "-1". A successful "game" report with is_finish 0 is what triggers the
        // round's final tally.
        HashMap<String, Object> params = new HashMap<>(4);
        if ("match".equals(type)) {
            params.put("is_finish", is_finish);
        } else {
            params.put("rapper_id", Long.valueOf(rapperId));
            params.put("status", status);
            params.put("round", round);
            params.put("is_finish", is_finish);
        }
        params.put("type", type);
        reportSubscription = battleApi.postBattleStatus(battleId, params)
                .compose(getRxTransformer())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.showToast(BattleControlActivity.this, "上报battle比赛状态失败");
                    }

                    @Override
                    public void onNext(Object o) {
                        handleResult((HttpResult) o);

                    }

                    public void handleResult(HttpResult response) {
                        // Role 1 ends each round with a "game" report with is_finish 0; the
                        // round's final tally then counts the win (and after round 2 may start
                        // round 3).
                        if ("game".equals(type) && is_finish == 0) {
                            requestVoteResult(round, 100, false);
                        }
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any cancelled result whose request code differs from requestCode (100) closes the battle
        // screen.
        if (this.requestCode != requestCode && resultCode == RESULT_CANCELED) {
            finish();
        }
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        // Login failure only shows a toast; startBattle is not reached, so the screen stays open
        // without a battle.
        if (errorCode == 6208) {
            // 被其他终端踢下线
            String kickTips = getString(R.string.kick_logout);
            Toast.makeText(BattleControlActivity.this, kickTips, Toast.LENGTH_SHORT).show();
        } else if (errorCode == 6200) {
            String errTips = getString(R.string.login_error_timeout);
            Toast.makeText(BattleControlActivity.this, errTips, Toast.LENGTH_SHORT).show();
        } else {
            String errTips = getString(R.string.login_error);
            Toast.makeText(BattleControlActivity.this, errTips, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSuccess() {
        // Login succeeded. The listener is installed before startBattle joins the group, so
        // messages that arrive right after the join are already handled.
        imManager = BattleMessenger.getInstance(getApplicationContext());
        //加入到消息回调监听队列中
        imManager.setMessageListener(new BattleMessenger.ImMessageListener() {
            /**
             * 加群回调
             * @param code
             * @param desc
             */
            @Override
            public void onJoinGroupCallback(int code, String desc) {
                Log.e("BattleMicActivity", "onJoinGroupCallback code " + code + " msg  " + desc);
            }

            /**
             * 推送发送消息回调
             */
            @Override
            public void onSendMsgCallback(int code, TIMMessage timMessage) {
                Log.e("BattleMicActivity", "onSendMsgCallback code " + code + " timMessage  " + timMessage);
                if (timMessage != null) {
                    timMessage.getElement(0);
                }
            }

            /**
             * 接收推送消息
             */
            @Override
            public void onReceiveMsg(int type, ChatSender user, String text) {
                // Message types: 6 and 7 finish the push and play handshakes, 8 carries the
                // "round,phase" texts that keep the stage machines in step, 10 carries a vote
                // percent, and 9 is ignored.
                Log.e("BattleMicActivity", "onReceiveMsg type " + type + " userInfo  " + user.userId + " content " + text);
                if (type == 9) {
                    return;
                }
                // For role 2, only the first type 6 acts, while its resend loop is still set: it
                // stops the loop and starts playing the opponent. Role 1 answers each type 6 with
                // its own type 6 once its push is ready, and starts playing as well.
                if (type == 6) {
                    if (myRole == 2) {
                        if (pushRunnable != null) {
                            pushHandler.removeCallbacks(pushRunnable);
                            pushRunnable = null;
                            pusher.setVideoQuality(5, false, false);
                            livePlayer.startPlay(opponentPlayUrl, 5);
                        }
                    } else if (myRole == 1) {
                        if (!opponentPushReady) {
                            return;
                        }
                        // 推流状态 开始回复
                        imManager.sendCommand(opponentId, 6, "回复");
                        pusher.setVideoQuality(4, false, false);
                        livePlayer.startPlay(opponentPlayUrl, 5);
                    }
                }
                // Same pattern for playback. Role 2 stops its type-7 loop. Role 1, once its player
                // is ready, replies and asks the server to mix the two streams.
                if (type == 7) {
                    if (myRole == 2) {
                        if (playRunnable != null) {
                            playHandler.removeCallbacks(playRunnable);
                            playRunnable = null;
                        }
                    } else if (myRole == 1) {
                        if (!opponentPlayReady) {
                            return;
                        }
                        // 拉流状态 开始回复
                        imManager.sendCommand(opponentId, 7, "回复");
                        requestMix();
                        Log.e("BattleMicActivity", "postMix");
                    }
                }
                if (type == 8) {
                    if (TextUtils.isEmpty(text)) {
                        return;
                    }
                    // The text must contain a comma and its first field must be an integer, or
                    // split and valueOf throw. The first field is the round, except for 比赛结束.
                    String[] split = text.split(",");
                    int value = Integer.valueOf(split[0]);
                    currentPhase = split[1];
                    // For "比赛结束" the first field is the winner (1 or 2), not a round, so the
                    // round and its label stay as they are.
                    if (!"比赛结束".equals(currentPhase)) {
                        currentRound = value;
                        updateRoundText();
                    }
                    // 视角为第二选手时
                    if (myRole == 2) {
                        // The first speaker has started. Role 2 records stage 4, 10 or 15 for
                        // rounds 1, 2 or 3; only role 1 acts when those stages end, so here the
                        // timer just keeps pace.
                        if ("开始".equals(currentPhase)) {
                            switchScene(1, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                }
                            });
                            currentSpeakerId = firstUserId;
                            speechPhase = 1;
                            addChatMessage(R.string.narrate_7, null);
                            if (currentRound == 1) {
                                Log.e("BattleMicActivity", "比赛正式开始，" + firstNickname + "开始说话");
                                stage = 4;
                                countdown.startCountdown(speechDurationMs);
                            } else if (currentRound == 2) {
                                Log.e("BattleMicActivity", "第二轮比赛正式开始，" + firstNickname + "开始说话");
                                stage = 10;
                                countdown.startCountdown(speechDurationMs);
                            } else if (currentRound == 3) {
                                Log.e("BattleMicActivity", "第三轮比赛正式开始，" + firstNickname + "开始说话");
                                stage = 15;
                                countdown.startCountdown(speechDurationMs);
                            }
                        } else if ("结束".equals(currentPhase)) {
                            // The first speaker has finished. Role 2 waits 3 s in stage 6, 11 or
                            // 16, and the end of that wait starts its own speech with the pusher
                            // already unmuted and music playing.
                            switchScene(0, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                }
                            });
                            addChatMessage(0, buildNarration(2, getResources().getString(R.string.narrate_12), secondNickname, getResources().getString(R.string.narrate_13)));
                            if (currentRound == 1) {
                                Log.e("BattleMicActivity", "第一轮，" + firstNickname + "说话结束");
                                Log.e("BattleMicActivity", "3秒后，" + secondNickname + "开始说话");
                                stage = 6;
                                countdown.startCountdown(3000);
                                pusher.setMute(false);
                                pusher.playBGM(bgmPath);
                            } else if (currentRound == 2) {
                                Log.e("BattleMicActivity", "第二轮，" + firstNickname + "说话结束");
                                Log.e("BattleMicActivity", "3秒后，" + secondNickname + "开始说话");
                                stage = 11;
                                countdown.startCountdown(3000);
                                pusher.setMute(false);
                                pusher.playBGM(bgmPath);
                            } else if (currentRound == 3) {
                                Log.e("BattleMicActivity", "第三轮，" + firstNickname + "说话结束");
                                Log.e("BattleMicActivity", "3秒后，" + secondNickname + "开始说话");
                                stage = 16;
                                countdown.startCountdown(3000);
                                pusher.setMute(false);
                                pusher.playBGM(bgmPath);
                            }
                        } else if ("本轮结束".equals(currentPhase)) {
                        } else if ("试麦开始".equals(currentPhase)) {
                            // Skips the client's own echo, judged by sender id. Stage 1 is acted
                            // on only by role 1, so role 2 merely tracks the first mic test.
                            if (!myUserId.equals(user.userId)) {
                                switchScene(1, new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        Log.e("BattleMicActivity", "比赛开始，" + firstNickname + "选手开始试麦");
                                        stage = 1;
                                        countdown.startCountdown(3000);
                                        addChatMessage(0, buildNarration(2, getResources().getString(R.string.narrate_4), firstNickname, getResources().getString(R.string.narrate_5)));
                                    }
                                });
                            }
                        } else if ("试麦结束".equals(currentPhase)) {

                            // After the first mic test, role 2 waits 3 s in stage 20, whose end
                            // starts role 2's own mic test.
                            if (!myUserId.equals(user.userId)) {
                                Log.e("BattleMicActivity", firstNickname + "选手试麦完成");
                                Log.e("BattleMicActivity", "3秒后，" + secondNickname + "试麦");
                                stage = 20;
                                countdown.startCountdown(3000);
                                switchScene(0, new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                    }
                                });
                            }
                        } else if ("比赛结束".equals(currentPhase)) {
                            // The winner field is 1 or 2; any other value announces nothing.
                            if (value == 1) {
                                announceWinner(firstNickname);
                                Log.e("BattleMicActivity", "比赛结束，" + firstNickname + "胜利");
                            } else if (value == 2) {
                                Log.e("BattleMicActivity", "比赛结束，" + secondNickname + "胜利");
                                announceWinner(secondNickname);
                            }

                        }
                    } else if (myRole == 1) {
                        // Role 1 reacts to role 2's phases and reports them to the server, with
                        // the opponent as speaker, status 0 on start or 1 on end, the current
                        // round and is_finish 1.
                        if ("开始".equals(currentPhase)) {
                            switchScene(2, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                }
                            });
                            speechPhase = 3;
                            currentSpeakerId = secondUserId;
                            addChatMessage(R.string.narrate_14, null);
                            if (currentRound == 1) {
                                reportBattleStatus("game", opponentId, 0, 1, 1);
                                Log.e("BattleMicActivity", "第一轮，" + secondNickname + "开始说话");
                                stage = 7;
                                countdown.startCountdown(speechDurationMs);
                            } else if (currentRound == 2) {
                                reportBattleStatus("game", opponentId, 0, 2, 1);
                                Log.e("BattleMicActivity", "第二轮，" + secondNickname + "开始说话");
                                stage = 12;
                                countdown.startCountdown(speechDurationMs);
                            } else if (currentRound == 3) {
                                reportBattleStatus("game", opponentId, 0, 3, 1);
                                Log.e("BattleMicActivity", "第三轮，" + secondNickname + "开始说话");
                                stage = 17;
                                countdown.startCountdown(speechDurationMs);
                            }
                        } else if ("结束".equals(currentPhase)) {
                            // The second speaker has finished. Role 1 opens the vote window in
                            // stage 8, 13 or 18, and the end of that window closes the round.
                            switchScene(0, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                }
                            });
                            speechPhase = 2;
                            addChatMessage(R.string.narrate_15, null);
                            if (currentRound == 1) {
                                reportBattleStatus("game", opponentId, 1, 1, 1);
                                Log.e("BattleMicActivity", "第一轮，" + secondNickname + "说话结束");
                                Log.e("BattleMicActivity", "第一轮结束，大家抓紧投票");
                                stage = 8;
                                countdown.startCountdown(voteDurationMs);
                            } else if (currentRound == 2) {
                                reportBattleStatus("game", opponentId, 1, 2, 1);
                                Log.e("BattleMicActivity", "第二轮，" + secondNickname + "说话结束");
                                Log.e("BattleMicActivity", "第二轮结束，大家抓紧投票");
                                stage = 13;
                                countdown.startCountdown(voteDurationMs);
                            } else if (currentRound == 3) {
                                reportBattleStatus("game", opponentId, 1, 3, 1);
                                Log.e("BattleMicActivity", "第三轮，" + secondNickname + "说话结束");
                                Log.e("BattleMicActivity", "第三轮结束，大家抓紧投票");
                                stage = 18;
                                countdown.startCountdown(voteDurationMs);
                            }
                        } else if ("本轮结束".equals(currentPhase)) {
                        } else if ("试麦开始".equals(currentPhase)) {
                            // The second mic test has started. Stage 2 is acted on only by role 2,
                            // so role 1 just keeps pace.
                            if (!myUserId.equals(user.userId)) {
                                switchScene(2, new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {

                                    }
                                });
                                addChatMessage(0, buildNarration(2, getResources().getString(R.string.narrate_4), secondNickname, getResources().getString(R.string.narrate_5)));
                                Log.e("BattleMicActivity", secondNickname + "开始试麦");
                                stage = 2;
                                countdown.startCountdown(3000);
                            }
                        } else if ("试麦结束".equals(currentPhase)) {
                            // Both mic tests are done. Role 1 unmutes, starts the music and waits
                            // 3 s in stage 3, whose end opens round 1.
                            if (!myUserId.equals(user.userId)) {
                                switchScene(0, new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                    }
                                });
                                Log.e("BattleMicActivity", secondNickname + "试麦完成");

                                pusher.setMute(false);
                                pusher.playBGM(bgmPath);
                                stage = 3;
                                countdown.startCountdown(3000);
                                addChatMessage(R.string.narrate_6, null);
                            }
                        }

                    } else {
                        // 观众视角
                        // 轮次开始
                        if ("开始".equals(currentPhase)) {
                            // The audience decides which contestant a phase refers to by the
                            // sender id: a message from the first speaker maps to the
                            // first-speaker stages, anything else to the second-speaker stages.
                            if (firstUserId.equals(user.userId)) {
                                // 第一选手开始
                                switchScene(1, new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                    }
                                });
                                currentSpeakerId = firstUserId;
                                speechPhase = 1;
                                addChatMessage(R.string.narrate_7, null);
                                if (currentRound == 1) {
                                    Log.e("BattleMicActivity", "比赛正式开始，" + firstNickname + "开始说话");
                                    stage = 4;
                                    countdown.startCountdown(speechDurationMs);
                                } else if (currentRound == 2) {
                                    Log.e("BattleMicActivity", "第二轮比赛正式开始，" + firstNickname + "开始说话");
                                    stage = 10;
                                    countdown.startCountdown(speechDurationMs);
                                } else if (currentRound == 3) {
                                    Log.e("BattleMicActivity", "第三轮比赛正式开始，" + firstNickname + "开始说话");
                                    stage = 15;
                                    countdown.startCountdown(speechDurationMs);
                                }
                            } else {
                                // 第二选手开始
                                switchScene(2, new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                    }
                                });
                                currentSpeakerId = secondUserId;
                                speechPhase = 3;
                                addChatMessage(R.string.narrate_14, null);
                                if (currentRound == 1) {
                                    Log.e("BattleMicActivity", secondNickname + "开始说话");
                                    stage = 7;
                                    countdown.startCountdown(speechDurationMs);
                                } else if (currentRound == 2) {
                                    Log.e("BattleMicActivity", "第二轮" + secondNickname + "开始说话");
                                    stage = 12;
                                    countdown.startCountdown(speechDurationMs);
                                } else if (currentRound == 3) {
                                    Log.e("BattleMicActivity", "第三轮" + secondNickname + "开始说话");
                                    stage = 17;
                                    countdown.startCountdown(speechDurationMs);
                                }
                            }
                            // 选手说话结束
                        } else if ("结束".equals(currentPhase)) {
                            // The audience mirrors the contestants' stages; among their countdown
                            // ends, only stages 5 and 8 act for role 0.
                            switchScene(0, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                }
                            });
                            if (firstUserId.equals(user.userId)) {
                                // 第一选手结束
                                addChatMessage(0, buildNarration(2, getResources().getString(R.string.narrate_12), secondNickname, getResources().getString(R.string.narrate_13)));
                                if (currentRound == 1) {
                                    Log.e("BattleMicActivity", "第一轮，" + firstNickname + "说话结束");
                                } else if (currentRound == 2) {
                                    Log.e("BattleMicActivity", "第二轮，" + firstNickname + "说话结束");
                                } else if (currentRound == 3) {
                                    Log.e("BattleMicActivity", "第三轮，" + firstNickname + "说话结束");
                                }
                            } else {
                                // 第二选手结束
                                speechPhase = 2;
                                addChatMessage(R.string.narrate_15, null);
                                if (currentRound == 1) {
                                    Log.e("BattleMicActivity", "第一轮，" + secondNickname + "说话结束");
                                    Log.e("BattleMicActivity", "第一轮结束，大家抓紧投票");
                                    stage = 8;
                                    countdown.startCountdown(voteDurationMs);
                                } else if (currentRound == 2) {
                                    Log.e("BattleMicActivity", "第二轮，" + secondNickname + "说话结束");
                                    Log.e("BattleMicActivity", "第二轮结束，大家抓紧投票");
                                    stage = 13;
                                    countdown.startCountdown(voteDurationMs);
                                } else if (currentRound == 3) {
                                    Log.e("BattleMicActivity", "第三轮，" + secondNickname + "说话结束");
                                    Log.e("BattleMicActivity", "第三轮结束，大家抓紧投票");
                                    stage = 18;
                                    countdown.startCountdown(voteDurationMs);
                                }
                            }
                        } else if ("本轮结束".equals(currentPhase)) {
                            // 试麦阶段
                        } else if ("试麦开始".equals(currentPhase)) {
                            if (firstUserId.equals(user.userId)) {
                                switchScene(1, new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {

                                    }
                                });
                                addChatMessage(0, buildNarration(2, getResources().getString(R.string.narrate_4), firstNickname, getResources().getString(R.string.narrate_5)));

                                Log.e("BattleMicActivity", "比赛开始，" + firstNickname + "开始试麦");
                                stage = 1;
                                countdown.startCountdown(3000);
                            } else {
                                switchScene(2, new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {

                                    }
                                });
                                addChatMessage(0, buildNarration(2, getResources().getString(R.string.narrate_4), secondNickname, getResources().getString(R.string.narrate_5)));

                                Log.e("BattleMicActivity", secondNickname + "开始试麦");
                                stage = 2;
                                countdown.startCountdown(3000);
                            }


                        } else if ("试麦结束".equals(currentPhase)) {
                            switchScene(0, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                }
                            });
                            // After the first speaker's test the audience waits in stage 2; after
                            // the second speaker's test it waits in stage 3 and shows the round-1
                            // lead-in narration.
                            if (firstUserId.equals(user.userId)) {
                                Log.e("BattleMicActivity", firstNickname + "试麦完成");
                                Log.e("BattleMicActivity", secondNickname + "准备试麦");
                                stage = 2;
                                countdown.startCountdown(3000);
                            } else {
                                Log.e("BattleMicActivity", secondNickname + "试麦完成");
                                stage = 3;
                                countdown.startCountdown(3000);
                                addChatMessage(R.string.narrate_6, null);
                            }
                        } else if ("比赛结束".equals(currentPhase)) {
                            // Same winner handling as for role 2; the audience sees the result
                            // only through this message.
                            if (value == 1) {
                                announceWinner(firstNickname);
                                Log.e("BattleMicActivity", "比赛结束，" + firstNickname + "胜利");
                            } else if (value == 2) {
                                Log.e("BattleMicActivity", "比赛结束，" + secondNickname + "胜利");
                                announceWinner(secondNickname);
                            }
                        }
                    }

                }
                // Type 10 carries the vote percent in its second comma-separated field, for
                // example "x,50". Role 1 is excluded; it fetches each round's final tally after
                // its own round-end report (reportBattleStatus).
                if (type == 10 && !TextUtils.isEmpty(text) && myRole != 1) {
                    String[] dataArr = text.split(",");
                    // The second field must exist and be an integer. requestVoteResult sends it as
                    // a fraction, so 50 becomes 0.5, and only an exact 100 would count a round win
                    // there.
                    votePercent = Integer.valueOf(dataArr[1]);
                    requestVoteResult(currentRound, votePercent, false);
                }
            }

            /**
             * 群组删除提示
             */
            @Override
            public void onGroupDelete() {
                Log.e("BattleMicActivity", "onGroupDelete ");
            }
        });
        startBattle();
    }

    /**
     * Leaves the group and stops everything that could call back into the activity: network
     * subscriptions, the resend loops, the volume loop, the pusher and player, the scene animation
     * and the timer.
     */
    @Override
    protected void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // imManager is null when IM login never succeeded, so there is no group to quit.
        if (imManager != null) {
            imManager.quitGroup(battleId);
        }
        super.onDestroy();
        if (sigSubscription != null && !sigSubscription.isUnsubscribed()) {
            sigSubscription.unsubscribe();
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
        if (usersSubscription != null && !usersSubscription.isUnsubscribed()) {
            usersSubscription.unsubscribe();
        }
        if (voteSubscription != null && !voteSubscription.isUnsubscribed()) {
            voteSubscription.unsubscribe();
        }
        if (statusSubscription != null && !statusSubscription.isUnsubscribed()) {
            statusSubscription.unsubscribe();
        }
        if (resultSubscription != null && !resultSubscription.isUnsubscribed()) {
            resultSubscription.unsubscribe();
        }
        if (reportSubscription != null && !reportSubscription.isUnsubscribed()) {
            reportSubscription.unsubscribe();
        }
        if (pusher != null) {
            pusher.setMute(true);
            pusher.stopBGM();
            pusher.stopPusher();
            pusher.setPushListener(null);
        }
        if (livePlayer != null) {
            livePlayer.stopPlay(true);
            livePlayer.setPlayListener(null);
        }
        // The handler is set to null after clearing it, so a later startVolumeAnimation call
        // cannot restart the loop.
        if (volumeHandler != null) {
            volumeHandler.removeMessages(0);
            volumeHandler = null;
        }
        // The scene swap's end steps use countdown and imManager, so they must not run now.
        if (sceneAnimator != null) {
            // ValueAnimator.cancel also dispatches onAnimationEnd, so the listeners are removed
            // before calling it.
            sceneAnimator.removeAllListeners();
            sceneAnimator.cancel();
        }
        if (countdown != null) {
            countdown.release();
            countdown = null;
        }
    }

    /**
     * 请求混流操作
     */
    private void requestMix() {
        // Called by role 1 when it answers the peer's type-7 message. A code of "0" only shows a
        // toast; failures show an error toast.
        mixSubscription = battleApi.postBattleMix(battleId)
                .compose(getRxTransformer())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.showToast(BattleControlActivity.this, "请求混流失败");
                    }

                    @Override
                    public void onNext(Object o) {
                        handleResult((HttpResult) o);
                    }

                    public void handleResult(HttpResult response) {
                        if (response != null) {
                            String code = response.code;
                            if ("0".equals(code)) {
                                ToastUtils.showToast(BattleControlActivity.this, "混流成功");
                            }
                        }
                    }
                });
    }

    /**
     * Posts one vote for a contestant in the given round, with the round sent as a string. Only a
     * toast reports the outcome; the score display changes through later tallies.
     */
    private void requestVote(String rapperId, final int round) {
        HashMap<String, String> params = new HashMap<>(2);
        params.put("rapper_id", rapperId);
        params.put("round", String.valueOf(round));
        voteSubscription = battleApi.postBattleVote(battleId, params)
                .compose(getRxTransformer())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.showToast(BattleControlActivity.this, "投票失败");
                    }

                    @Override
                    public void onNext(Object o) {
                        handleResult((HttpResult) o);
                    }

                    public void handleResult(HttpResult response) {
                        if (response != null) {
                            String code = response.code;
                            if ("0".equals(code)) {
                                ToastUtils.showToast(BattleControlActivity.this, "投票成功");
                            }
                        }
                    }
                });
    }

    /**
     * Fetches the round's tally, sending percent as a fraction: 100 is sent as 1.0 and 50 as 0.5.
     * Every successful call updates the score bar and score images, but only percent 100 changes
     * the win counts, and only role 1 acts on them.
     */
    private void requestVoteResult(final int round, final int percent, final boolean showToast) {
        HashMap<String, String> params = new HashMap<>(2);
        params.put("round", String.valueOf(round));
        params.put("percent", String.valueOf((float) (percent / 100.0)));
        voteSubscription = battleApi.getBattleVotes(battleId, params)
                .compose(getRxTransformer())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.showToast(BattleControlActivity.this, "获取投票结果失败");
                    }

                    @Override
                    public void onNext(Object o) {
                        handleResult((HttpResult) o);
                    }

                    public void handleResult(HttpResult<VotesInfo> response) {
                        if (response != null) {
                            String code = response.code;
                            if ("0".equals(code)) {
                                // The list needs two entries. The first entry's user_id decides
                                // which count belongs to which contestant, and a tie goes to
                                // whoever is listed first. Example: first entry is the second
                                // speaker with 10 votes against 10, so secondWins goes up.
                                List<VotesInfo.Vote> vote_list = response.getData().getVote_list();
                                VotesInfo.Vote one = vote_list.get(0);
                                VotesInfo.Vote two = vote_list.get(1);
                                String voteResultUserId = one.getUser_id();
                                int voteResultOne = one.getVote();
                                int voteResultTwo = two.getVote();
                                // percent 为 100 时统计本轮胜负

                                if (firstUserId.equals(voteResultUserId)) {
                                    // 第一条结果属于第一选手
                                    if (percent == 100) {
                                        if (voteResultOne >= voteResultTwo) {
                                            // 票数不少于第二选手，第一选手加胜
                                            firstWins++;
                                        } else {
                                            // 否则第二选手加胜
                                            secondWins++;
                                        }
                                    }
                                    // In both branches the bar takes the first speaker's count
                                    // first.
                                    scoreBar.setScores(voteResultOne, voteResultTwo);
                                } else {
                                    scoreBar.setScores(voteResultTwo, voteResultOne);
                                    if (percent == 100) {
                                        if (voteResultOne >= voteResultTwo) {
                                            secondWins++;
                                        } else {
                                            firstWins++;
                                        }
                                    }
                                }
                                scoreImage.setImageResource(ListUtil.getScoreImage(firstWins, secondWins));
                                scoreImageAlt.setImageResource(ListUtil.getScoreImage(firstWins, secondWins));
                                if (scoreImageThird != null) {
                                    scoreImageThird.setImageResource(ListUtil.getScoreImage(firstWins, secondWins));
                                }
                                // Role 1 decides the match. Two round wins broadcast 比赛结束 with
                                // winner 1 or 2, report the match as finished and narrate the
                                // winner. Otherwise a round-2 tally schedules round 3 after 2 s
                                // (stage 14). Example: 1–1 after round 2 leads to round 3, while
                                // 2–0 ends the match.
                                if (myRole == 1) {
                                    if (firstWins >= 2) {
                                        imManager.sendText(ListUtil.buildMessage(messageBuilder, 1, "比赛结束"));
                                        reportBattleStatus("match", "-1", -1, -1, 0);
                                        announceWinner(firstNickname);
                                    } else if (secondWins >= 2) {
                                        imManager.sendText(ListUtil.buildMessage(messageBuilder, 2, "比赛结束"));
                                        reportBattleStatus("match", "-1", -1, -1, 0);
                                        announceWinner(secondNickname);
                                    } else {
                                        if (round == 2) {
                                            addChatMessage(R.string.narrate_18, null);
                                            Log.e("BattleMicActivity", "第三轮比赛倒计时");
                                            stage = 14;
                                            countdown.startCountdown(2000);
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
    }

    private void setupCountdownListener() {
        // Each case acts only for the role that owns that step. The owner animates the scene,
        // broadcasts the phase and arms the next countdown, while the peer reaches its next stage
        // from onReceiveMsg.
        countdown.setOnCountdownEndListener(new BattleCountdown.CountdownEndListener() {
            @Override
            public void onCountdownEnd(BattleCountdown view) {
                switch (stage) {
                    // 比赛开始倒计时结束
                    case 0:
                        // Role 1's start timer: it moves to the first-speaker layout and, once the
                        // animation ends, announces its mic test and gives it 3 s in stage 1.
                        if (myRole == 1) {
                            switchScene(1, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    imManager.sendText(ListUtil.buildMessage(messageBuilder, 1, "试麦开始"));
                                    Log.e("BattleMicActivity", "比赛开始，" + firstNickname + "开始试麦");
                                    stage = 1;
                                    countdown.startCountdown(3000);
                                }
                            });
                            addChatMessage(0, buildNarration(2, getResources().getString(R.string.narrate_4), firstNickname, getResources().getString(R.string.narrate_5)));

                        }
                        break;
                    // 第一位选手试麦倒计时结束
                    case 1:
                        // Role 1's mic test is over: it returns to the split view and, after the
                        // animation, announces 试麦结束 and mutes; role 2 then waits in stage 20.
                        if (myRole == 1) {
                            switchScene(0, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    imManager.sendText(ListUtil.buildMessage(messageBuilder, 1, "试麦结束"));
                                    Log.e("BattleMicActivity", firstNickname + "试麦完成");
                                    pusher.setMute(true);
                                }
                            });
                        }
                        break;
                    case 2:
                        // Role 2's mic test is over: it mutes, announces 试麦结束 and shows the
                        // round-1 lead-in. Role 1 receives that message and moves to stage 3.
                        if (myRole == 2) {
                            switchScene(0, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    Log.e("BattleMicActivity", secondNickname + "试麦完成");
                                    pusher.setMute(true);
                                    imManager.sendText(ListUtil.buildMessage(messageBuilder, 1, "试麦结束"));
                                    addChatMessage(R.string.narrate_6, null);
                                }
                            });
                        }
                        break;
                    // 第二选手试麦完成，第一轮开始
                    case 3:
                        // Role 1 sets round 1, reports itself speaking with status 0 and
                        // broadcasts 开始 for round 1, which puts the peer into stage 4 as well.
                        if (myRole == 1) {
                            currentRound = 1;
                            updateRoundText();
                            switchScene(1, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    reportBattleStatus("game", myUserId, 0, 1, 1);
                                    imManager.sendText(ListUtil.buildMessage(messageBuilder, 1, "开始"));
                                    Log.e("BattleMicActivity", "比赛正式开始，" + firstNickname + "开始说话");
                                    stage = 4;
                                    countdown.startCountdown(speechDurationMs);
                                    currentSpeakerId = firstUserId;
                                    speechPhase = 1;
                                    addChatMessage(R.string.narrate_7, null);
                                }
                            });
                        }
                        break;
                    case 4:
                        // Role 1's first speech is over. It reports status 1, broadcasts 结束, mutes
                        // and stops the music, and waits 3 s in stage 6, which role 1 does not act
                        // on.
                        if (myRole == 1) {
                            Log.e("BattleMicActivity", "第一轮，" + firstNickname + "说话结束");
                            reportBattleStatus("game", myUserId, 1, 1, 1);
                            imManager.sendText(ListUtil.buildMessage(messageBuilder, 1, "结束"));
                            // 3 秒后第二选手说话
                            addChatMessage(0, buildNarration(2, getResources().getString(R.string.narrate_12), secondNickname, getResources().getString(R.string.narrate_13)));
                            Log.e("BattleMicActivity", "3秒后，" + secondNickname + "开始说话");
                            stage = 6;
                            countdown.startCountdown(3000);
                            pusher.setMute(true);
                            pusher.stopBGM();
                            switchScene(0, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                }
                            });
                        }
                        break;
                    case 5:
                        // Acts for every role: it only moves to stage 6 after another 3 s.
                        Log.e("BattleMicActivity", "3秒后，" + secondNickname + "开始说话");
                        stage = 6;
                        countdown.startCountdown(3000);
                        break;
                    // 第二选手说话开始
                    case 6:
                        if (myRole == 1) {
                        } else if (myRole == 2) {
                            // Role 2 takes the stage after the 3 s gap: it switches to the
                            // second-speaker layout, then broadcasts 开始 and starts its own speech
                            // timer in stage 7.
                            switchScene(2, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    Log.e("BattleMicActivity", secondNickname + "开始说话");
                                    addChatMessage(R.string.narrate_14, null);
                                    speechPhase = 3;
                                    imManager.sendText(ListUtil.buildMessage(messageBuilder, 1, "开始"));
                                    stage = 7;
                                    countdown.startCountdown(speechDurationMs);
                                    currentSpeakerId = secondUserId;
                                }
                            });
                        }
                        break;
                    case 7:
                        if (myRole == 1) {

                        } else if (myRole == 2) {
                            // Role 2's round-1 speech is over. It mutes, returns to the split
                            // view, broadcasts 结束 and opens the vote window; role 1 does the same
                            // when it receives that message.
                            pusher.setMute(true);
                            pusher.stopBGM();
                            switchScene(0, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    Log.e("BattleMicActivity", "第一轮，" + secondNickname + "说话结束");
                                    Log.e("BattleMicActivity", "第一轮结束，大家抓紧投票");
                                    addChatMessage(R.string.narrate_15, null);
                                    imManager.sendText(ListUtil.buildMessage(messageBuilder, 1, "结束"));
                                    stage = 8;
                                    countdown.startCountdown(voteDurationMs);
                                    speechPhase = 2;
                                }
                            });
                        }
                        break;
                    // 第一轮投票结束
                    case 8:
                        // The round-1 vote is over. Role 1 broadcasts 本轮结束 and reports is_finish
                        // 0, whose success fetches the full tally and counts the win. Every role
                        // then waits 2 s in stage 9.
                        if (myRole == 1) {
                            imManager.sendText(ListUtil.buildMessage(messageBuilder, 1, "本轮结束"));
                            reportBattleStatus("game", "-1", -1, 1, 0);
                            Log.e("BattleMicActivity", "第一轮结束");
                            speechPhase = 0;
                            pusher.setMute(false);
                            pusher.playBGM(bgmPath);
                        }
                        addChatMessage(R.string.narrate_17, null);
                        Log.e("BattleMicActivity", "第二轮比赛倒计时");
                        stage = 9;
                        countdown.startCountdown(2000);
                        break;
                    case 9:
                        // Role 1 opens round 2; from here the broadcasts carry round number 2.
                        if (myRole == 1) {
                            currentRound = 2;
                            updateRoundText();
                            switchScene(1, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    imManager.sendText(ListUtil.buildMessage(messageBuilder, 2, "开始"));
                                    Log.e("BattleMicActivity", "第二轮比赛正式开始，" + firstNickname + "开始说话");
                                    addChatMessage(R.string.narrate_7, null);
                                    stage = 10;
                                    countdown.startCountdown(speechDurationMs);
                                    currentSpeakerId = firstUserId;
                                    speechPhase = 1;
                                }
                            });
                        }
                        break;
                    case 10:
                        // Role 1's round-2 speech ends. Role 2 receives the 结束 message and waits
                        // in stage 11 before it speaks.
                        if (myRole == 1) {
                            Log.e("BattleMicActivity", "第二轮，" + firstNickname + "说话结束");
                            imManager.sendText(ListUtil.buildMessage(messageBuilder, 2, "结束"));
                            addChatMessage(0, buildNarration(2, getResources().getString(R.string.narrate_12), secondNickname, getResources().getString(R.string.narrate_13)));
                            pusher.setMute(true);
                            pusher.stopBGM();
                            switchScene(0, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                }
                            });
                        }
                        break;
                    case 11:
                        if (myRole == 1) {

                        } else if (myRole == 2) {
                            // Role 2 starts its round-2 speech and broadcasts 开始 for round 2.
                            switchScene(2, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    Log.e("BattleMicActivity", secondNickname + "开始说话");
                                    addChatMessage(R.string.narrate_14, null);
                                    speechPhase = 3;
                                    imManager.sendText(ListUtil.buildMessage(messageBuilder, 2, "开始"));
                                    stage = 12;
                                    countdown.startCountdown(speechDurationMs);
                                    currentSpeakerId = secondUserId;
                                }
                            });
                        }
                        break;
                    case 12:
                        if (myRole == 1) {

                        } else if (myRole == 2) {
                            // Role 2's round-2 speech is over: it mutes, broadcasts 结束 and opens
                            // the vote window.
                            switchScene(0, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                }
                            });
                            pusher.setMute(true);
                            pusher.stopBGM();
                            addChatMessage(R.string.narrate_15, null);
                            Log.e("BattleMicActivity", "第二轮，" + secondNickname + "说话结束");
                            Log.e("BattleMicActivity", "第二轮结束，大家抓紧投票");
                            imManager.sendText(ListUtil.buildMessage(messageBuilder, 2, "结束"));
                            stage = 13;
                            countdown.startCountdown(voteDurationMs);
                            speechPhase = 2;
                        }
                        break;
                    // 第二轮投票结束
                    case 13:
                        // The round-2 vote is over. The is_finish 0 report leads to the tally,
                        // which either ends the match or schedules stage 14.
                        if (myRole == 1) {
                            imManager.sendText(ListUtil.buildMessage(messageBuilder, 2, "本轮结束"));
                            Log.e("BattleMicActivity", "第二轮结束");
                            reportBattleStatus("game", "-1", -1, 2, 0);
                            pusher.setMute(false);
                            pusher.playBGM(bgmPath);
                            speechPhase = 0;
                        }
                        break;
                    // 第三轮开始
                    case 14:
                        // Role 1 opens round 3; the broadcasts now carry round number 3.
                        if (myRole == 1) {
                            currentRound = 3;
                            updateRoundText();
                            switchScene(1, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    imManager.sendText(ListUtil.buildMessage(messageBuilder, 3, "开始"));
                                    Log.e("BattleMicActivity", "第三轮比赛正式开始，" + firstNickname + "开始说话");
                                    addChatMessage(R.string.narrate_7, null);
                                    stage = 15;
                                    countdown.startCountdown(speechDurationMs);
                                    currentSpeakerId = firstUserId;
                                    speechPhase = 1;
                                }
                            });
                        }
                        break;
                    // 第一选手结束
                    case 15:
                        // Role 1's round-3 speech ends; role 2 waits in stage 16 on receiving the
                        // 结束 message.
                        if (myRole == 1) {
                            Log.e("BattleMicActivity", "第三轮，" + firstNickname + "说话结束");
                            imManager.sendText(ListUtil.buildMessage(messageBuilder, 3, "结束"));
                            pusher.setMute(true);
                            pusher.stopBGM();
                            addChatMessage(0, buildNarration(2, getResources().getString(R.string.narrate_12), secondNickname, getResources().getString(R.string.narrate_13)));
                            switchScene(0, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                }
                            });
                        }
                        break;
                    // 第二选手开始
                    case 16:
                        // Role 2 starts its round-3 speech.
                        if (myRole == 1) {

                        } else if (myRole == 2) {
                            switchScene(2, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    Log.e("BattleMicActivity", secondNickname + "开始说话");
                                    addChatMessage(R.string.narrate_14, null);
                                    imManager.sendText(ListUtil.buildMessage(messageBuilder, 3, "开始"));
                                    stage = 17;
                                    countdown.startCountdown(speechDurationMs);
                                    currentSpeakerId = secondUserId;
                                    speechPhase = 3;
                                }
                            });
                        }
                        break;
                    // 第二选手说完
                    case 17:
                        // Role 2's round-3 speech is over: it mutes, broadcasts 结束 and opens the
                        // final vote window.
                        if (myRole == 1) {

                        } else if (myRole == 2) {
                            switchScene(0, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                }
                            });
                            pusher.setMute(true);
                            pusher.stopBGM();
                            addChatMessage(R.string.narrate_15, null);
                            Log.e("BattleMicActivity", "第三轮，" + secondNickname + "说话结束");
                            Log.e("BattleMicActivity", "第三轮结束，大家抓紧投票");
                            imManager.sendText(ListUtil.buildMessage(messageBuilder, 3, "结束"));
                            stage = 18;
                            countdown.startCountdown(voteDurationMs);
                            speechPhase = 2;
                        }
                        break;
                    // 第三轮投票结束
                    case 18:
                        // The final vote is over. Each full tally adds exactly one win, so once
                        // the first three tallies have been counted one contestant has at least
                        // two and the tally handler ends the match.
                        if (myRole == 1) {
                            imManager.sendText(ListUtil.buildMessage(messageBuilder, 3, "本轮结束"));
                            Log.e("BattleMicActivity", "第三轮结束");
                            reportBattleStatus("game", "-1", -1, 3, 0);
                        }
                        break;
                    case 20:
                        // After the first speaker's test, role 2 switches to its own layout,
                        // starts its mic test in stage 2 and broadcasts 试麦开始.
                        if (myRole == 2) {
                            switchScene(2, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    Log.e("BattleMicActivity", secondNickname + "开始试麦");
                                    stage = 2;
                                    countdown.startCountdown(3000);
                                    imManager.sendText(ListUtil.buildMessage(messageBuilder, 1, "试麦开始"));
                                }
                            });
                            addChatMessage(0, buildNarration(2, getResources().getString(R.string.narrate_4), secondNickname, getResources().getString(R.string.narrate_5)));

                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Adds the winner line, then a closing line. When islast is 1 the closing line depends on the
     * match kind; when there is no next match it is narrate_21; otherwise, including when
     * extraInfo is null, it is narrate_20.
     */
    private void announceWinner(String winnerName) {
        Log.e("BattleMicActivity", "公布结果");
        addChatMessage(0, buildNarration(2, getResources().getString(R.string.narrate_19), winnerName, ""));
        if (extraInfo != null && extraInfo.getIslast() == 1) {
            if ("积分赛".equals(extraInfo.getDesc())) {
                addChatMessage(R.string.narrate_22, null);
            } else if ("淘汰赛".equals(extraInfo.getDesc())) {
                addChatMessage(R.string.narrate_25, null);
            } else if ("半决赛".equals(extraInfo.getDesc())) {
                addChatMessage(R.string.narrate_26, null);
            }
        } else if (extraInfo != null && extraInfo.getNext() == null) {
            addChatMessage(R.string.narrate_21, null);
        } else {
            addChatMessage(R.string.narrate_20, null);
        }

    }

    /**
     * Measures window positions once after layout. Example: midHead at x=500 and firstHead at
     * x=100 give headOffsetX 400; headRight 60 px wide and secondHead 120 px give headScaleRatio
     * 0.5.
     */
    private void measureHeads() {
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        int[] midValue = new int[2];
        int[] headOneValue = new int[2];
        midHead.getLocationInWindow(midValue);
        // 第一选手头像位置
        firstHead.getLocationInWindow(headOneValue);
        headOffsetX = midValue[0] - headOneValue[0];
        headTwoWidth = secondHead.getWidth();
        headRightWidth = headRight.getWidth();
        // 右侧头像与第二选手头像的位置
        headRight.getLocationInWindow(midValue);
        secondHead.getLocationInWindow(headOneValue);
        // Compares centres rather than corners, so half widths are added; the vertical offset also
        // uses half the widths.
        double leftTwoCenter = midValue[0] + (headRightWidth / 2.0) - (headOneValue[0] + (headTwoWidth / 2.0));
        headCenterOffsetX = (int) (leftTwoCenter);
        double topTwoCenter = midValue[1] + (headRightWidth / 2.0) - (headOneValue[1] + (headTwoWidth / 2.0));
        headCenterOffsetY = (int) topTwoCenter;
        headScaleRatio = (float) (headRightWidth * 1.0 / headTwoWidth);
    }

    /**
     * Mode 1 puts the first speaker in focus: the main layout keeps scale 1 and slides toward the
     * centre, while the sub layout shrinks to headScaleRatio and moves to the side slot. Mode 2 is
     * the mirror. Any other mode returns both layouts to scale 1 with no offset and shows the
     * split view. The listener runs when the 1 s main scale animation ends.
     */
    private void switchScene(int mode, Animator.AnimatorListener listener) {
        if (mode == 1) {
            scoreBarContainer.setVisibility(View.GONE);
            vsIcon.setVisibility(View.INVISIBLE);
            scoreImage.setVisibility(View.INVISIBLE);
            voteMainIcon.setVisibility(View.INVISIBLE);
            voteSubIcon.setVisibility(View.INVISIBLE);
            animateSwap(mainLayout, 1, headOffsetX, 0, subLayout, headScaleRatio, headCenterOffsetX, headCenterOffsetY, listener);
            // The contestant who is speaking sees the drop-mic icon on the centre button; everyone
            // else gets vote icons that reflect their stored vote for this round.
            if (myRole == 1) {
                voteMidIcon.setImageResource(R.mipmap.ic_drop_mic);
            } else {
                // A stored vote applies only when the sign saved for this round equals one rebuilt
                // from round, user, battle and session time. That sign is also the settings key
                // under which the voted user id is stored.
                String builtSign = ListUtil.buildSign(tokenBuilder, currentRound, myUserId, battleId, sessionTime);
                if (builtSign.equals(settings.getVoteSign(currentRound))) {
                    String user = settings.getString(builtSign);
                    // 之前投的是第二选手
                    if (user.equals(secondUserId)) {
                        voteMidIcon.setImageResource(R.mipmap.ic_vote_unclick_gray);
                        voteSubIcon.setImageResource(R.mipmap.ic_vote_click);
                        voteMainIcon.setImageResource(R.mipmap.ic_vote_unclick_gray);
                    } else {
                        voteMidIcon.setImageResource(R.mipmap.ic_vote_click);
                        voteMainIcon.setImageResource(R.mipmap.ic_vote_click);
                        voteSubIcon.setImageResource(R.mipmap.ic_vote_unclick_gray);
                    }
                } else {
                    voteMidIcon.setImageResource(R.mipmap.ic_vote_unclick);
                }
            }
        } else if (mode == 2) {
            scoreBarContainer.setVisibility(View.GONE);
            vsIcon.setVisibility(View.INVISIBLE);
            scoreImage.setVisibility(View.INVISIBLE);
            voteSubIcon.setVisibility(View.INVISIBLE);
            voteMainIcon.setVisibility(View.INVISIBLE);
            animateSwap(mainLayout, headScaleRatio, -headCenterOffsetX, headCenterOffsetY, subLayout, 1, -headOffsetX, 0, listener);
            if (myRole == 2) {
                voteMidIcon.setImageResource(R.mipmap.ic_drop_mic);
            } else {
                String builtSign = ListUtil.buildSign(tokenBuilder, currentRound, myUserId, battleId, sessionTime);
                if (builtSign.equals(settings.getVoteSign(currentRound))) {
                    String user = settings.getString(builtSign);
                    // 之前投的是第二选手
                    if (user.equals(secondUserId)) {
                        voteMidIcon.setImageResource(R.mipmap.ic_vote_click);
                        voteSubIcon.setImageResource(R.mipmap.ic_vote_click);
                        voteMainIcon.setImageResource(R.mipmap.ic_vote_unclick_gray);
                    } else {
                        voteMidIcon.setImageResource(R.mipmap.ic_vote_unclick_gray);
                        voteMainIcon.setImageResource(R.mipmap.ic_vote_click);
                        voteSubIcon.setImageResource(R.mipmap.ic_vote_unclick_gray);
                    }
                } else {
                    voteMidIcon.setImageResource(R.mipmap.ic_vote_unclick);
                }
            }
        } else {
            // 显示两个选手的底色
            blueIcon.setVisibility(View.VISIBLE);
            redIcon.setVisibility(View.VISIBLE);
            // 隐藏麦克风图标
            rightFrame.setVisibility(View.INVISIBLE);
            middleLayout.setVisibility(View.INVISIBLE);
            leftFrame.setVisibility(View.INVISIBLE);
            voteMainIcon.setVisibility(View.VISIBLE);
            voteSubIcon.setVisibility(View.VISIBLE);
            // 显示分数条
            scoreBarContainer.setVisibility(View.VISIBLE);
            vsIcon.setVisibility(View.VISIBLE);
            scoreImage.setVisibility(View.VISIBLE);
            leftLayout.setVisibility(View.INVISIBLE);
            rightLayout.setVisibility(View.INVISIBLE);
            mainLayout.setVisibility(View.VISIBLE);
            subLayout.setVisibility(View.VISIBLE);
            // 动画相关处理
            stopVolumeAnimation();
            animateSwap(mainLayout, 1, 0, 0, subLayout, 1, 0, 0, listener);
        }
        // The audience also refreshes the two side vote buttons from the stored vote, including in
        // the split view.
        if (myRole != 2 && myRole != 1) {
            String builtSign = ListUtil.buildSign(tokenBuilder, currentRound, myUserId, battleId, sessionTime);
            if (builtSign.equals(settings.getVoteSign(currentRound))) {
                String user = settings.getString(builtSign);
                // 之前投的是第二选手
                if (user.equals(secondUserId)) {
                    voteSubIcon.setImageResource(R.mipmap.ic_vote_click);
                    voteMainIcon.setImageResource(R.mipmap.ic_vote_unclick_gray);
                } else {
                    voteMainIcon.setImageResource(R.mipmap.ic_vote_click);
                    voteSubIcon.setImageResource(R.mipmap.ic_vote_unclick_gray);
                }
            }

        }
    }

    /**
     * Bars are generated on the first call only. Each call sends one message, and the handler then
     * keeps reposting itself every 50 ms until stopVolumeAnimation removes the pending message.
     */
    private void startVolumeAnimation() {
        if (!volumeBarsFilled) {
            volumeBarsFilled = true;
            // 随机生成音量等级
            for (int i = 0; i < volumeSteps; i++) {
                // Each bar height is a random value in [0, volumeSteps).
                volumeLevels.add(random.nextInt(volumeSteps));
            }
            volumeView.setList(volumeLevels);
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


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                finish();
                break;
            case R.id.iv_vote_mid:
                // 投票给当前说话的选手
                if (currentSpeakerId != null) {
                    requestVote(currentSpeakerId, currentRound);
                }
                break;
            case R.id.tv_main_win:
                // 最终胜利者
                imManager.sendText(ListUtil.buildMessage(messageBuilder, 1, "比赛结束"));
                reportBattleStatus("match", "-1", -1, -1, 0);
                break;
            case R.id.tv_sub_win:
                imManager.sendText(ListUtil.buildMessage(messageBuilder, 2, "比赛结束"));
                reportBattleStatus("match", "-1", -1, -1, 0);
                break;
            case R.id.iv_vote_main:
                requestVote(firstUserId, currentRound);
                break;
            case R.id.iv_vote_sub:
                requestVote(secondUserId, currentRound);
                break;
            default:
                break;
        }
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

    private TXLivePlayer livePlayer;
    private TXLivePusher pusher;
    private List<Integer> scoreHistory;
    private List<String> messageTexts;

    /**
     * Each message schedules the next one 50 ms later, then draws a random level below volumeSteps
     * dp converted to pixels.
     */
    private Handler volumeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            volumeHandler.sendEmptyMessageDelayed(0, 50);
            volumeView.setVolume(random.nextInt(ViewUtils.dp2px(BattleControlActivity.this, volumeSteps)));
        }
    };

    private void loadOnlineUsers() {
        // Failure is only logged. On success the same users go into both lists.
        usersSubscription = battleApi.getUsers("api/users/soulsense")
                .compose(getRxTransformer())
                .subscribe(new Subscriber() {

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("BattleMicActivity", "e " + e.toString());
                    }

                    @Override
                    public void onNext(Object o) {
                        handleUsers((List) o);
                    }

                    public void handleUsers(List<UserInfo> list) {
                        if (ListUtil.isNotEmpty(list)) {
                            users.addAll(list);
                            userSnapshot.addAll(list);
                        }
                    }
                });
    }

    // ============================涉及动画的场景切换 start==============================

    private Animator sceneAnimator;
    /**
     * Pose the main layout was last animated to. animateSwap starts from it, so a new swap
     * continues from the current pose instead of jumping.
     */
    private float mainScale = 1.0f;
    private float mainTranslateX = 0.0f;
    private float mainTranslateY = 0.0f;

    /**
     * Same as above for the sub layout.
     */
    private float subScale = 1.0f;
    private float subTranslateX = 0.0f;
    private float subTranslateY = 0.0f;
    private boolean volumeActive = true;

    /**
     * Starts six 1 s animators in parallel, covering scale, X and Y for each view, from the stored
     * pose to the targets, then stores the targets. The values reach the views through the update
     * listeners.
     */
    public void animateSwap(final View mainView, final float firstScale, final float firstTranslateX, final float firstTranslateY, final View subView, final float subScale,
                            final float subTranslateX, final float subTranslateY, Animator.AnimatorListener listener) {
        ObjectAnimator scaleMainAnima = ObjectAnimator.ofFloat(mainView, "", mainScale, firstScale).setDuration(1000);
        scaleMainAnima.start();
        scaleMainAnima.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedValue = (float) animation.getAnimatedValue();
                mainView.setScaleX(animatedValue);
                mainView.setScaleY(animatedValue);
            }
        });
        // The caller's listener is attached to this animator only. sceneAnimator keeps a reference
        // so onDestroy can detach it.
        scaleMainAnima.addListener(listener);
        sceneAnimator = scaleMainAnima;
        ValueAnimator mainTranslateXAnimator = ValueAnimator.ofFloat(mainTranslateX, firstTranslateX);
        mainTranslateXAnimator.setDuration(1000).start();
        mainTranslateXAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                mainView.setTranslationX(value);
            }
        });
        // When the main slide ends, the spotlight layout replaces the two panels. Mode 0 passes
        // scale 1 for both views and is skipped here.
        mainTranslateXAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // 两位选手都恢复原始大小时不处理
                if (firstScale != 1 || subScale != 1) {
                    // A sub-layout scale of 1 means mode 2: the second speaker's avatar goes to
                    // the centre and the first speaker's to the left slot. Otherwise (mode 1) the
                    // first speaker is centred and the second moves to the right slot.
                    if (subScale == 1) {
                        // 第二选手正常显示，第一选手挂麦
                        rightFrame.setVisibility(View.INVISIBLE);
                        middleLayout.setVisibility(View.VISIBLE);
                        leftLayout.setVisibility(View.VISIBLE);
                        startVolumeAnimation();
                        midIcon.setImageResource(R.mipmap.ic_head_blue);
                        GlideUtils.loadCircleImage(BattleControlActivity.this, secondAvatarUrl, midHead, R.mipmap.ic_default_circle_head);
                        GlideUtils.loadCircleImage(BattleControlActivity.this, firstAvatarUrl, headLeft, R.mipmap.ic_default_circle_head);
                        leftFrame.setVisibility(View.VISIBLE);
                        blueIcon.setVisibility(View.INVISIBLE);
                        mainLayout.setVisibility(View.INVISIBLE);
                    } else {
                        // 第一选手正常显示，第二选手挂麦
                        rightFrame.setVisibility(View.VISIBLE);
                        middleLayout.setVisibility(View.VISIBLE);
                        rightLayout.setVisibility(View.VISIBLE);
                        startVolumeAnimation();
                        GlideUtils.loadCircleImage(BattleControlActivity.this, firstAvatarUrl, midHead, R.mipmap.ic_default_circle_head);
                        GlideUtils.loadCircleImage(BattleControlActivity.this, secondAvatarUrl, headRight, R.mipmap.ic_default_circle_head);
                        midIcon.setImageResource(R.mipmap.ic_head_red);
                        leftFrame.setVisibility(View.INVISIBLE);
                        redIcon.setVisibility(View.INVISIBLE);
                        subLayout.setVisibility(View.INVISIBLE);
                    }
                }

            }
        });
        ValueAnimator mainTranslateYAnimator = ValueAnimator.ofFloat(mainTranslateY, firstTranslateY);
        mainTranslateYAnimator.setDuration(1000).start();
        mainTranslateYAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                mainView.setTranslationY(value);
            }
        });

        // this.subScale is the stored starting pose; the bare name is the target parameter.
        ObjectAnimator scaleSubAnimator = ObjectAnimator.ofFloat(subView, "", this.subScale, subScale).setDuration(1000);
        scaleSubAnimator.start();
        scaleSubAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedValue = (float) animation.getAnimatedValue();
                subView.setScaleX(animatedValue);
                subView.setScaleY(animatedValue);
            }
        });
        ValueAnimator subTranslateXAnimator = ValueAnimator.ofFloat(this.subTranslateX, subTranslateX);
        subTranslateXAnimator.setDuration(1000).start();
        subTranslateXAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                subView.setTranslationX(value);
            }
        });
        ValueAnimator subTranslateYAnimator = ValueAnimator.ofFloat(this.subTranslateY, subTranslateY);
        subTranslateYAnimator.setDuration(1000).start();
        subTranslateYAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                subView.setTranslationY(value);
            }
        });
        // The targets are stored right after the animators start, so the next call animates from
        // them.
        this.mainScale = firstScale;
        this.mainTranslateX = firstTranslateX;
        this.mainTranslateY = firstTranslateY;

        this.subScale = subScale;
        this.subTranslateX = subTranslateX;
        this.subTranslateY = subTranslateY;
    }
    // ============================涉及动画的场景切换 end==============================
}
