/*
 * On its first draw the view fixes its height 4 pixels taller, then on each draw it paints the
 * underline with strokePaint while the flag is set.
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
 * TextView that can draw a 5px color_999999 line along its bottom edge once
 * setUnderlined(true) is called.
 */
public class UgcUnlineTextView extends TextView {

    private Paint fillPaint;
    private Paint strokePaint;

    private boolean underlined;

    /**
     * This guard makes the height change happen once per instance, because setHeight starts a new
     * layout and draw.
     */
    private boolean heightRaised = false;

    public UgcUnlineTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UgcUnlineTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initPaints();
    }

    private void initPaints() {
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(getResources().getColor(R.color.color_999999));

        strokePaint = new Paint();
        strokePaint.setStrokeWidth(5);
        strokePaint.setStyle(Paint.Style.FILL);
        strokePaint.setColor(getResources().getColor(R.color.color_999999));

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!heightRaised) {
            // setHeight makes the view exactly that many pixels tall, so a 40 pixel view becomes
            // 44 and keeps that height even if its text later changes.
            setHeight(getHeight() + 4);
            heightRaised = true;
        }

        // The 5 pixel stroke is centered on y = getHeight(), so only its upper half lies above the
        // bottom edge.
        if (underlined)
            canvas.drawLine(0, getHeight(), getWidth(), getHeight(), strokePaint);

    }

    /**
     * This only stores the flag, and the line appears at the next draw.
     */
    public void setUnderlined(boolean underlined) {
        this.underlined = underlined;
    }
}
