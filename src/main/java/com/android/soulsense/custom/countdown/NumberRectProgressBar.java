/*
 * Runs a fixed 3 s cooldown that shades the view from the bottom and shows the whole seconds left,
 * then calls a RefreshListener. Each setRefreshListener call drops any running cooldown without
 * its end callback and starts a new one. An animator drives progress from 1 to 0, and onDraw reads
 * it.
 */
package com.android.soulsense.custom.countdown;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.android.soulsense.abs.RefreshListener;

/**
 * Cooldown bar of a gift cell: setting a refresh listener starts a cooldown that shades the
 * cell and counts the seconds down, then calls the listener.
 */
public class NumberRectProgressBar extends View {

    private static final long COOLDOWN = 3000L;

    private final Paint shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private RefreshListener refreshListener;
    /**
     * Share of the cooldown left, from 1 at the start to 0 at the end; at 0 nothing is drawn.
     */
    private float progress;

    public NumberRectProgressBar(Context context) {
        this(context, null);
    }

    public NumberRectProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NumberRectProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        shadePaint.setColor(0x99000000);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().density);
    }

    /**
     * Starts the cooldown; the listener is called when it has run out.
     */
    public void setRefreshListener(RefreshListener listener) {
        this.refreshListener = listener;
        // Listeners are removed before cancel because cancel also ends the animator, which would
        // otherwise call onRefresh for the cooldown being replaced.
        if (animator != null) {
            animator.removeAllListeners();
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(1f, 0f);
        animator.setDuration(COOLDOWN);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Runs when the cooldown finishes or is ended early by end(), and clears the shade
                // before the listener is told.
                progress = 0f;
                invalidate();
                if (refreshListener != null) {
                    refreshListener.onRefresh();
                }
            }
        });
        progress = 1f;
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (progress <= 0f) {
            return;
        }
        int w = getWidth();
        int h = getHeight();
        // The shade's top edge sinks as progress falls; with h 90 at progress 0.5, it covers the
        // lower 45 px.
        canvas.drawRect(0, h * (1f - progress), w, h, shadePaint);
        // Rounded up: progress 0.5 is 1500 ms and shows 2. The count shows 3 at the start and 1
        // during the last second.
        int seconds = (int) Math.ceil(progress * COOLDOWN / 1000f);
        // The baseline offset centres the glyphs vertically, because ascent is negative and
        // descent positive.
        canvas.drawText(String.valueOf(seconds), w / 2f, h / 2f - (textPaint.ascent() + textPaint.descent()) / 2f, textPaint);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Ending rather than cancelling means a detached view still finishes the cooldown at once
        // and calls its listener.
        if (animator != null && animator.isRunning()) {
            animator.end();
        }
    }
}
