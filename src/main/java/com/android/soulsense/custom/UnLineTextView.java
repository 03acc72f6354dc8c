/*
 * On its first draw the view fixes its height at 10 pixels more than laid out, and while the
 * underline flag is set each draw adds a line across the bottom edge.
 */
package com.android.soulsense.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.android.soulsense.R;

/**
 * TextView that can draw a 5px color_d19b33 line along its bottom edge once
 * setUnderlined(true) is called.
 */
public class UnLineTextView extends TextView {

    private Paint fillPaint;
    private Paint strokePaint;

    private boolean underlined;

    /**
     * The first onDraw sets this so the 10 pixel raise is applied once, since setHeight triggers
     * another layout and draw.
     */
    private boolean heightRaised = false;

    public UnLineTextView(Context context) {
        this(context, null);
    }

    public UnLineTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UnLineTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initPaints();
    }

    private void initPaints() {
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(getResources().getColor(R.color.color_d19b33));

        strokePaint = new Paint();
        strokePaint.setStrokeWidth(5);
        strokePaint.setStyle(Paint.Style.FILL);
        strokePaint.setColor(getResources().getColor(R.color.color_d19b33));

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!heightRaised) {
            // For example, a view laid out at 60 pixels is fixed at exactly 70 for all later
            // layouts.
            setHeight(getHeight() + 10);
            heightRaised = true;
        }

        // The line runs from x 0 to the full width at the bottom y, and the 5 pixel stroke
        // straddles that edge.
        if (underlined)
            canvas.drawLine(0, getHeight(), getWidth(), getHeight(), strokePaint);

    }

    /**
     * This does not redraw by itself, so the setting shows at the next onDraw.
     */
    public void setUnderlined(boolean underlined) {
        this.underlined = underlined;
    }
}
