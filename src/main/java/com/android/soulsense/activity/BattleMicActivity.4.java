package com.android.soulsense.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import rx.Subscriber;
import rx.Subscription;
import com.android.soulsense.chat.room.BattleMessenger;
import com.android.soulsense.custom.DeleteDialog;
import com.android.soulsense.custom.GiftPopup;
import com.android.soulsense.custom.GunPopup;
import com.android.soulsense.custom.RapperPopup;
import com.android.soulsense.custom.VoteDialog;
import com.android.soulsense.custom.VolumeView;
import com.android.soulsense.custom.countdown.BattleCountdown;
import com.android.soulsense.modle.VotesInfo;
import com.android.soulsense.net.ApiService;
import com.android.soulsense.net.HttpResult;
import com.android.soulsense.util.ListUtil;
import com.android.soulsense.util.ToastUtils;
import com.google.gson.Gson;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.tencent.rtmp.TXLivePlayer;
import com.tencent.rtmp.TXLivePusher;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class BattleMicActivity extends ShareAnalyActivity implements View.OnClickListener, WbShareCallback {

    private TextView tvTitle;
    private String roomId;
    private String bgmRound1;
    private ApiService apiClient;
    private int role;
    private int stage;
    private boolean finished;
    private int round;
    private boolean voteLocked;
    private BattleMessenger battleMessenger;
    private StringBuilder messageBuilder;
    private int defaultScore = 100;

    private Runnable startPlayTask;
    private Runnable postMixTask;
    private Handler countdownHandler;
    private Handler heartHandler;
    private Handler startHandler;
    private Handler tagHandler;
    private Handler prepareHandler;
    private Handler countdownHandler2;
    private Handler countdownHandler3;
    private Handler sceneHandler;
    private Handler resultHandler;
    private Handler postMixHandler;
    private FrameLayout container;
    private BattleCountdown countdown2;
    private VoteDialog votePanel;
    private String firstPlayerName;
    private String secondPlayerName;
    private String firstPlayerResult;
    private String opponentAvatarUrl;
    /**
     * mainWins counts rounds won by the current user's side and subWins counts rounds won by the
     * other side. Both are updated only in updateVotes.
     */
    private int mainWins;
    private int subWins;
    private TextView aggregateScoreText;
    /**
     * Last round whose final tally was counted. It stops a round from being counted twice.
     */
    private int lastCountedRound;
    /**
     * battleType is final and must be assigned at construction.
     */
    private final int battleType;
    private GunPopup gunPopup;
    private boolean listFilled;

    private GiftPopup giftPanel;
    private DeleteDialog giveUpDialog;

    private int pauseDuration;
    private int phase;
    private boolean countdownDone;
    private VolumeView volumeView;
    private List<Integer> volumeList;
    private Handler volumeHandler;
    private TXLivePusher livePusher;
    private TXLivePlayer livePlayer;
    private Random random;

    private Subscription enterSubscription;
    private Subscription infoSubscription;
    private Subscription roomSubscription;
    private Subscription mixSubscription;
    private Subscription messageB;
    private Subscription confirmDialog;
    private Subscription pollSubscription;
    private Subscription usersSubscription;
    private Subscription countdownSubscription;
    private Subscription alertDialog;
    private Subscription resultSubscription;
    private String currentUserId;
    private float bgmVolume;

    private View battleView;

    private RapperPopup exitGuard;

    private Handler delayHandler;

    @Override
    protected void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (battleMessenger != null) {
            battleMessenger.leave(roomId);
        }
        super.onDestroy();
        cancelAnimator();
        if (enterSubscription != null && !enterSubscription.isUnsubscribed()) {
            enterSubscription.unsubscribe();
        }
        if (roomSubscription != null && !roomSubscription.isUnsubscribed()) {
            roomSubscription.unsubscribe();
        }
        // startPlayTask and postMixTask are set to null once removed, so a second pass does not
        // touch their handlers.
        if (startPlayTask != null) {
            startHandler.removeCallbacks(startPlayTask);
            startPlayTask = null;
        }
        if (postMixTask != null) {
            postMixHandler.removeCallbacks(postMixTask);
            postMixTask = null;
        }
        // resultHandler uses message codes 0 to 3, and all of them are removed.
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
        if (countdownHandler2 != null) {
            countdownHandler2.removeMessages(0);
            countdownHandler2.removeMessages(1);
            countdownHandler2 = null;
        }
        // delayHandler and countdownHandler drop all callbacks and messages at once, since null
        // matches every token.
        if (delayHandler != null) {
            delayHandler.removeCallbacksAndMessages(null);
            delayHandler = null;
        }
        if (countdownHandler != null) {
            countdownHandler.removeCallbacksAndMessages(null);
            countdownHandler = null;
        }
        if (giveUpDialog != null){
            giveUpDialog.dismissDialog();
            giveUpDialog = null;
        }
        // Each subscription is unsubscribed only if it is set and still active.
        if (mixSubscription != null && !mixSubscription.isUnsubscribed()) {
            mixSubscription.unsubscribe();
        }
        if (alertDialog != null && !alertDialog.isUnsubscribed()) {
            alertDialog.unsubscribe();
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
        if (confirmDialog != null && !confirmDialog.isUnsubscribed()) {
            confirmDialog.unsubscribe();
        }
        if (pollSubscription != null && !pollSubscription.isUnsubscribed()) {
            pollSubscription.unsubscribe();
        }
        if (countdownSubscription != null && !countdownSubscription.isUnsubscribed()) {
            countdownSubscription.unsubscribe();
        }
        if (messageB != null && !messageB.isUnsubscribed()) {
            messageB.unsubscribe();
        }
        // The pusher is muted and its BGM stopped before pushing stops. The listener is cleared
        // last, so no push events reach the destroyed activity.
        if (livePusher != null) {
            livePusher.setMute(true);
            livePusher.stopBGM();
            livePusher.stopPusher();
            livePusher.setPushListener(null);
        }
        if (livePlayer != null) {
            // true asks the player to clear its last frame. The listener is then cleared, so no
            // play events arrive afterwards.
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
            countdown2.cancel();
        }
    }

    /**
     * volumeList is filled only on the first call, with 20 random values from 0 to 19. Later calls
     * only post message 0 again to volumeHandler.
     */
    private void startVolumeAnimation() {
        if (!listFilled) {
            listFilled = true;

            for (int i = 0; i < 20; i++) {
                volumeList.add(random.nextInt(20));
            }
            volumeView.setList(volumeList);
        }
        if (volumeHandler != null) {
            volumeHandler.sendEmptyMessage(0);
        }
    }
    /**
     * Removes any pending message 0, so the volume handler stops until startVolumeAnimation posts
     * again.
     */
    private void stopVolumeAnimation() {
        if (volumeHandler != null) {
            volumeHandler.removeMessages(0);
        }
    }

    /**
     * Asks the server to mix the streams. A null result or a non-"0" code sends the request again
     * right away. onError shows a toast and does not resend.
     */
    private void requestMix() {
        mixSubscription = apiClient.postBattleMix(roomId)
                .compose(r())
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
                        if ("0".equals(t.code)) {
                            finished = true;
                            ToastUtils.showToast(BattleMicActivity.this, "混流成功");
                            // Every caller marks finished on success, but only role 1 with
                            // countdownDone starts the round. It sets stage 3 and phase 4, starts
                            // countdown2 for pauseDuration, and unmutes the pusher. Mic volume is
                            // set to 0 while bgmRound1 plays at bgmVolume.
                            if (role == 1 && countdownDone) {
                                postBattleEvent("match", "-1", -1, -1, 1);
                                if (battleMessenger != null) {
                                    battleMessenger.send(ListUtil.buildMessage(messageBuilder, 1, "准备"));
                                }
                                stage = 3;
                                phase = 4;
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
                                // exitGuard is created once and shown again on later successes.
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
     * Sends the chosen rapper for a round. The reply and any error are not acted on.
     */
    private void submitRapper(String rapperId, int roundForRequest) {
        HashMap<String, String> params = new HashMap<>(2);
        params.put("rapper_id", rapperId);
        params.put("round", String.valueOf(roundForRequest));
        confirmDialog = apiClient.postBattleVote(roomId, params)
                .compose(r())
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
    /**
     * Fetches the vote tally for a round and updates the score panel and the win counts. percent
     * is sent as a fraction, e.g. 37 becomes "0.37" and 100 becomes "1.0". A percent of 100 marks
     * the round as final, and only then is a win counted.
     */
    private void updateVotes(final int roundForRequest, final int percent, final boolean forceRefresh) {
        HashMap<String, String> params = new HashMap<>(2);
        params.put("round", String.valueOf(roundForRequest));
        // Integer division is avoided by dividing by 100.0. An int divisor would turn 37 into 0.
        params.put("percent", String.valueOf((float) (percent / 100.0)));

        confirmDialog = apiClient.getBattleVotes(roomId, params)
                .compose(r())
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
                            List<VotesInfo.Vote> vote_list = t.getData().getVote_list();
                            VotesInfo.Vote v1 = vote_list.get(0);
                            VotesInfo.Vote v2 = vote_list.get(1);
                            String rapperId = v1.getUser_id();
                            int s1 = v1.getVote();
                            int s2 = v2.getVote();
                            // The first entry in vote_list decides orientation. If it belongs to
                            // the current user, scores are shown as they are. Otherwise they are
                            // swapped, so the panel always lists the current user's side first. A
                            // tie (s1 == s2) goes to the first entry either way.
                            if (currentUserId.equals(rapperId)) {
                                // lastCountedRound makes each round count once, even if the final
                                // tally for it arrives more than once. Example: two replies for
                                // round 2 at percent 100 raise mainWins or subWins by one only.
                                if (percent == 100 && lastCountedRound != roundForRequest) {
                                    lastCountedRound = roundForRequest;
                                    if (s1 >= s2) {
                                        mainWins++;
                                    } else {
                                        subWins++;
                                    }
                                }
                                if (votePanel != null) {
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
                            // After round 3 is final, role 1 ends the match for whichever side
                            // reached 2 wins. Role 2 does nothing here. Any other role only closes
                            // the vote panel, and only if it is still open for the current round.
                            if (roundForRequest == 3 && percent == 100) {
                                if (role != 2) {
                                    if (role == 1) {
                                        if (mainWins >= 2) {
                                            livePusher.setMute(true);
                                            livePusher.stopBGM();
                                            if (battleMessenger != null) {
                                                battleMessenger.send(ListUtil.buildMessage(messageBuilder, 1, "比赛结束"));
                                            }
                                            postBattleEvent("match", "-1", -1, -1, 0);

                                            showBattleResult(firstPlayerName, firstPlayerResult);
                                        } else if (subWins >= 2) {
                                            livePusher.setMute(true);
                                            livePusher.stopBGM();
                                            if (battleMessenger != null) {
                                                // The tag passed to buildMessage (1 or 2) matches
                                                // the winner branch: 1 with firstPlayerName, 2 with
                                                // secondPlayerName.
                                                battleMessenger.send(ListUtil.buildMessage(messageBuilder, 2, "比赛结束"));
                                            }
                                            postBattleEvent("match", "-1", -1, -1, 0);
                                            showBattleResult(secondPlayerName, opponentAvatarUrl);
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
     * Reports the battle. uid must parse as a long, since Long.valueOf throws
     * NumberFormatException on null or non-numeric text. The map is serialized to JSON before it
     * is cleared and reused. For uid "42", content is the string {"battle_id":42}.
     */
    private void reportBattle(String reason, String extra, String uid) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("battle_id", Long.valueOf(uid));
        Gson gson = new Gson();
        String content = gson.toJson(params);
        params.clear();
        params.put("type", "battle");
        params.put("content", content);
        params.put("description", extra);
        pollSubscription = apiClient.postObjectForm("v2/api/sns/report",params)
                .compose(r())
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
                        if (result != null) {
                            ToastUtils.showToast(BattleMicActivity.this, "举报成功");
                        }
                    }
                });
    }

}
