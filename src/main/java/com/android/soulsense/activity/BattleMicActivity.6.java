package com.android.soulsense.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import rx.Subscriber;
import rx.Subscription;
import com.android.soulsense.R;
import com.android.soulsense.abs.ToggleListener;
import com.android.soulsense.custom.FinishDialog;
import com.android.soulsense.custom.GunPopup;
import com.android.soulsense.custom.countdown.BattleCountdown;
import com.android.soulsense.modle.BattleInfo;
import com.android.soulsense.net.ApiService;
import com.android.soulsense.net.HttpResult;
import com.android.soulsense.util.ActivityLauncher;
import com.android.soulsense.util.GlideUtils;
import com.android.soulsense.util.ListUtil;
import com.sina.weibo.sdk.share.WbShareCallback;
import java.util.HashMap;

/**
 * The two-player battle screen. It runs the avatar swap for each player's turn, the countdown
 * images, the result narration, and the step to the next battle or the closing dialog.
 */
public class BattleMicActivity extends ShareAnalyActivity implements View.OnClickListener, WbShareCallback {
    private ImageView ivHeadExtra;
    private ImageView ivFlash;
    private ImageView ivLeftHead;
    private ImageView gunIcon;
    private ImageView ivSecondHead;
    private ImageView ivRightHead;
    private ImageView ivIcon;
    private GunPopup overlayN;
    private FrameLayout frameRightPanel;
    private FrameLayout frameLeftPanel;
    private FrameLayout frameResultPanel;
    private LinearLayout layoutPrepare;
    private RelativeLayout layoutLeftAvatar;
    private RelativeLayout layoutRightAvatar;
    private RelativeLayout layoutVsPanel;
    private ImageView ivPrepareAction;
    private ImageView countDownImage;
    private ValueAnimator pendingAnimator;
    private TextView tvHint;
    private TextView mainNameText;
    private TextView subNameText;
    private TextView midNameText;
    private TextView rightNameText;
    private ImageView ivCountdown;
    private String firstPlayerName;
    private String secondPlayerName;
    private BattleCountdown countdownTemp;
    private int phase;
    private BattleInfo.ExtraInfo extraInfo;
    private FinishDialog resultDialog2;
    private int screenWidth;
    private int screenHeight;
    private int vsHeadWidth;
    private int rightHeadWidth;
    private int leftOffsetX;
    private int leftOffsetY;
    private int rightOffsetX;
    private int rightOffsetY;
    private float rightScale;
    private float leftScale;
    private float leftMarkOffsetX;
    private float leftMarkOffsetY;
    private float leftTagOffsetX;
    private float leftTagOffsetY;
    private Subscription infoSubscription;
    private Subscription pollSubscription;
    private Subscription countdownSubscription;
    private Subscription resultSubscription;
    private ApiService apiClient;
    private String url;
    private TextView tvTitle;
    private ImageView avatarLeft;
    private ImageView avatarRight;
    private ImageView avatarExtra;
    /**
     * This is the starting score value.
     */
    private int defaultScore = 100;
    private final int battleType;
    private String firstAvatarUrl;
    private String secondAvatarUrl;
    private Handler delayHandler;
    private Handler countdownHandler;
    private Handler prepareHandler;
    private float alphaStart;
    private float alphaEnd;
    private float offsetX;
    private float scaleStart;
    private float offsetY;
    private float rotation;
    private float pivotX;
    private float pivotY;
    private float startValue;
    private float endValue;
    private Handler countdownHandler3;

    /**
     * Indices 0 to 10 choose the countdown image. Any other index changes no image but still makes
     * the image and the countdown visible.
     */
    private void buildConfigParams(int index) {
        ivCountdown.setVisibility(View.VISIBLE);
        countdownTemp.setVisibility(View.VISIBLE);
        switch (index) {
            case 0:
                ivCountdown.setImageResource(R.mipmap.ic_count_down_0);
                // At 0 the image is hidden right away, and the hint and countdown follow one
                // second later.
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
                // At 1 and 0 the delayed hide runs on countdownHandler, but at 3 it runs on
                // delayHandler. Clearing one handler leaves the other's pending hide in place. If
                // a handler is null, its views stay visible.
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
                // At 3 everything is hidden after 3 seconds.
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
     * The player's name is filled in only for the start image. The stop image keeps whatever name
     * was shown last.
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
                        // At indices 0 and 1 the prepare handler gets message 0 after 1.5 seconds.
                        // No other index sends a message.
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
            // GONE removes the panel from layout, not just from view.
            layoutPrepare.setVisibility(View.GONE);
        }
    }

