/*
 * Shows upload progress over a cover image of the video. On first layout the cover is moved and
 * scaled to sit over the thumbnail rectangle passed in the intent, then animated back to its own
 * layout slot; only then do the progress views appear and the wave starts. Progress events arrive
 * from RxBus as UpVideoProInfo, are stored in the shared progress field and passed to
 * progressHandler, which updates the percentage text and the wave level. Progress of 100 or more,
 * the value 400, or the close dialog's delete callback hides the views and animates the cover back
 * over the thumbnail before the activity finishes with result 200 or 400.
 */
package com.android.soulsense.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import rx.functions.Action1;
import rx.Subscription;

import com.android.soulsense.R;
import com.android.soulsense.base.BaseAnalyActivity;
import com.android.soulsense.custom.UnuploadDialog;
import com.android.soulsense.custom.WaveView;
import com.android.soulsense.modle.UpVideoProInfo;
import com.android.soulsense.net.RxBus;
import com.android.soulsense.util.GlideUtils;
import com.android.soulsense.util.WaveAnimationController;

/**
 * 发布进度页面
 */

public class LoadingActivity extends BaseAnalyActivity implements View.OnClickListener {
    private TextView percentText, descText;
    private Subscription firstSubscription, secondSubscription, thirdSubscription, fourthSubscription, videoInfoSubscription;
    private WaveView waveView;
    private WaveAnimationController waveHelper;
    private ImageView coverImage, closeButton, backgroundImage;
    private String videoPath;
    /**
     * The scale factors are the thumbnail-to-cover size ratios, forced equal to the larger of the
     * two. The translations move the cover's centre onto the thumbnail's centre.
     */
    private float scaleXFactor, scaleYFactor, viewHeight, viewWidth, translationX, translationY;
    /**
     * The thumb* values come from the intent extras "left", "top", "width" and "height".
     * thumbScreenX/Y hold the cover's untransformed window position, with Y reduced by the status
     * bar height; targetScreenX/Y hold its position once moved over the thumbnail. The enter
     * animation heads toward thumbScreen* and the exit animation toward targetScreen*.
     */
    private int thumbLeft, thumbTop, thumbHeight, thumbWidth, thumbCenterX, thumbCenterY, statusBarHeight, thumbScreenX, thumbScreenY, targetScreenX, targetScreenY;
    /**
     * Latest percentage from the bus, written in the bus callback and read in progressHandler. A
     * value of 100 or more ends the page, and 400 is a separate end state.
     */
    int progress;
    private View layerView;
    /**
     * Video length in milliseconds from the intent; it decides whether descText takes part in
     * setViewsVisibility.
     */
    private long videoDuration;
    /**
     * Set by the first playExitAnimation call, so later triggers such as further progress messages
     * or a dialog delete don't start a second exit.
     */
    private boolean exitStarted;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_loading;
    }

    @Override
    protected void initViews() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }
        coverImage = findViewById(R.id.iv_cover);
        waveView = findViewById(R.id.wave);
        closeButton = findViewById(R.id.iv_close);
        backgroundImage = findViewById(R.id.iv_bg);
        percentText = findViewById(R.id.tv_percent);
        descText = findViewById(R.id.tv_desc);
        layerView = findViewById(R.id.v_layer);
        waveView.setBorder(0, getResources().getColor(R.color.color_00000000));
        closeButton.setOnClickListener(this);
    }


    @Override
    protected void initData() {

        // Each bus event stores its value in progress first and then posts message 1. The view
        // updates happen in progressHandler, not on the bus callback's thread.
        videoInfoSubscription = RxBus.getInstance().observe(UpVideoProInfo.class).subscribe(new Action1() {
            @Override
            public void call(Object o) {
                onProgressReceived((UpVideoProInfo) o);
            }

            public void onProgressReceived(UpVideoProInfo upVideoProInfo) {
                if (upVideoProInfo != null) {
                    progress = upVideoProInfo.getPro();
                    Log.e("laoding", progress + "");
                    Message msg = new Message();
                    msg.what = 1;
                    if (upVideoProInfo != null && upVideoProInfo.isPost()) {
                        // progressHandler never reads msg.obj; the end decision rests on progress
                        // alone.
                        msg.obj = upVideoProInfo.isPost();
                    }
                    progressHandler.sendMessage(msg);
                }
            }
        });
        percentText.setText(String.format(getResources().getString(R.string.percent), 0));
        waveHelper = new WaveAnimationController(waveView);
        // The starting progress is a 0–100 percentage. For example, 45 shows 45 in the text and
        // sets the water level to 0.45.
        int mProgress = getIntent().getIntExtra("progress", 0);
        videoDuration = getIntent().getLongExtra("video_duration", 0);
        percentText.setText(String.format(getResources().getString(R.string.percent), mProgress));
        waveHelper.setWaterLevel((float) (mProgress / 100.0));
        videoPath = getIntent().getStringExtra("path");
        GlideUtils.loadMidImage(this, videoPath, coverImage);
        // Sizes and window positions read as zero before layout, so the transform is computed in
        // the first global layout pass.
        coverImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onGlobalLayout() {
                // The listener is removed at once so the transform and enter animation run only
                // once, not on every later layout.
                coverImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Looks up the platform's status bar height dimension. If the id isn't found,
                // statusBarHeight stays 0.
                int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                }
                thumbLeft = getIntent().getIntExtra("left", 0);
                thumbTop = getIntent().getIntExtra("top", 0);
                thumbHeight = getIntent().getIntExtra("height", 0);
                thumbWidth = getIntent().getIntExtra("width", 0);
                thumbCenterX = thumbLeft + thumbWidth / 2;
                thumbCenterY = thumbTop + thumbHeight / 2;
                int[] targetLocation = new int[2];
                coverImage.getLocationInWindow(targetLocation);
                viewHeight = coverImage.getHeight();
                viewWidth = coverImage.getWidth();
                // Example: a 200×300 thumbnail over a 400×400 cover gives ratios of 0.5 and 0.75.
                // The larger wins, so both become 0.75 and the scaled 300×300 cover spans the
                // thumbnail rectangle.
                scaleXFactor = thumbWidth / viewWidth;
                scaleYFactor = thumbHeight / viewHeight;
                if (scaleXFactor >= scaleYFactor) {
                    scaleYFactor = scaleXFactor;
                } else {
                    scaleXFactor = scaleYFactor;
                }
                float targeCenterX = targetLocation[0] + viewWidth / 2;
                float targeCenterY = targetLocation[1] + viewHeight / 2;
                // This is read before any translation is set, so it is the cover's own layout
                // position in the window.
                thumbScreenX = targetLocation[0];
                thumbScreenY = targetLocation[1] - statusBarHeight;
                translationX = thumbCenterX - targeCenterX;
                translationY = thumbCenterY - targeCenterY;
                coverImage.setTranslationX(translationX);
                coverImage.setTranslationY(translationY);
                coverImage.setScaleX(scaleXFactor);
                coverImage.setScaleY(scaleYFactor);
                // getX includes the translation just applied, so this is where the cover sits when
                // placed over the thumbnail.
                targetScreenX = (int) coverImage.getX();
                targetScreenY = (int) coverImage.getY();
                playEnterAnimation();
            }
        });
    }

    /**
     * The empty body makes the back key do nothing. The page leaves only through a progress end or
     * the close dialog.
     */
    @Override
    public void onBackPressed() {

    }


    /**
     * Reverses playEnterAnimation: four 300 ms animators start together, moving the cover from its
     * slot to targetScreenX/Y and scaling it from 1 to the shared factor. Only the X-scale
     * animator's end sets the result (400 when b is true, else 200) and finishes the activity.
     */
    private void playExitAnimation(final boolean b) {
        if (exitStarted) {
            return;
        }
        exitStarted = true;
        ValueAnimator fromX = ValueAnimator.ofFloat((float) thumbScreenX, (float) targetScreenX);
        fromX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                coverImage.setX((float) animation.getAnimatedValue());
            }
        });
        fromX.setDuration(300L);
        fromX.start();
        ValueAnimator fromY = ValueAnimator.ofFloat((float) thumbScreenY, (float) targetScreenY);
        fromY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                coverImage.setY((float) animation.getAnimatedValue());
            }
        });
        fromY.setDuration(300L);
        fromY.start();
        ValueAnimator scaleY = ValueAnimator.ofFloat(1.0f, scaleYFactor);
        scaleY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                coverImage.setScaleY((float) animation.getAnimatedValue());
            }
        });
        scaleY.setDuration(300L);
        scaleY.start();
        ValueAnimator scaleX = ValueAnimator.ofFloat(1.0f, scaleXFactor);
        scaleX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                coverImage.setScaleX((float) animation.getAnimatedValue());
            }
        });
        scaleX.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animation.removeAllListeners();
                android.content.Intent intent = new android.content.Intent();
                if (b) {
                    setResult(400, intent);
                } else {
                    setResult(200, intent);
                }
                finish();
                // Zero transition animations, so the cover's own move is the only visible exit
                // effect.
                overridePendingTransition(0, 0);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        scaleX.setDuration(300L);
        scaleX.start();
    }

    /**
     * Four 300 ms animators run in parallel, moving the cover from its position over the thumbnail
     * to thumbScreenX/Y and scaling it back to 1. Only animator2's end shows the progress views
     * and starts the wave, so they appear after the move completes.
     */
    private void playEnterAnimation() {
        ValueAnimator fromY = ValueAnimator.ofFloat(coverImage.getX(), (float) thumbScreenX);
        fromY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                coverImage.setX((float) animation.getAnimatedValue());
            }
        });
        fromY.setDuration(300L);
        fromY.start();
        ValueAnimator animator = ValueAnimator.ofFloat(coverImage.getY(), (float) thumbScreenY);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                coverImage.setY((float) animation.getAnimatedValue());
            }
        });
        animator.setDuration(300L);
        animator.start();
        ValueAnimator animator1 = ValueAnimator.ofFloat(scaleYFactor, 1.0f);
        animator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                coverImage.setScaleY((float) animation.getAnimatedValue());
            }
        });
        animator1.setDuration(300L);
        animator1.start();
        ValueAnimator animator2 = ValueAnimator.ofFloat(scaleXFactor, 1.0f);
        animator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                coverImage.setScaleX((float) animation.getAnimatedValue());
            }
        });
        animator2.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                setViewsVisibility(View.VISIBLE);
                waveHelper.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator2.setDuration(300L);
        animator2.start();
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread, so handleMessage can touch views.
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (progressHandler != null) {
                    progressHandler.sendEmptyMessageDelayed(0, 1000);
                    progress += 0.08f;
                    percentText.setText(String.format(getResources().getString(R.string.percent), progress * 100));
                    waveHelper.setWaterLevel(progress);
                    if (progress >= 1) {
                        progressHandler.removeCallbacksAndMessages(null);
                        waveHelper.stop();
                        setViewsVisibility(View.GONE);
                        playExitAnimation(false);
                    }
                }
            } else if (msg.what == 1) {
                // progress is the field set by the bus callback, a 0–100 percentage or 400. For
                // example, 62 shows 62 and sets the water level to 0.62.
                percentText.setText(String.format(getResources().getString(R.string.percent), progress));
                waveHelper.setWaterLevel((float) (progress / 100.0));
                Log.e("loading", progress + "");
                // 400 is tested before the >= 100 branch; otherwise it would take the result-200
                // path.
                if (progress == 400) {
                    Log.e("loading", "400了");
                    waveHelper.stop();
                    setViewsVisibility(View.GONE);
                    playExitAnimation(true);
                }
                // Other progress of 100 or more closes the page with result 200.
                else if (progress >= 100) {
                    waveHelper.stop();
                    setViewsVisibility(View.GONE);
                    playExitAnimation(false);
                }
            }
        }
    };

    /**
     * Shows or hides the progress overlay as a group. descText is toggled only for videos of 60000
     * ms (one minute) or longer; for shorter ones it keeps whatever visibility the layout gave it.
     */
    private void setViewsVisibility(int visibility) {
        backgroundImage.setVisibility(visibility);
        if (videoDuration >= 60000) {
            descText.setVisibility(visibility);
        }
        layerView.setVisibility(visibility);
        percentText.setVisibility(visibility);
        waveView.setVisibility(visibility);
        closeButton.setVisibility(visibility);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                // The delete callback stops the wave, hides the overlay and exits with result 400,
                // the same path as a progress value of 400.
                UnuploadDialog unuploadDialog = new UnuploadDialog(LoadingActivity.this, new UnuploadDialog.DeleteListener() {
                    @Override
                    public void onDelete() {
                        waveHelper.stop();
                        setViewsVisibility(View.GONE);
                        playExitAnimation(true);
                    }
                });
                break;
            default:
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen stays on only while this page is in the foreground; onPause clears the flag.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribing stops bus events from reaching progressHandler after the activity is
        // destroyed.
        if (null != firstSubscription && !firstSubscription.isUnsubscribed()) {
            firstSubscription.unsubscribe();
        }
        if (null != secondSubscription && !secondSubscription.isUnsubscribed()) {
            secondSubscription.unsubscribe();
        }
        if (null != thirdSubscription && !thirdSubscription.isUnsubscribed()) {
            thirdSubscription.unsubscribe();
        }
        if (null != fourthSubscription && !fourthSubscription.isUnsubscribed()) {
            fourthSubscription.unsubscribe();
        }
        if (null != videoInfoSubscription && !videoInfoSubscription.isUnsubscribed()) {
            videoInfoSubscription.unsubscribe();
        }
    }

}
