/*
 * Draws a rounded on/off switch whose thumb position and track colour both follow a 0..1 position
 * value. A click flips the state, starts a 150 ms animation of position toward the new end, and
 * reports the new state to the listener. setOpen jumps position straight to the end, with no
 * animation and no listener call.
 */
package com.android.soulsense.custom;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An on/off switch. A tap flips it and tells the listener; setOpen only sets the state.
 */
public class SlideButton extends View implements View.OnClickListener {

    public interface OnSlideChangeListener {
        void onSlideButtonChange(SlideButton slideButton, boolean open);
    }

    private boolean open;
    /**
     * Thumb position from 0 (off, left, grey track) to 1 (on, right, green track). It lags behind
     * open while an animation runs.
     */
    private float position;
    private OnSlideChangeListener listener;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public SlideButton(Context context) {
        this(context, null);
    }

    public SlideButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        thumbPaint.setColor(Color.WHITE);
        setOnClickListener(this);
    }

    public void setOpen(boolean open) {
        this.open = open;
        position = open ? 1f : 0f;
        invalidate();
    }

    public boolean isOpen() {
        return open;
    }

    public void setOnSlideButtonChangeListener(OnSlideChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        open = !open;
        // The animation starts from the current position, not from 0 or 1.
        ValueAnimator animator = ValueAnimator.ofFloat(position, open ? 1f : 0f);
        animator.setDuration(150);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                position = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
        // The listener hears the new state right away, before the animation has finished.
        if (listener != null) {
            listener.onSlideButtonChange(this, open);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float dp = getResources().getDisplayMetrics().density;
        // The default size is 50 x 28 dp, for example 150 x 84 px at density 3. resolveSize then
        // fits it to the parent's constraints.
        setMeasuredDimension(resolveSize((int) (50 * dp), widthMeasureSpec), resolveSize((int) (28 * dp), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        float radius = h / 2f;
        trackPaint.setColor(blend(0xFF555555, 0xFF4CD964, position));
        rect.set(0, 0, w, h);
        canvas.drawRoundRect(rect, radius, radius, trackPaint);
        float inset = h * 0.1f;
        // The thumb centre moves from radius to w - radius. With w 150 and h 84, the radius is 42
        // and cx goes from 42 at position 0 to 108 at 1. The thumb is drawn 10% of the height
        // smaller than the track's half-height.
        float cx = radius + (w - 2 * radius) * position;
        canvas.drawCircle(cx, radius, radius - inset, thumbPaint);
    }

    /**
     * Blends two colours linearly, channel by channel: f 0 gives from and f 1 gives to. Alpha is
     * dropped because Color.rgb returns an opaque colour.
     */
    private static int blend(int from, int to, float f) {
        int r = (int) (Color.red(from) + (Color.red(to) - Color.red(from)) * f);
        int g = (int) (Color.green(from) + (Color.green(to) - Color.green(from)) * f);
        int b = (int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * f);
        return Color.rgb(r, g, b);
    }
}