    /**
     * Sets phase 6, narrates the result, and then either loads the next battle or shows the
     * closing dialog.
     */
    private void showBattleResult(String url, String name) {
        Log.e("BattleMicActivity", "公布结果");
        phase = 6;
        // For the last battle, the narration is chosen by the desc text. A desc that matches none
        // of the three values gives no narration here.
        if (extraInfo != null && extraInfo.getIslast() == 1) {
            if ("积分赛".equals(extraInfo.getDesc())) {
                narrate(R.string.narrate_22, null);
            } else if ("淘汰赛".equals(extraInfo.getDesc())) {
                narrate(R.string.narrate_25, null);
            } else if ("半决赛".equals(extraInfo.getDesc())) {
                narrate(R.string.narrate_26, null);
            }
        } else if (extraInfo != null && TextUtils.isEmpty(extraInfo.getNext())) {
            narrate(R.string.narrate_21, null);
        } else {
            narrate(R.string.narrate_20, null);
        }
        // The extra narration entry is added only when there is a url.
        if (!TextUtils.isEmpty(url)) {
            narrate(0, buildNarrateList(2, getResources().getString(R.string.narrate_19), url, ""));
        }
        // Pending message 0 is dropped. Setting the field to null makes later uses that check for
        // null skip it.
        if (countdownHandler3 != null) {
            countdownHandler3.removeMessages(0);
            countdownHandler3 = null;
        }
        // A next battle id leads to fetchBattleInfo, which shows the dialog itself. Without one,
        // the closing dialog is shown here, and turning it off finishes the activity.
        if (extraInfo != null && !TextUtils.isEmpty(extraInfo.getNext())) {
            fetchBattleInfo(url, extraInfo.getNext(), name);
        } else {
            resultDialog2 = new FinishDialog(this, new ToggleListener() {
                @Override
                public void onToggleOn() {
                }

                @Override
                public void onToggleOff() {
                    finish();
                }
            });
            resultDialog2.showResult(url, false, null, name);
        }
    }

