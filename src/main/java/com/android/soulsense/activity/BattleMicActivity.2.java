package com.android.soulsense.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import rx.Subscription;

import com.android.soulsense.R;
import com.android.soulsense.adapter.ChatAdapter;
import com.android.soulsense.base.BaseActivity;
import com.android.soulsense.custom.ChatHeadView;
import com.android.soulsense.custom.countdown.BattleCountdown;
import com.android.soulsense.custom.giftlayout.GiftAnimLayout;
import com.android.soulsense.custom.giftlayout.GiftIconProvider;
import com.android.soulsense.custom.giftlayout.GiftUserInfo;
import com.android.soulsense.custom.recycler.LRecyclerView;
import com.android.soulsense.custom.recycler.LRecyclerViewAdapter;
import com.android.soulsense.custom.recycler.NoBugLinearLayoutManager;
import com.android.soulsense.modle.BattleInfo;
import com.android.soulsense.modle.ChatInfo;
import com.android.soulsense.modle.StatusInfo;
import com.android.soulsense.modle.UserInfo;
import com.android.soulsense.net.ApiClient;
import com.android.soulsense.net.ApiService;
import com.android.soulsense.net.HttpResult;
import com.android.soulsense.im.battle.BattleMessenger;
import com.android.soulsense.im.event.ConversationNotifier;
import com.android.soulsense.util.ActivityLauncher;
import com.android.soulsense.util.AppPreferences;
import com.android.soulsense.util.FileUtils2;
import com.android.soulsense.util.GlideUtils;
import com.android.soulsense.util.ListUtil;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.tencent.rtmp.ITXLivePlayListener;
import com.tencent.rtmp.ITXLivePushListener;
import com.tencent.rtmp.TXLivePlayer;
import com.tencent.rtmp.TXLivePushConfig;
import com.tencent.rtmp.TXLivePusher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Battle screen for two singers and their viewers. It picks a role from the local user id, pushes
 * and plays audio streams, runs the countdowns, and shows chat, narration and gifts.
 */
public class BattleMicActivity extends ShareAnalyActivity implements View.OnClickListener,WbShareCallback {

    private int defaultScore = 100;
    private final int presetValue;

    private int matchDuration;
    private List<Integer> scoreList;
    private List<String> tagNames;
    private List<Integer> indexList;
    //歌手 1是主播 2是副播
    private int role;
    //当前轮数
    private int round;

    private String roomId;

    private boolean finished;
    private Handler countdownHandler3;
    private Handler sceneHandler;
    private Handler tagHandler;
    private Handler startHandler;
    private Handler postMixHandler;
    private Runnable startPlayTask;
    private Runnable postMixTask;
    private String bgmRound1;
    private String bgmRound2;
    private String bgmRound3;
    private String groupId;

    private TextView aggregateScoreText;
    private TextView tvTitle;
    private TextView onlineNumText;
    private TextView leftNameText;
    private ImageView avatarLeft;
    private TextView rightNameText;
    private ImageView blueImage;
    private ImageView avatarRight;
    private GiftAnimLayout giftAnimLayout;
    private TextView mainNameText;
    private ImageView firstIcon;
    private TextView subNameText;
    private ImageView giftIcon;
    private FrameLayout layoutContainer;
    private ImageView battleShareImage;
    private ImageView ivRightHead;
    private String firstPlayerResult;
    private String firstPlayerName;
    private String secondPlayerName;
    private String opponentAvatarUrl;
    private TXLivePlayer livePlayer;
    private TXLivePushConfig livePushConfig;
    private TXLivePusher livePusher;
    private String pushUrl;
    private String playUrl;
    private String fallbackPlayUrl;
    private LRecyclerView messageList;
    private ChatAdapter chatAdapter;
    private LRecyclerViewAdapter messageListAdapter;
    private boolean mixPending;
    private boolean replyPending;
    private List<ChatInfo> chatList;
    private AppPreferences voteStore;
    private List<String> nameList;
    private BattleInfo battleInfo;
    private long timestamp;
    private String battleId;
    private BattleMessenger battleMessenger;
    private BattleCountdown countdownTemp;
    private BattleCountdown countdown2;
    private Subscription statusSubscription;
    private Subscription messageB;
    private Random random;

