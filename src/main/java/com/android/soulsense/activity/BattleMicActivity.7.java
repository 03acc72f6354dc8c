package com.android.soulsense.activity;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import rx.Subscription;
import com.android.soulsense.R;
import com.android.soulsense.chat.message.BattleMessenger;
import com.android.soulsense.custom.ColorTextView;
import com.android.soulsense.custom.DeleteDialog;
import com.android.soulsense.custom.GiftPopup;
import com.android.soulsense.custom.GunPopup;
import com.android.soulsense.custom.RapperPopup;
import com.android.soulsense.custom.ReportPopup;
import com.android.soulsense.custom.ShareDetailPopup;
import com.android.soulsense.custom.SharePopup;
import com.android.soulsense.custom.VoteDialog;
import com.android.soulsense.custom.VoteSuccessDialog;
import com.android.soulsense.custom.giftlayout.FavorLayout;
import com.android.soulsense.custom.giftlayout.GiftAnimLayout;
import com.android.soulsense.custom.giftlayout.GiftIconProvider;
import com.android.soulsense.custom.giftlayout.GiftUserInfo;
import com.android.soulsense.modle.BattleInfo;
import com.android.soulsense.modle.UserCountInfo;
import com.android.soulsense.modle.UserInfo;
import com.android.soulsense.net.ApiService;
import com.android.soulsense.net.HttpResult;
import com.android.soulsense.net.RxBus;
import com.android.soulsense.util.AppPreferences;
import com.android.soulsense.util.ListUtil;
import com.android.soulsense.util.ToastUtils;
import com.android.soulsense.util.ViewUtils;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.rtmp.TXLivePusher;
import java.util.Collections;
import java.util.List;

public class BattleMicActivity extends ShareAnalyActivity implements View.OnClickListener, WbShareCallback {
    private FrameLayout contentLayout;
    private ImageView leftView;
    private ImageView rightIcon;
    private TextView countText;
    private TXLivePusher livePusher;
    private TextView onlineNumText;
    private Animation animation;
    private ImageView avatarExtra;
    private FavorLayout favorLayout;
    private ImageView avatarLeft;
    private ImageView avatarRight;
    private DeleteDialog giveUpDialog;
    private ImageView bigGunImage;
    private Handler introHandler;
    private int floatOffset;
    private ImageView floatIcon;
    private GiftAnimLayout giftAnimLayout;
    private ReportPopup reportPopup;
    private GiftPopup giftPanel;
    private ColorTextView countdownText;
    private TextView aggregateScoreText;
    private int phase;
    private RapperPopup exitGuard;
    private String currentUserId;
    private boolean voteLocked;
    private int countdown;
    private boolean canVote;
    private View bottomLayout;
    private ImageView giftIcon;
    private int role;
    private String shareTargetId;
    private ShareDetailPopup shareDetailPopup;
    private String shareTitle;
    private ImageView blueImage;
    private GunPopup gunPopup;
    private SharePopup sharePopup;
    private int defaultScore = 100;
    private StringBuilder signBuffer;
    private String battleId;
    private String votedUser;
    private int countdownDuration;
    private int round;
    private final int battleType;
    private String user2Name;
    private long timestamp;
    private BattleInfo battleInfo;
    private ApiService apiClient;
    private VoteDialog votePanel;
    private String firstPlayerName;
    private String secondPlayerName;
    private String opponentAvatarUrl;
    private BattleMessenger battleMessenger;
    private String roomId;
    private String firstPlayerAvatarUrl;
    private View leftView1;
    private AppPreferences voteStore;
    private Subscription infoSubscription;
    private Subscription messageSubscription;
    private Subscription pollSubscription;
    private Subscription usersSubscription;
    private Subscription onlineCountSubscription;
    private Subscription shareRespSubscription;
    private Subscription voteSubscription;
    private Handler delayHandler;
    private Handler countdownHandler2;
    private List<UserInfo> userList;
    private List<UserInfo> pendingUsers;
    private Handler resultHandler;
    private StringBuilder messageBuilder;
    private VoteSuccessDialog resultDialog;
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.iv_gun:
            case R.id.rl_bottom:
                // Each tap on the gun or the bottom bar counts down once, and the new value is
                // shown with the scale animation.
                countdown--;
                favorLayout.addFavor();
                // The animation is loaded on the first tap and reused afterwards.
                if (animation == null) {
                    animation = AnimationUtils.loadAnimation(this, R.anim.scale_anim);
                }
                countText.setText(String.valueOf(countdown));
                countText.startAnimation(animation);
                // 计数归零时重置为20并通知处理器
                if (countdown == 0) {
                    countdown = 20;
                    countText.setText(String.valueOf(countdown));
                    if (countdownHandler2 != null) {
                        countdownHandler2.sendEmptyMessage(1);
                    }
                    if (battleMessenger != null) {
                    }
                }
                break;