    /**
     * Loads the battle given by battleId so the result dialog can offer it. An error or missing
     * data falls back to the dialog with no next battle. A null result shows no dialog at all.
     */
    private void fetchBattleInfo(final String avatarUrl, String battleId, final String playerName) {
        HashMap<String, String> params = new HashMap<String, String>(1);
        params.put("b_id", battleId);
        // The subscription is bound to the activity lifecycle and is also kept in
        // infoSubscription, so it can be dropped early.
        infoSubscription = apiClient.postBattle("v2/api/battle/info", params).compose(bindToLifecycle()).subscribe(new Subscriber() {
            @Override
            public void onNext(Object result) {
                // The Subscriber is raw, so the result is cast to the expected response type here.
                handleResult((HttpResult<BattleInfo>) result);
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                Log.e("BattleMicActivity", "e " + e.toString());
                resultDialog2 = new FinishDialog(BattleMicActivity.this, new ToggleListener() {
                    @Override
                    public void onToggleOn() {
                    }

                    @Override
                    public void onToggleOff() {
                        finish();
                    }
                });
                resultDialog2.showResult(avatarUrl, false, null, playerName);
            }

            public void handleResult(HttpResult<BattleInfo> result) {
                if (result != null) {
                    final BattleInfo data = result.getData();
                    if (data == null) {
                        resultDialog2 = new FinishDialog(BattleMicActivity.this, new ToggleListener() {
                            @Override
                            public void onToggleOn() {
                            }

                            @Override
                            public void onToggleOff() {
                                finish();
                            }
                        });
                        resultDialog2.showResult(avatarUrl, false, null, playerName);
                    } else {
                        // Turning this dialog on opens the prepare screen with the next battle's
                        // data and then closes this one. Turning it off only closes.
                        resultDialog2 = new FinishDialog(BattleMicActivity.this, new ToggleListener() {
                            @Override
                            public void onToggleOn() {
                                ActivityLauncher.startActivityWithSerializable(BattleMicActivity.this, BattlePrepareActivity.class, "battle_info", data);
                                finish();
                            }

                            @Override
                            public void onToggleOff() {
                                finish();
                            }
                        });
                        resultDialog2.showResult(avatarUrl, true, data, playerName);
                    }
                }
            }
        });
    }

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
        // Each offset is the distance between two view centres. For example, ivLeftHead at x=100
        // with width 200 has its centre at 200, and avatarLeft at x=300 with width 100 has its
        // centre at 350, so leftOffsetX = 200 - 350 = -150. Window positions and widths read 0
        // until layout has run, so this must be called after the views are laid out.
        leftOffsetX = (int) ((headLeftPos[0] + (double) ivLeftHead.getWidth() / 2.0) - ((double) headRightPos[0] + (double) avatarLeft.getWidth() / 2.0));
        leftOffsetY = (int) ((headLeftPos[1] + (double) ivLeftHead.getHeight() / 2.0) - ((double) headRightPos[1] + (double) avatarLeft.getHeight() / 2.0));
        leftMarkOffsetX = (float) ((midNamePos[0] + (double) midNameText.getWidth() / 2.0) - ((double) mainNamePos[0] + (double) mainNameText.getWidth() / 2.0));
        leftMarkOffsetY = (float) ((midNamePos[1] + (double) midNameText.getHeight() / 2.0) - ((double) mainNamePos[1] + (double) mainNameText.getHeight() / 2.0));
        leftTagOffsetX = (float) ((rightNamePos[0] + (double) rightNameText.getWidth() / 2.0) - ((double) subNamePos[0] + (double) subNameText.getWidth() / 2.0));
        leftTagOffsetY = (float) ((rightNamePos[1] + (double) rightNameText.getHeight() / 2.0) - ((double) subNamePos[1] + (double) subNameText.getHeight() / 2.0));
        vsHeadWidth = avatarRight.getWidth();
        rightHeadWidth = ivRightHead.getWidth();
        // The two position arrays are reused here for the right-hand pair, which is why the
        // left-hand values above must be computed first.
        ivRightHead.getLocationInWindow(headLeftPos);
        avatarRight.getLocationInWindow(headRightPos);
        int left = gunIcon.getWidth();
        rightOffsetX = (int) ((headLeftPos[0] + (double) rightHeadWidth / 2.0) - ((double) headRightPos[0] + (double) vsHeadWidth / 2.0));
        // Widths are used for the vertical half as well, so the vertical centre is right only
        // while both heads are square.
        rightOffsetY = (int) ((headLeftPos[1] + (double) rightHeadWidth / 2.0) - ((double) headRightPos[1] + (double) vsHeadWidth / 2.0));
        // This is the ratio of the two head widths, for example 240 / 120 = 2.0. The division is
        // done in double, so a zero width gives Infinity or NaN rather than an exception.
        rightScale = (float) ((double) rightHeadWidth * 1.0 / (double) vsHeadWidth);
        // This ratio comes from the widths of gunIcon and avatarExtra. The left avatar uses it in
        // stage 1, and the right avatar uses it in stage 2.
        leftScale = (float) ((double) left * 1.0 / (double) avatarExtra.getWidth());
        // The popup is created 2 seconds later, and only if none exists yet, so calling this
        // method again does not replace it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (overlayN == null) {
                    overlayN = new GunPopup(BattleMicActivity.this);
                }
            }
        }, 2000L);
    }

    private void startEntranceAnimation(final int stage, Animator.AnimatorListener animatorListener) {
        if (stage == 1) {
            ivFlash.setVisibility(View.INVISIBLE);
            animateHeadsTransition(layoutLeftAvatar, leftScale, (float) leftOffsetX, (float) leftOffsetY, layoutRightAvatar, rightScale, (float) rightOffsetX, (float) rightOffsetY, mainNameText, leftMarkOffsetX, leftMarkOffsetY, subNameText, leftTagOffsetX, leftTagOffsetY, animatorListener, stage);
        } else if (stage == 2) {
            ivHeadExtra.setVisibility(View.VISIBLE);
            avatarExtra.setVisibility(View.VISIBLE);
            frameLeftPanel.setVisibility(View.INVISIBLE);
            layoutVsPanel.setVisibility(View.INVISIBLE);
            frameRightPanel.setVisibility(View.INVISIBLE);
            mainNameText.setVisibility(View.VISIBLE);
            subNameText.setVisibility(View.VISIBLE);
            ivFlash.setVisibility(View.VISIBLE);
            layoutLeftAvatar.setVisibility(View.VISIBLE);
            layoutRightAvatar.setVisibility(View.VISIBLE);
            ivFlash.setVisibility(View.INVISIBLE);
            // Stage 2 is the mirror of stage 1. Each avatar takes the other's scale, the X offsets
            // are negated, and the two name labels swap their offsets.
            animateHeadsTransition(layoutLeftAvatar, rightScale, (float) (-rightOffsetX), (float) rightOffsetY, layoutRightAvatar, leftScale, (float) (-leftOffsetX), (float) leftOffsetY, mainNameText, -leftTagOffsetX, leftTagOffsetY, subNameText, -leftMarkOffsetX, leftMarkOffsetY, animatorListener, stage);
        } else {
            ivHeadExtra.setVisibility(View.VISIBLE);
            avatarExtra.setVisibility(View.VISIBLE);
            frameLeftPanel.setVisibility(View.INVISIBLE);
            layoutVsPanel.setVisibility(View.INVISIBLE);
            frameRightPanel.setVisibility(View.INVISIBLE);
            mainNameText.setVisibility(View.VISIBLE);
            subNameText.setVisibility(View.VISIBLE);
            ivFlash.setVisibility(View.VISIBLE);
            layoutLeftAvatar.setVisibility(View.VISIBLE);
            layoutRightAvatar.setVisibility(View.VISIBLE);
            endRound();
            frameResultPanel.setVisibility(View.INVISIBLE);
            // The final stage ends the round first and then sends every view back to scale 1 with
            // no offset, which is the layout measured in measureLayout.
            animateHeadsTransition(layoutLeftAvatar, 1.0f, 0.0f, 0.0f, layoutRightAvatar, 1.0f, 0.0f, 0.0f, mainNameText, 0.0f, 0.0f, subNameText, 0.0f, 0.0f, animatorListener, stage);
        }
    }

    /**
     * Every animator starts from the value the previous call stored as its target, so a transition
     * always continues from where the last one stopped. The fields only keep these start values
     * and do not match their names: alphaStart is the left scale, alphaEnd the left X, offsetX the
     * left Y, scaleStart the right scale, offsetY the right X, rotation the right Y, pivotX and
     * pivotY the main name's X and Y, and startValue and endValue the sub name's X and Y. All of
     * them start at 0, so the first call grows both avatars from scale 0.
     */
    public void animateHeadsTransition(final View leftAvatarView, final float scaleTo, final float translateXTo, final float translateYTo, final View rightAvatarView, final float rightScaleTo, final float rightTranslateXTo, final float rightTranslateYTo, final View mainNameView, final float mainXTo, final float mainYTo, final View subNameView, final float subXTo, final float subYTo, Animator.AnimatorListener animatorListener, final int stage) {

        ObjectAnimator targetScaleAnim = ObjectAnimator.ofFloat(leftAvatarView, "", alphaStart, scaleTo).setDuration(1000L);
        targetScaleAnim.start();
        // The scale is set by this update listener, which writes scaleX and scaleY together so the
        // avatar keeps its proportions.
        targetScaleAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                Float value = (Float) animator.getAnimatedValue();
                leftAvatarView.setScaleX(value);
                leftAvatarView.setScaleY(value);
            }
        });
        // The caller's listener goes on the scale animator only. The parameter is then replaced by
        // the stage listener below, which goes on the X animator. Both run for 1000 ms, so the two
        // end callbacks fire at about the same time.
        targetScaleAnim.addListener(animatorListener);
        ValueAnimator targetXAnim = ValueAnimator.ofFloat(alphaEnd, translateXTo);
        targetXAnim.setDuration(1000L).start();
        targetXAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                Float value = (Float) animator.getAnimatedValue();
                leftAvatarView.setTranslationX(value);
            }
        });
        // Stage 1 puts the first player's face and name in the VS panel, and stage 2 puts the
        // second player's there. Both then start a round. Any other stage only hides the hint.
        animatorListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                if (stage == 1) {
                    frameLeftPanel.setVisibility(View.VISIBLE);
                    layoutVsPanel.setVisibility(View.VISIBLE);
                    GlideUtils.loadCircleImage(BattleMicActivity.this, firstAvatarUrl, ivLeftHead, R.mipmap.ic_default_circle_head);
                    GlideUtils.loadCircleImage(BattleMicActivity.this, secondAvatarUrl, ivRightHead, R.mipmap.ic_default_circle_head);
                    gunIcon.setImageResource(R.mipmap.ic_head_red);
                    frameRightPanel.setVisibility(View.INVISIBLE);
                    avatarExtra.setVisibility(View.INVISIBLE);
                    layoutRightAvatar.setVisibility(View.INVISIBLE);
                    mainNameText.setVisibility(View.INVISIBLE);
                    subNameText.setVisibility(View.INVISIBLE);
                    tvHint.setVisibility(View.VISIBLE);
                    tvHint.setText("");
                    midNameText.setText(ListUtil.truncate(8, firstPlayerName));
                    frameResultPanel.setVisibility(View.VISIBLE);
                    startRound();
                } else if (stage == 2) {
                    frameLeftPanel.setVisibility(View.INVISIBLE);
                    layoutVsPanel.setVisibility(View.VISIBLE);
                    gunIcon.setImageResource(R.mipmap.ic_head_blue);
                    GlideUtils.loadCircleImage(BattleMicActivity.this, secondAvatarUrl, ivLeftHead, R.mipmap.ic_default_circle_head);
                    GlideUtils.loadCircleImage(BattleMicActivity.this, firstAvatarUrl, ivSecondHead, R.mipmap.ic_default_circle_head);
                    frameRightPanel.setVisibility(View.VISIBLE);
                    ivHeadExtra.setVisibility(View.INVISIBLE);
                    layoutLeftAvatar.setVisibility(View.INVISIBLE);
                    mainNameText.setVisibility(View.INVISIBLE);
                    subNameText.setVisibility(View.INVISIBLE);
                    tvHint.setVisibility(View.VISIBLE);
                    tvHint.setText("");
                    midNameText.setText(ListUtil.truncate(8, secondPlayerName));
                    frameResultPanel.setVisibility(View.VISIBLE);
                    startRound();
                } else tvHint.setVisibility(View.INVISIBLE);
            }
        };
        targetXAnim.addListener(animatorListener);
        ValueAnimator targetYAnim = ValueAnimator.ofFloat(offsetX, translateYTo);
        targetYAnim.setDuration(1000L).start();
        targetYAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                Float value = (Float) animator.getAnimatedValue();
                leftAvatarView.setTranslationY(value);
            }
        });

        ObjectAnimator rightScaleAnim = ObjectAnimator.ofFloat(rightAvatarView, "", scaleStart, rightScaleTo).setDuration(1000L);
        rightScaleAnim.start();
        rightScaleAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                Float value = (Float) animator.getAnimatedValue();
                rightAvatarView.setScaleX(value);
                rightAvatarView.setScaleY(value);
            }
        });

        ValueAnimator rightXAnim = ValueAnimator.ofFloat(offsetY, rightTranslateXTo);
        rightXAnim.setDuration(1000L).start();
        rightXAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                Float value = (Float) animator.getAnimatedValue();
                rightAvatarView.setTranslationX(value);
            }
        });

        ValueAnimator rightYAnim = ValueAnimator.ofFloat(rotation, rightTranslateYTo);
        rightYAnim.setDuration(1000L).start();
        rightYAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                Float value = (Float) animator.getAnimatedValue();
                rightAvatarView.setTranslationY(value);
            }
        });

        ValueAnimator mainXAnim = ValueAnimator.ofFloat(pivotX, mainXTo);
        mainXAnim.setDuration(1000L).start();
        mainXAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                Float value = (Float) animator.getAnimatedValue();
                mainNameView.setTranslationX(value);
            }
        });

        ValueAnimator mainYAnim = ValueAnimator.ofFloat(pivotY, mainYTo);
        mainYAnim.setDuration(1000L).start();
        mainYAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                Float value = (Float) animator.getAnimatedValue();
                mainNameView.setTranslationY(value);
            }
        });

        ValueAnimator subXAnim = ValueAnimator.ofFloat(startValue, subXTo);
        subXAnim.setDuration(1000L).start();
        subXAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                Float value = (Float) animator.getAnimatedValue();
                subNameView.setTranslationX(value);
            }
        });

        ValueAnimator subYAnim = ValueAnimator.ofFloat(endValue, subYTo);
        subYAnim.setDuration(1000L).start();
        subYAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                Float value = (Float) animator.getAnimatedValue();
                subNameView.setTranslationY(value);
            }
        });

        // Remember the targets so the next transition starts from here
        alphaStart = scaleTo;
        alphaEnd = translateXTo;
        offsetX = translateYTo;
        scaleStart = rightScaleTo;
        offsetY = rightTranslateXTo;
        rotation = rightTranslateYTo;
        pivotX = mainXTo;
        pivotY = mainYTo;
        startValue = subXTo;
        endValue = subYTo;

    }

    /**
     * Cancel runs first so that its listeners are told the animation stopped. Removing the update
     * listeners afterwards stops any further view changes. The field is not cleared, so calling
     * this again only cancels the same animator a second time.
     */
    private void cancelAnimator() {
        if (pendingAnimator != null) {
            pendingAnimator.cancel();
            pendingAnimator.removeAllUpdateListeners();
        }
    }
}