    private int phase;
    private StringBuilder messageBuilder;
    private String currentUserId;
    private String user2Name;
    private Subscription pollSubscription;
    private Subscription usersSubscription;
    private ApiService apiClient;
    private Subscription infoSubscription;
    private BattleInfo.ExtraInfo extraInfo;
    private List<UserInfo> userList;
    private List<UserInfo> pendingUsers;
    private Subscription alertDialog;
    private int giftKeyIndex;
    private String shareTitle;
    private String eventType;
    private Subscription confirmDialog;
    private String[] permissions;

    @Override
    protected void initShareViews() {
        countdownTemp.setDuration(matchDuration);
        final ViewTreeObserver viewTreeObserver = avatarLeft.getViewTreeObserver();
        // The aggregate score starts at 0 to 0.
        aggregateScoreText.setText(String.format(getResources().getString(R.string.aggregate_score), 0, 0));
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Global layout fires on every layout pass. Removing the listener first makes
                // measureLayout run only once, after the avatar has a size.
                avatarLeft.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                measureLayout();
            }
        });
        initCountdown();
        initGiftLayout();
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
        // Every step below reads battleInfo, so without it the screen closes. The lists above are
        // already created at this point.
        if (battleInfo == null) {
            finish();
            return;
        }
        List<String> beat_url = battleInfo.getBeat_url();
        // apiClient must exist before downloadMusic, which uses it to fetch the beats.
        apiClient = ApiClient.getRetrofit(this).create(ApiService.class);
        if (ListUtil.isNotEmpty(beat_url)) {
            for (int i = 0; i < beat_url.size(); i++) {
                downloadMusic(beat_url.get(i), i);
            }
        }
        // Convert to long before multiplying. start_time is in seconds, and an int times 1000
        // overflows once it passes about 2,147,483 seconds.
        timestamp = ((long) battleInfo.getStart_time()) * 1000;
        long now_time = getIntent().getLongExtra("time", 0);
        long current_time = System.currentTimeMillis();
        // The "time" extra (default 0) is added to the local clock before the difference is taken.
        // Example: start_time 1000 s gives 1,000,000 ms; with now_time + current_time = 998,500
        // the countdown is 1,500 ms. If the start is already past, the countdown still runs for 1
        // s.
        long countdown = timestamp - (now_time + current_time);
        if (timestamp > now_time + current_time) {
            countdown2.start(countdown);
        } else {
            countdown2.start(1000L);
        }
        // battleId must be set before bindBattleInfo, which compares it with both players' ids.
        voteStore = AppPreferences.getInstance(getApplicationContext());
        battleId = voteStore.getUserId();
        bindBattleInfo(battleInfo);
        loadUsers();
        initLivePlayers();
        // From API 23 on, the conversation starts only after all permissions are granted. On
        // denial a dialog offers the app settings, and the conversation stays uninitialised. Below
        // 23 it starts directly.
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

    private void initGiftLayout() {
        // At most 20 gift animations are shown at once.
        giftAnimLayout.setMaxShowCount(5 * 4);
        giftAnimLayout.setMustAnimHide(true);
        giftAnimLayout.setAllowAcrossAnimBug(false);
        giftAnimLayout.setThanQueueClearFirstAndNotAddQueue(false);
        giftAnimLayout.setAcrossDValue(1);
        giftAnimLayout.setShowDuration(1000);
        giftAnimLayout.setKeyGenerationRuleHolder(new GiftAnimLayout.KeyGenerationRuleHolder() {
            @Override
            public String generateKey(GiftIconProvider iconProvider, GiftUserInfo userInfo) {
                // The counter makes every key distinct. Two sends of the same gift by the same
                // user never get the same key, until the int wraps.
                return iconProvider.getGiftId() + userInfo.getUserId() + (giftKeyIndex++);
            }
        });

        giftAnimLayout.setThanMaxShowClearZero(true);
    }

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
                if (i == 2002) {
                    if (!finished) {
                        if (role == 2) {
                            if (battleMessenger != null) {
                                battleMessenger.sendStatus(groupId, 7, "成功");
                            }
                            // The runnable is built once and reused. It reposts itself every 1000
                            // ms, so status 7 keeps going to the opponent until its callbacks are
                            // removed from postMixHandler.
                            if (postMixTask == null) {
                                postMixTask = new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.e("BattleMicActivity", "mSubMicHandler send ");
                                        if (battleMessenger != null) {
                                            battleMessenger.sendStatus(groupId, 7, "成功");
                                        }
                                        postMixHandler.postDelayed(this, 1000);
                                    }
                                };
                            }
                            postMixHandler.postDelayed(postMixTask, 1000);
                        } else if (role == 1) {
                            // The main singer does not send anything on this event; it only raises
                            // mixPending.
                            mixPending = true;
                        }
                    }
                } else if (i != 2103 && (i == -2301 || i == -2302 || i == -2303 || i == 3005 || i == 3001 || i == 3002 || i == 3003 || i == 2102)) {
                    //如果是主播 或者副播 则开始重新开启播放
                    if (role == 2) {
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
        livePusher = new TXLivePusher(this);
        livePushConfig = new TXLivePushConfig();
        // The pusher sends audio only.
        livePushConfig.enablePureAudioPush(true);
        livePusher.setConfig(livePushConfig);
        livePusher.setPushListener(new ITXLivePushListener() {
            @Override
            public void onPushEvent(int i, Bundle bundle) {
                Log.e("BattleMicActivity", "onPushEvent i " + i);
                if (i == 1002) {
                    if (role == 2) {
                        if (battleMessenger != null) {
                            battleMessenger.sendStatus(groupId, 6, "成功");
                        }
                        // Same pattern as the play side: status 6 is sent once at once, then again
                        // every 1000 ms by the self-reposting runnable on startHandler.
                        if (startPlayTask == null) {
                            startPlayTask = new Runnable() {
                                @Override
                                public void run() {
                                    Log.e("BattleMicActivity", "mSubPushRun send ");
                                    if (battleMessenger != null) {
                                        battleMessenger.sendStatus(groupId, 6, "成功");
                                    }
                                    startHandler.postDelayed(this, 1000);
                                }
                            };
                        }
                        startHandler.postDelayed(startPlayTask, 1000);
                    } else if (role == 1) {
                        // The main singer only raises replyPending here; only the secondary singer
                        // sends status 6.
                        replyPending = true;
                    }
                } else if (i == -1307 || i == -1304 || i == -1302 || i == -1304 || i == -1303 || i == -1306) {
                    if (role == 2) {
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
        // The pusher starts muted.
        livePusher.setMute(true);
        subscribeBattleResult();
    }

    private void initConversation() {
        //初始化消息
        ConversationNotifier.init();
        setupImCallbacks();
    }

    private void bindBattleInfo(BattleInfo battleInfo) {
        // Role comes from the local user id. Role 1 is user1 and role 2 is user2, and for both
        // groupId becomes the opponent's id, which status messages are sent to. Anyone else is a
        // viewer (role 0), and groupId stays unset.
        if (battleId.equals(battleInfo.getUser1_id())) {
            groupId = battleInfo.getUser2_id();
            role = 1;
        } else if (battleId.equals(battleInfo.getUser2_id())) {
            groupId = battleInfo.getUser1_id();
            role = 2;
        } else {
            role = 0;
        }
        currentUserId = battleInfo.getUser1_id();
        user2Name = battleInfo.getUser2_id();
        firstPlayerResult = battleInfo.getUser1_avatar_url();
        opponentAvatarUrl = battleInfo.getUser2_avatar_url();
        firstPlayerName = battleInfo.getUser1_name();
        secondPlayerName = battleInfo.getUser2_name();
        if (!TextUtils.isEmpty(firstPlayerName)) {
            // Names are cut to 8 by ListUtil.ellipsize in both the header and the side labels.
            mainNameText.setText(ListUtil.ellipsize(8, firstPlayerName));
            leftNameText.setText(ListUtil.ellipsize(8, firstPlayerName));
        }
        if (!TextUtils.isEmpty(secondPlayerName)) {
            subNameText.setText(ListUtil.ellipsize(8, secondPlayerName));
            rightNameText.setText(ListUtil.ellipsize(8, secondPlayerName));
        }
        tvTitle.setText(battleInfo.getTitle());
        onlineNumText.setText(String.format(getResources().getString(R.string.online_num), 5000));
        if (role == 2 || role == 1) {
            // Singers cannot share the battle; only viewers see the share button.
            battleShareImage.setVisibility(View.INVISIBLE);
        } else {
            battleShareImage.setVisibility(View.VISIBLE);
        }
        GlideUtils.loadCircleImage(this, firstPlayerResult, avatarLeft, R.mipmap.ic_default_circle_head);
        GlideUtils.loadCircleImage(this, opponentAvatarUrl, avatarRight, R.mipmap.ic_default_circle_head);
        GlideUtils.loadCircleImage(this, opponentAvatarUrl, ivRightHead, R.mipmap.ic_default_circle_head);
        GlideUtils.loadCircleImage(this, firstPlayerResult, giftIcon, R.mipmap.ic_default_circle_head);
    }

    private void startBattle() {
        extraInfo = battleInfo.getExtra();
        BattleInfo.ShareInfo share = battleInfo.getShare();
        if (share != null) {
            shareTitle = share.getUrl();
        }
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
        // push_url index 0 belongs to user1 and index 1 to user2. Each singer pushes its own entry
        // and plays the other's, so push_url needs at least two entries.
        if (battleId.equals(battleInfo.getUser1_id())) {
            pushUrl = battleInfo.getPush_url().get(0);
            livePusher.startPusher(pushUrl);
            playUrl = battleInfo.getPush_url().get(1);
        } else if (battleId.equals(battleInfo.getUser2_id())) {
            pushUrl = battleInfo.getPush_url().get(1);
            groupId = battleInfo.getUser1_id();
            playUrl = battleInfo.getPush_url().get(0);
            livePusher.startPusher(pushUrl);
        } else {
            // A viewer only plays the first play_url entry (if any) and asks the server once for
            // the current status.
            role = 0;
            List<String> play_url = battleInfo.getPlay_url();
            if (ListUtil.isNotEmpty(play_url)) {
                fallbackPlayUrl = play_url.get(0);
                livePlayer.startPlay(fallbackPlayUrl, 0);
            }
            fetchBattleStatus();
        }
        if (extraInfo != null) {
            // One opening line per known match type. Any other desc, or a missing extra, adds no
            // opening line.
            if ("积分赛".equals(extraInfo.getDesc())) {
                //积分赛
                addChatItem(R.string.welcom_homie, null);
            } else if ("淘汰赛".equals(extraInfo.getDesc())) {
                addChatItem(R.string.narrate_23, null);
            } else if ("半决赛".equals(extraInfo.getDesc())) {
                addChatItem(R.string.narrate_27, null);
            }
        }
        addChatItem(0, buildNarrateList(1, getResources().getString(R.string.narrate_1), getResources().getString(R.string.narrate_2), getResources().getString(R.string.narrate_3)));
        // Falls back to the user id when no nickname is stored.
        addChatUser(TextUtils.isEmpty(voteStore.getNicName()) ? voteStore.getUserId() : voteStore.getNicName());
        // Each scheduled message is posted only if its handler exists.
        if (countdownHandler3 != null) {
            // nextInt(4) is 0..3, so the first message comes after 2000 to 5000 ms.
            countdownHandler3.sendEmptyMessageDelayed(0, (new Random().nextInt(4) + 2) * 1000);
        }
        if (sceneHandler != null) {
            sceneHandler.sendEmptyMessage(0);
        }
        if (tagHandler != null) {
            tagHandler.sendEmptyMessageDelayed(0, 5000);
        }
    }

    private void downloadMusic(String url, int index) {
        // The path depends only on the URL, so the same beat maps to the same file. An existing
        // file skips the download.
        String filePath = Environment.getExternalStorageDirectory().getPath() + "/music/" + ListUtil.toFileName(url) + ".mp3";
        // Only the first three beats are stored as round BGM paths. Later indexes are still
        // downloaded, but their path is not kept. The path is set even before the file exists.
        if (index == 0) {
            bgmRound1 = filePath;
        } else if (index == 1) {
            bgmRound2 = filePath;
        } else if (index == 2) {
            bgmRound3 = filePath;
        }
        final File musicFile = new File(filePath);
        if (!musicFile.exists()) {
            alertDialog = apiClient.downloadFile(url).subscribeOn(rx.schedulers.Schedulers.io()).unsubscribeOn(rx.schedulers.Schedulers.io()).map(new rx.functions.Func1<okhttp3.ResponseBody, InputStream>() {
                @Override
                public InputStream call(okhttp3.ResponseBody responseBody) {
                    return responseBody.byteStream();
                }
            }).observeOn(rx.schedulers.Schedulers.computation()).doOnNext(new rx.functions.Action1<InputStream>() {

                @Override
                public void call(InputStream input) {
                    try {
                        // A write failure is only printed and not rethrown.
                        FileUtils2.writeStream(input, musicFile);
                    } catch (IOException e) {
                        e.printStackTrace();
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

    private List<String> buildNarrateList(int round, String s1, String s2, String s3) {
        List<String> contentList = new ArrayList<>();
        // Round 1 interleaves the two player names between the three lines, giving five entries.
        // Other rounds give just the three lines.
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
        // A nonzero resource id wins, and contentList is then ignored. Pass 0 to show the list
        // instead.
        if (contentId != 0) {
            chatInfo.setCotentId(contentId);
        } else {
            chatInfo.setCotentList(contentList);
        }
        chatList.add(chatInfo);
        chatAdapter.notifyDataSetChanged();
        messageList.scrollToPosition(chatList.size() + 1);
    }

    private void addChatUser(String content) {
        ChatInfo chatInfo12 = new ChatInfo();
        chatInfo12.setUserName(content);
        chatList.add(chatInfo12);
        chatAdapter.notifyDataSetChanged();
        messageList.scrollToPosition(chatList.size() + 1);
    }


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
                // Only a result with code "0" and data is acted on. Request errors are ignored.
                if (result != null && "0".equals(result.code)) {
                    StatusInfo statusInfo = result.getData();
                    if (statusInfo != null) {
                        int is_finish = statusInfo.getIs_finish();
                        int round = statusInfo.getRound();
                        BattleMicActivity.this.round = round;
                        int status = statusInfo.getStatus();
                        // is_finish 0 marks the end of a round, and round 3 also ends the match.
                        // No animation is started in that case.
                        if (is_finish == 0) {
                            Log.e("BattleMicActivity", "第" + round + "轮结束");
                            if (round == 3) {
                                //比赛结束
                                Log.e("BattleMicActivity", "比赛结束");
                            }
                        } else {
                            String rapper_id = statusInfo.getRapper_id();
                            // A rapper_id of "-1" means no singer is set, and nothing happens.
                            if ("-1".equals(rapper_id)) {
                                return;
                            }
                            // Turns are decided against user1's id. Any other rapper_id is treated
                            // as user2.
                            if (currentUserId.equals(rapper_id)) {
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
                                    buildConfigQqParams(round);
                                }
                            }
                        }
                    }
                }
            }
        });
    }


    private void reportBattleStatus(final String type, String rapperId, final int status, final int round, final int isFinish) {
        Map<String, Object> params = new HashMap<>(4);
        // For "match", only one flag is sent: is_finish when the value is 0, otherwise is_start
        // with the same value.
        if ("match".equals(type)) {
            if (isFinish == 0) {
                params.put("is_finish", isFinish);
            } else {
                params.put("is_start", isFinish);
            }
        } else {
            // rapperId must be a numeric string. Otherwise Long.parseLong throws before any
            // request is sent.
            params.put("rapper_id", Long.parseLong(rapperId));
            params.put("status", status);
            params.put("round", round);
            params.put("is_finish", isFinish);
        }
        params.put("type", type);
        messageB = apiClient.postBattleStatus(roomId, params).compose(getRxTransformer()).subscribe(new rx.Subscriber<HttpResult>() {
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
                // Only a finished "game" round reacts to the reply, by broadcasting the round-end
                // message and showing the prepare view at 100.
                if ("game".equals(type)) {
                    if (isFinish == 0) {
                        if (battleMessenger != null) {
                            battleMessenger.sendRoomMessage(ListUtil.buildRoundMessage(messageBuilder, round, "本轮结束"));
                        }
                        Log.e("BattleMicActivity", "round " + round + "  mPercent postBattleStatus 100");
                        showPrepareView(round, 100, true);
                    }
                }
            }
        });
    }

}
