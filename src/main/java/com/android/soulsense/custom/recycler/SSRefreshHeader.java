package com.android.soulsense.custom.recycler;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.soulsense.R;

/**
 * The pull-to-refresh header of {@link LRecyclerView}: always the first row of the list, zero high
 * until the list is pulled down at its top. It grows with the pull, asks to be released once it
 * is fully shown, spins while the refresh runs and folds away when the list reports it done.
 */
public class SSRefreshHeader extends LinearLayout {
    static final int STATE_NORMAL = 0;
    static final int STATE_RELEASE_TO_REFRESH = 1;
    static final int STATE_REFRESHING = 2;
    static final int STATE_DONE = 3;

    private static final int CONTENT_HEIGHT_DP = 60;

    private LinearLayout content;
    private ImageView arrowView;
    private ProgressBar progressBar;
    private TextView statusView;
    private int state = STATE_NORMAL;
    private int contentHeight;
    private int progressStyle;
    private ValueAnimator heightAnimator;

    public SSRefreshHeader(Context context) {
        this(context, null);
    }

    public SSRefreshHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        contentHeight = (int) (CONTENT_HEIGHT_DP * density + 0.5f);
        setOrientation(VERTICAL);
        setGravity(Gravity.BOTTOM);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));

        content = new LinearLayout(context);
        content.setOrientation(HORIZONTAL);
        content.setGravity(Gravity.CENTER);
        addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, contentHeight));

        int iconSize = (int) (24 * density + 0.5f);
        arrowView = new ImageView(context);
        arrowView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        content.addView(arrowView, new LayoutParams(iconSize, iconSize));

        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        progressBar.setVisibility(View.GONE);
        content.addView(progressBar, new LayoutParams(iconSize, iconSize));

        statusView = new TextView(context);
        statusView.setTextColor(Color.GRAY);
        statusView.setTextSize(13);
        statusView.setText(R.string.ss_refresh_pull);
        LayoutParams textParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.leftMargin = (int) (10 * density + 0.5f);
        content.addView(statusView, textParams);
    }

    /** The arrow shown while pulling. */
    void setArrowImageView(int resId) {
        arrowView.setImageResource(resId);
    }

    /**
     * The spinner kind asked for by the screens (a number of the library this list stands in
     * for). This header has one spinner, the platform's, so the number is only kept.
     */
    void setProgressStyle(int style) {
        progressStyle = style;
    }

    int getState() {
        return state;
    }

    int getVisibleHeight() {
        ViewGroup.LayoutParams params = getLayoutParams();
        return params == null ? 0 : params.height;
    }

    private void setVisibleHeight(int height) {
        if (height < 0) {
            height = 0;
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        }
        params.height = height;
        setLayoutParams(params);
    }

    void setState(int newState) {
        if (newState == state) {
            return;
        }
        switch (newState) {
            case STATE_NORMAL:
                arrowView.setVisibility(View.VISIBLE);
                arrowView.setRotation(0);
                progressBar.setVisibility(View.GONE);
                statusView.setText(R.string.ss_refresh_pull);
                break;
            case STATE_RELEASE_TO_REFRESH:
                arrowView.setVisibility(View.VISIBLE);
                arrowView.setRotation(180);
                progressBar.setVisibility(View.GONE);
                statusView.setText(R.string.ss_refresh_release);
                break;
            case STATE_REFRESHING:
                arrowView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                statusView.setText(R.string.ss_refresh_refreshing);
                break;
            case STATE_DONE:
                arrowView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                statusView.setText(R.string.ss_refresh_done);
                break;
        }
        state = newState;
    }

    /** The finger moved by delta pixels (already damped) while the list is at its top. */
    void onMove(float delta) {
        if (state == STATE_REFRESHING) {
            return;
        }
        if (getVisibleHeight() > 0 || delta > 0) {
            cancelAnimation();
            setVisibleHeight((int) (getVisibleHeight() + delta));
            if (getVisibleHeight() > contentHeight) {
                setState(STATE_RELEASE_TO_REFRESH);
            } else {
                setState(STATE_NORMAL);
            }
        }
    }

    /** The finger left the screen: returns true if this starts a refresh. */
    boolean releaseAction() {
        boolean startRefresh = false;
        if (getVisibleHeight() > contentHeight && state < STATE_REFRESHING) {
            setState(STATE_REFRESHING);
            startRefresh = true;
        }
        if (state == STATE_REFRESHING) {
            smoothScrollTo(contentHeight);
        } else {
            smoothScrollTo(0);
        }
        return startRefresh;
    }

    /** Shows the header spinning, for a refresh started from code. */
    void showRefreshing() {
        setState(STATE_REFRESHING);
        cancelAnimation();
        setVisibleHeight(contentHeight);
    }

    /** The refresh has ended: says so and folds the header away. */
    void refreshComplete() {
        if (state == STATE_NORMAL && getVisibleHeight() == 0) {
            return;
        }
        setState(STATE_DONE);
        smoothScrollTo(0);
    }

    private void cancelAnimation() {
        if (heightAnimator != null) {
            heightAnimator.removeAllListeners();
            heightAnimator.cancel();
            heightAnimator = null;
        }
    }

    /** Animates the height to target; a header folded away after a refresh goes back to normal. */
    private void smoothScrollTo(final int target) {
        cancelAnimation();
        heightAnimator = ValueAnimator.ofInt(getVisibleHeight(), target);
        heightAnimator.setDuration(300);
        heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setVisibleHeight((Integer) animation.getAnimatedValue());
            }
        });
        heightAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (target == 0 && state == STATE_DONE) {
                    setState(STATE_NORMAL);
                }
            }
        });
        heightAnimator.start();
    }
}
