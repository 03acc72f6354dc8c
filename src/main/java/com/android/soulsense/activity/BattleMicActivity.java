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
import com.android.soulsense.chat.socket.BattleMessenger;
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

/**
 * Screen for a live mic battle. It handles its own view clicks and receives Weibo share callbacks.
 * Most timed behaviour runs as self-rescheduling Handler loops declared below.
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
    private GunPopup gunPopup;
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
    private String user2Name;
    private String currentUserId;
    private int role;
    private int stage;
    private boolean finished;
    private boolean voteLocked;
    private BattleCountdown countdown2;
    private BattleCountdown countdownTemp;
    private long timestamp;
    private int percent;
    private String shareTitle;
    private String shareTargetId;
    private String votedUser;
    private StringBuilder signBuffer;
    private View leftView;
    private int voteCountA;
    private int voteCountB;
    private boolean countdownDone;
    private String avatarA;
    private String avatarB;
    private FinishDialog finishDialog;
    private VolumeView volumeView;
    private boolean replyPending;
    private boolean mixPending;
    private int retryCount;
    private Runnable startPlayTask;
    private Runnable postMixTask;
    private int useGiftId;
    private List<Integer> giftIds;
    private List<String> giftNames;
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
    private long lastSpeakTime;
    private View battleView;
    private String eventType;
    private String groupId;
    private String shareType;
    private AppPreferences voteStore;
    private int leftOffsetX;
    private int leftOffsetY;
    private int rightOffsetX;
    private int rightOffsetY;
    private int vsHeadWidth;
    private int rightHeadWidth;
    private int midHeadWidth;
    private int midHeadHeight;
    private float leftScale;
    private float rightScale;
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
    private Subscription pollSubscription;
    private Subscription usersSubscription;
    private Subscription resultSubscription;
    private Subscription alertSubscription;
    private Subscription confirmSubscription;
    private ApiService apiClient;
    private BattleMessenger battleMessenger;
    private String battleId;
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
    private int countdown = 20;
    private int matchDuration = 45000;
    private int countdownDuration = 20000;
    private int pauseDuration = 6000;
    private float bgmVolume = 0.5f;
    private float bgmVolume2 = 0.85f;
    private float micVolume = 2.0f;
    private String firstPlayerResult = "";
    private String opponentAvatarUrl = "";

    /**
     * Audio recording, external storage writes and phone state are dangerous permissions on
     * Android 6.0 and later, so they must be granted at runtime.
     */
    private String[] permissions = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    };

    /**
     * These Handlers are created during field initialisation, which runs on the main thread, so
     * they bind to the main Looper. That is what lets every handleMessage below touch views
     * directly.
     */
    private Handler delayHandler = new Handler();
    private Handler countdownHandler = new Handler();
    private Handler startHandler = new Handler();
    private Handler postMixHandler = new Handler();
    /**
     * Heartbeat loop. Each message sends one heartbeat and posts the next one 5000 ms later, so a
     * single starting message keeps it running until the messages are removed or the field becomes
     * null.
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
     * Runs every 5000 ms. It counts ticks per side and decides whether the gray labels on each
     * side are shown.
     */
    private Handler tagHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Role 2 advances only side A and role 1 only side B. Any other role advances both.
            if (role == 2) {
                voteCountA++;
                // The counters start at 0 and only grow. The first tick (count 1) hides the
                // labels, and every tick from the second one on (count 2 or more) shows them.
                if (voteCountA >= 2) {
                    grayOneText.setVisibility(View.VISIBLE);
                    grayLeftText.setVisibility(View.VISIBLE);
                    // The middle label belongs to side A only in phase 1 and to side B only in
                    // phase 3. In other phases it is left as it is.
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

            // Re-posting at the end means any exception in the branches above also ends the loop.
            if (tagHandler != null) {
                tagHandler.sendEmptyMessageDelayed(0, 5000);
            }
        }
    };

    /**
     * What 0 removes the head of speakerQueue and animates the root view. What 1 waits for voting
     * to be allowed and then animates once.
     */
    private Handler countdownHandler2 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                case 0:
                    if (ListUtil.isNotEmpty(speakerQueue)) {
                        //当前时间-上一次执行时间
                        long curTime = System.currentTimeMillis();
                        // nextInt(5) gives 0 to 4, so the gap is 6 to 10 seconds. A new gap is
                        // drawn on every message.
                        int time = new Random().nextInt(5) + 6;
                        // The head is removed and the next message posted only when enough time
                        // has passed since lastSpeakTime. An empty queue also posts nothing, so
                        // the loop stops there.
                        if (curTime - lastSpeakTime >= time * 1000) {
                            lastSpeakTime = curTime;
                            speakerQueue.remove(0);
                            propertyValuesHolder(battleView);
                            if (countdownHandler2 != null) {
                                countdownHandler2.sendEmptyMessageDelayed(0, time * 1000);
                            }
                        }
                    }
                    break;
                case 1:
                    // Polls once per second until canVote is true. After that the animation runs
                    // once and no further message is posted.
                    if (canVote) {
                        propertyValuesHolder(battleView);
                    } else {
                        if (countdownHandler2 != null) {
                            countdownHandler2.sendEmptyMessageDelayed(1, 1000);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Fake level meter that updates every 50 ms, about 20 times a second. It does not check for
     * null, so it stops only when its messages are removed.
     */
    private Handler volumeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The next tick is posted before setVolume, so a failure in setVolume does not stop
            // later ticks from being queued.
            volumeHandler.sendEmptyMessageDelayed(0, 50);
            // The level is a random value from 0 up to, but not including, 20 dp in pixels.
            // Random.nextInt throws if that bound is not positive.
            volumeView.setVolume(random.nextInt(ViewUtils.dp2px(BattleMicActivity.this, 20)));
        }
    };

    /**
     * Any message hides the prepare toast, whatever its what value.
     */
    private Handler prepareHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            layoutPrepare.setVisibility(View.GONE);
        }
    };

    private float alphaStart = 1.0f;
    private float alphaEnd = 0.0f;
    private float offsetX = 0.0f;
    private float scaleStart = 1.0f;
    private float offsetY = 0.0f;
    private float startValue = 0.0f;
    private float endValue = 0.0f;
    private float pivotX = 0.0f;
    private float pivotY = 0.0f;
    private float rotation = 0.0f;
    /**
     * Starts as true, so a what 1 message to countdownHandler2 animates at once unless voting has
     * been disabled first.
     */
    private boolean canVote = true;

    /**
     * Drives the text in countdownText. What 0 and 1 cycle through user names every 100 ms, what 2
     * stops that cycle and shows one name, and what 3 stops everything and hides the text.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (ListUtil.isNotEmpty(userList)) {
                        if (resultHandler != null) {
                            // The next tick is posted before the head is taken, so a null entry is
                            // skipped without breaking the cycle.
                            resultHandler.sendEmptyMessageDelayed(1, 100);
                        }
                        UserInfo userInfo = userList.remove(0);
                        if (userInfo != null) {
                            countdownText.setText(Html.fromHtml(TextFormatUtils.buildWelcomeText(BattleMicActivity.this, userInfo.getNickname())));
                            // Only the what 0 message shows the nickname popup, and only for the
                            // first name. The what 1 ticks it posts afterwards update only the
                            // text.
                            showNickname(userInfo.getNickname());
                        }
                    } else {
                        // When the list runs out, it is refilled and the same what is sent again
                        // without delay, so the cycle carries on with the new order.
                        getShuffledUsers();
                        if (resultHandler != null) {
                            resultHandler.sendEmptyMessage(0);
                        }
                    }
                    break;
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
                // Removing 0 and 1 first makes sure no pending cycling tick overwrites the single
                // name shown here.
                case 2:
                    if (resultHandler != null) {
                        resultHandler.removeMessages(0);
                        resultHandler.removeMessages(1);
                    }
                    if (ListUtil.isNotEmpty(userList)) {
                        UserInfo userInfo = userList.remove(0);
                        if (userInfo != null) {
                            countdownText.setText(Html.fromHtml(TextFormatUtils.buildWelcomeText(BattleMicActivity.this, userInfo.getNickname())));
                            showNickname(userInfo.getNickname());
                        }
                    } else {
                        getShuffledUsers();
                        if (resultHandler != null) {
                            resultHandler.sendEmptyMessage(2);
                        }
                    }
                    break;
                // Clears any pending what 2 and 3 messages before hiding the text. It does not
                // remove 0 or 1.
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
     * Refreshes the online count every 5000 ms. The next refresh is queued before loadOnlineCount
     * runs.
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

    @Override
    protected int getLayoutId() {
        return R.layout.activity_battle_mic;
    }

    @Override
    protected void initViews() {
        // Keeps the display on for as long as this window is visible, so the screen does not time
        // out during a battle.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        messageBuilder = new StringBuilder();
        signBuffer = new StringBuilder();
        countdown2 = (BattleCountdown) findViewById(R.id.chronometer);
        countdownTemp = (BattleCountdown) findViewById(R.id.chronometer_temp);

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
        // Bound to R.id.tv_user. resultHandler writes the HTML welcome text here.
        countdownText = findViewById(R.id.tv_user);
        volumeView = findViewById(R.id.vv);
        floatIcon = findViewById(R.id.iv_money);
        bigGunImage = findViewById(R.id.iv_big_gun);
        favorLayout = findViewById(R.id.fl_zan);
        giftAnimLayout = findViewById(R.id.gift_layout);
        layoutPrepare = findViewById(R.id.ll_toast);
        ivPrepareAction = findViewById(R.id.iv_show);
        countDownImage = findViewById(R.id.iv_count_down);
        leftView = findViewById(R.id.iv_gun);
        bottomLayout = findViewById(R.id.rl_bottom);
        battleShareImage = findViewById(R.id.iv_battle_share);
        // All clicks registered here go to this activity's onClick.
        battleShareImage.setOnClickListener(this);
        findViewById(R.id.iv_gift).setOnClickListener(this);
        leftView.setOnClickListener(this);
        bottomLayout.setOnClickListener(this);
        findViewById(R.id.iv_close).setOnClickListener(this);
        rightShareImage.setOnClickListener(this);

    }
}