            case R.id.iv_close:
                // Outside phase 6, roles 1 and 2 must confirm giving up. Every other case leaves
                // at once.
                if (phase != 6 && (role == 2 || role == 1)) {
                    if (null == giveUpDialog) {

                        giveUpDialog = new DeleteDialog(BattleMicActivity.this, new DeleteDialog.DeleteListener() {
                            @Override
                            public void onDelete() {
                                finish();
                            }
                        });

                        giveUpDialog.setTitleText(R.string.are_you_give_up);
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
                    public void onShareClick(int id) {

                        // An empty shareTargetId falls back to firstPlayerName, and
                        // secondPlayerName is passed as the second user with role 2. The field is
                        // overwritten here, so later shares keep the first player as target and
                        // pass role 1 with a null second user.
                        int role = 1;
                        String userName1 = null;
                        if (TextUtils.isEmpty(shareTargetId)) {
                            shareTargetId = firstPlayerName;
                            userName1 = secondPlayerName;
                            role = 2;
                        }
                        switch (id) {

                            case R.id.fl_weixin:
                                shareToWeixin(shareTitle, role, shareTargetId, userName1);
                                break;
                            case R.id.fl_friend:
                                shareToMoments(shareTitle, role, shareTargetId, userName1);
                                break;
                            case R.id.fl_qq:
                                shareToQQ(shareTitle, role, shareTargetId, userName1);

                                break;
                            case R.id.fl_weibo:
                                shareToWeibo(shareTitle, role, shareTargetId, userName1);
                                break;
                        }
                    }
                });
                sharePopup.show(v);

                break;
            case R.id.iv_right_share:

