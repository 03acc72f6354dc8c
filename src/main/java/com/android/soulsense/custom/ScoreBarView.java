/*
 * Draws a bar in two colours whose split point is the first score's share of the sum of both
 * scores. setScores stores the pair and requests a redraw, and onDraw picks a vertical or
 * horizontal split from the view's shape.
 */
package com.android.soulsense.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A two-colour bar split in proportion to two scores (even when both are zero).
 */
public class ScoreBarView extends View {

    private float first;
    private float second;
    private final Paint firstPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint secondPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ScoreBarView(Context context) {
        this(context, null);
    }

    public ScoreBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScoreBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        firstPaint.setColor(0xFFFF3B5C);
        secondPaint.setColor(0xFF3B8BFF);
    }

    public void setScores(float first, float second) {
        this.first = first;
        this.second = second;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        float total = first + second;
        // Share of the first score: 3 and 1 give 0.75. When the sum is zero or negative, the bar
        // splits evenly at 0.5 instead of dividing by the sum.
        float ratio = total > 0 ? first / total : 0.5f;
        // Views taller than wide split along the height. Square or wider views split along the
        // width, with the first score filling from the left.
        if (h > w) {
            // a vertical bar: the first score fills from the top
            float split = h * ratio;
            canvas.drawRect(0, 0, w, split, firstPaint);
            canvas.drawRect(0, split, w, h, secondPaint);
        } else {
            float split = w * ratio;
            canvas.drawRect(0, 0, split, h, firstPaint);
            canvas.drawRect(split, 0, w, h, secondPaint);
        }
    }
}