                shareDetailPopup = new ShareDetailPopup(BattleMicActivity.this, new ShareDetailPopup.ShareDetailListener() {
                    @Override
                    public void onShareClick(int id) {

                        int role = 1;
                        String userName1 = null;
                        // This uses the same fallback as the share popup and also writes
                        // shareTargetId for later shares.
                        if (TextUtils.isEmpty(shareTargetId)) {
                            shareTargetId = firstPlayerName;
                            userName1 = secondPlayerName;
                            role = 2;
                        }

                        switch (id) {
                            case R.id.fl_report:
                                showReportPopup(v);
                                break;
                            case R.id.fl_weixin:
                                shareToWeixin(shareTitle, role, shareTargetId, userName1);
                                break;
                            case R.id.fl_friend:
                                shareToMoments(shareTitle, role, shareTargetId, userName1);
                                break;
                            case R.id.fl_qq:
                                shareToQQ(shareTitle, role, shareTargetId, userName1);
                                break;
                            case R.id.fl_weibo:
                                shareToWeibo(shareTitle, role, shareTargetId, userName1);
                                break;
                        }
                    }
                });
                shareDetailPopup.show(v);
                break;
            case R.id.iv_gift:
                if (giftPanel == null) {
                    giftPanel = new GiftPopup(BattleMicActivity.this, new GiftPopup.GiftSelectListener() {
                        @Override
                        public void onGiftSelected(final int drawableId, final String giftId) {

                            // Each of the three gift drawables sends its own gift code. Any other
                            // drawable sends nothing but is still animated locally.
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
                                public String getName() {
                                    // The name falls back to the user id when no nickname is
                                    // stored.
                                    return TextUtils.isEmpty(voteStore.getNickname()) ? voteStore.getUserId() : voteStore.getNickname();
                                }

                                @Override
                                public String getUserId() {
                                    return voteStore.getUserId();
                                }

                                @Override
                                public String getHeadImage() {
                                    return voteStore.getHeadImage();
                                }

                                @Override
                                public String getGiftName() {
                                    return giftId;
                                }
                            }, new GiftIconProvider() {
                                @Override
                                public int getGiftRes() {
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

    private void showReportPopup(View v) {

        if (reportPopup == null) {

            reportPopup = new ReportPopup(BattleMicActivity.this, new ReportPopup.ReportSelectListener() {
                @Override
                public void onReportSelected(String content) {
                    // battleInfo must be set by the time a report reason is picked, because its
                    // b_id is sent along.
                    submitReport(battleId, content, battleInfo.getB_id());
                }
            });
        }
        reportPopup.show(v);
    }

    /**
     * Plays the big gun intro. Taps on leftView1 and bottomLayout are disabled and canVote stays
     * false until message 3 on introHandler runs 6 s later.
     */
    public synchronized void propertyValuesHolder(final View v) {
        leftView1.setClickable(false);
        bottomLayout.setClickable(false);
        bigGunImage.setVisibility(View.VISIBLE);
        // The gun moves from (floatOffset, floatOffset) to (70dp, 0) over 500 ms. Case 1 plays the
        // reverse over 300 ms.
        PropertyValuesHolder switchRole4 = PropertyValuesHolder.ofFloat("translationX", floatOffset, ViewUtils.dp2px(this, 70));
        PropertyValuesHolder at = PropertyValuesHolder.ofFloat("translationY", floatOffset, 0);

        canVote = false;

        ObjectAnimator.ofPropertyValuesHolder(bigGunImage, switchRole4, at).setDuration(500).start();

        introHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    case 0:
                        floatIcon.setVisibility(View.VISIBLE);
                        startFloatAnimation();
                        // Message 0 queues itself again every 100 ms, so the float animation
                        // repeats until case 1 removes the pending 0 messages.
                        introHandler.sendEmptyMessageDelayed(0, 100);
                        break;
                    case 1:
                        floatIcon.setVisibility(View.INVISIBLE);
                        PropertyValuesHolder switchRole7 = PropertyValuesHolder.ofFloat("translationX", ViewUtils.dp2px(BattleMicActivity.this, 70), floatOffset);
                        PropertyValuesHolder at2 = PropertyValuesHolder.ofFloat("translationY", 0, floatOffset);
                        ObjectAnimator anim2 = ObjectAnimator.ofPropertyValuesHolder(bigGunImage, switchRole7, at2).setDuration(300);
                        anim2.start();
                        // This must run in case 1, or message 0 would keep queuing itself and the
                        // float icon would keep reappearing after it was hidden.
                        introHandler.removeMessages(0);
                        break;
                    case 2:
                        if (gunPopup != null) {
                            gunPopup.show(v);
                        }
                        break;
                    case 3:
                        if (gunPopup != null) {

                            gunPopup.hide();
                            // Voting and taps are re-enabled only when gunPopup exists, so with no
                            // popup they stay disabled after the intro.
                            canVote = true;
                            leftView1.setClickable(true);
                            bottomLayout.setClickable(true);
                        }
                        break;

                }
            }
        };
        // The order is set by the delays, not by the order of the calls. At 500 ms the float loop
        // starts, at 1000 ms the gun popup shows, at 1400 ms the loop stops and the gun slides
        // back, and at 6000 ms taps and voting are enabled again.
        introHandler.sendEmptyMessageDelayed(0, 500);
        introHandler.sendEmptyMessageDelayed(1, 1400);
        introHandler.sendEmptyMessageDelayed(2, 1000);
        introHandler.sendEmptyMessageDelayed(3, 3000 * 2);

    }

    private void startFloatAnimation() {

        // This is the horizontal shift of the float icon relative to the gun, computed once per
        // run. For example, with 200dp = 600 px, an icon width of 60, a gun width of 90, a gun
        // left of 300 and an icon left of 100, the shift is 600 + 60 - 90 - 200 = 370.
        int offset1 = ViewUtils.dp2px(this, 200) + floatIcon.getWidth() - bigGunImage.getWidth() - (bigGunImage.getLeft() - floatIcon.getLeft());

        // The value runs from 0 to -1.5 × floatOffset in 100 ms, so floatOffset 40 gives 0 to -60.
        // X follows the same value plus offset1, so the icon moves diagonally up.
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

    private void loadUsers() {
        usersSubscription = apiClient.getUsers("api/users/soulsense").compose(r())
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
                        // A null or empty result is ignored. Otherwise results pile up in
                        // pendingUsers across calls.
                        if (ListUtil.isNotEmpty(userInfoString)) {
                            pendingUsers.addAll(userInfoString);
                            getShuffledUsers();
                        }
                    }
                });
    }

    /**
     * The shuffle and copy happen only while userList is empty. Once filled, the same list is
     * returned and later additions to pendingUsers are not copied.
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
        // The handler gets message 0 now, 2 after 400 ms and 3 after 500 ms. Without a handler
        // only the text becomes visible.
        if (resultHandler != null) {
            resultHandler.sendEmptyMessage(0);
            resultHandler.sendEmptyMessageDelayed(2, 400);
            resultHandler.sendEmptyMessageDelayed(3, 500);
        }

    }

    private void loadOnlineCount() {

        onlineCountSubscription = apiClient.getOnlineCount(roomId).compose(r()).subscribe(new rx.Subscriber() {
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

                // Only code "0" counts as success. A null result or any other code leaves the
                // online count text unchanged.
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
            livePusher.pausePusher();
        }

    }

    @Override
    public void onBackPressed() {

        // In phase 6 back always leaves. Otherwise exitGuard may consume the press before the
        // give-up rule applies.
        if (phase == 6) {
            super.onBackPressed();
            return;
        }
        if (exitGuard != null && exitGuard.handleBackPressed()) {
            return;
        }

        // Roles 1 and 2 go through the give-up dialog, and every other role leaves normally.
        if (role == 2 || role == 1) {

            if (null == giveUpDialog) {

                giveUpDialog = new DeleteDialog(BattleMicActivity.this, new DeleteDialog.DeleteListener() {
                    @Override
                    public void onDelete() {
                        finish();
                    }
                });

                giveUpDialog.setTitleText(R.string.are_you_give_up);
                giveUpDialog.setDeleteText(R.string.give_up);
            } else {
                giveUpDialog.showDialog();
            }
        } else {
            super.onBackPressed();
        }
    }

    private void showVoteDialog(final int index) {
        if (votePanel == null) {
            votePanel = new VoteDialog(BattleMicActivity.this);
        }

        votePanel.setup(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A locked dialog ignores taps, both right after a vote and when an earlier vote
                // in this round was restored.
                if (voteLocked) {
                    return;
                }

                // The signature depends on signBuffer, the round index, battleId, roomId and
                // timestamp. If it equals the one stored for this index, this round was already
                // voted, even across dialog openings.
                String voteSign = ListUtil.buildVoteSign(signBuffer, index, battleId, roomId, timestamp);
                if (voteSign.equals(voteStore.getVoteSign(index))) {
                    ToastUtils.show(BattleMicActivity.this, "本轮已经投过票");
                    return;
                }
                // The signature is stored before sendVote, so a second tap is rejected even before
                // voteLocked is set.
                voteStore.saveVoteSign(index, voteSign);

                Log.e("BattleMicActivity", "vote  mUser1 " + currentUserId);
                Log.e("BattleMicActivity", "vote  voteSign2 " + voteSign);
                votedUser = currentUserId;
                sendVote(currentUserId, index);
                // This maps the signature to the chosen user so a later opening can restore which
                // side was picked.
                voteStore.saveVotedUser(voteSign, currentUserId);
                votePanel.setVoteState(0);

                voteLocked = true;
                shareTargetId = firstPlayerName;
                // Only roles other than 1 and 2 get the success dialog with share buttons.
                if (role != 2 && role != 1) {
                    resultDialog = new VoteSuccessDialog(BattleMicActivity.this);
                    resultDialog.showDialog(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            resultDialog.dismiss();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            sharePopup = new SharePopup(BattleMicActivity.this, new SharePopup.ShareListener() {
                                @Override
                                public void onShareClick(int id) {

                                    switch (id) {

                                        case R.id.fl_weixin:
                                            shareToWeixin(shareTitle, 1, shareTargetId, null);
                                            break;
                                        case R.id.fl_friend:
                                            shareToMoments(shareTitle, 1, shareTargetId, null);
                                            break;
                                        case R.id.fl_qq:
                                            shareToQQ(shareTitle, 1, shareTargetId, null);
                                            break;
                                        case R.id.fl_weibo:
                                            shareToWeibo(shareTitle, 1, shareTargetId, null);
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

                String voteSign = ListUtil.buildVoteSign(signBuffer, index, battleId, roomId, timestamp);
                if (voteSign.equals(voteStore.getVoteSign(index))) {
                    ToastUtils.show(BattleMicActivity.this, "本轮已经投过票");
                    return;
                }
                voteStore.saveVoteSign(index, voteSign);
                votePanel.setVoteState(1);
                votedUser = user2Name;
                Log.e("BattleMicActivity", "vote  mUser2 " + user2Name);
                Log.e("BattleMicActivity", "vote  mUser2 voteSign2 " + voteSign);
                sendVote(user2Name, index);
                voteStore.saveVotedUser(voteSign, user2Name);
                voteLocked = true;

                shareTargetId = secondPlayerName;
                if (role != 2 && role != 1) {
                    resultDialog = new VoteSuccessDialog(BattleMicActivity.this);
                    resultDialog.showDialog(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            resultDialog.dismiss();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            sharePopup = new SharePopup(BattleMicActivity.this, new SharePopup.ShareListener() {
                                @Override
                                public void onShareClick(int id) {

                                    switch (id) {

                                        case R.id.fl_weixin:
                                            shareToWeixin(shareTitle, 1, shareTargetId, null);
                                            break;
                                        case R.id.fl_friend:
                                            shareToMoments(shareTitle, 1, shareTargetId, null);
                                            break;
                                        case R.id.fl_qq:
                                            shareToQQ(shareTitle, 1, shareTargetId, null);
                                            break;
                                        case R.id.fl_weibo:
                                            shareToWeibo(shareTitle, 1, shareTargetId, null);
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
                ToastUtils.show(BattleMicActivity.this, "拉票");

                sharePopup = new SharePopup(BattleMicActivity.this, new SharePopup.ShareListener() {
                    @Override
                    public void onShareClick(int id) {

                        switch (id) {

                            case R.id.fl_weixin:
                                shareToWeixin(shareTitle, 1, shareTargetId, null);
                                break;
                            case R.id.fl_friend:
                                shareToMoments(shareTitle, 1, shareTargetId, null);
                                break;
                            case R.id.fl_qq:
                                shareToQQ(shareTitle, 1, shareTargetId, null);
                                break;
                            case R.id.fl_weibo:
                                shareToWeibo(shareTitle, 1, shareTargetId, null);
                                break;
                        }
                    }
                });
                sharePopup.show(v);
            }
        }, firstPlayerAvatarUrl, firstPlayerName, opponentAvatarUrl, secondPlayerName);

        // The values 0 and 4 are View.VISIBLE and View.INVISIBLE, so roles 1 and 2 do not see the
        // share entry.
        if (role != 2 && role != 1) {
            votePanel.setShareVisibility(0);
        } else {
            votePanel.setShareVisibility(4);
        }

        if (votePanel != null) {
            votePanel.showAtOffset(0.0F, 0.0F);
        }

        // When the dialog opens again in the same round, the stored signature restores the lock
        // and the chosen side. Vote state 0 means the first player, 1 means the second player and
        // 2 means no vote yet.
        String voteSign2 = ListUtil.buildVoteSign(signBuffer, index, battleId, roomId, timestamp);
        Log.e("BattleMicActivity", "voteSign2 " + voteSign2);
        if (voteSign2.equals(voteStore.getVoteSign(index))) {
            voteLocked = true;
            String shareSign = voteStore.getVotedUser(voteSign2);
            // Only an exact match with user2Name counts as a vote for the second player. Any other
            // stored user shows as a vote for the first player.
            if (shareSign.equals(user2Name)) {
                votePanel.setVoteState(1);
                shareTargetId = secondPlayerName;
            } else {
                votePanel.setVoteState(0);
                shareTargetId = firstPlayerName;
            }
        } else {
            voteLocked = false;
            votePanel.setVoteState(2);
        }
        // After countdownDuration ms the lock is released and the dialog closes. Each call to this
        // method posts another such runnable.
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                voteLocked = false;
                votePanel.dismiss();
            }
        }, countdownDuration);
    }

    /**
     * Any share response from the bus sends the vote again, with votedUser and the current round,
     * but only while the success dialog is showing. Otherwise the response is ignored.
     */
    private void subscribeShareResult() {

        shareRespSubscription = RxBus.getDefault().toObservable(BaseResp.class)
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
                        // This uses round, not the index the dialog was opened with, so both must
                        // agree for the resend to count in the same round.
                        sendVote(votedUser, round);
                    }
                });
    }
}
