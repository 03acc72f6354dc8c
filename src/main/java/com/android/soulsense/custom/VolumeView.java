/*
 * Draws a live volume meter as a row of white bars mirrored above and below a band of height width
 * across the middle of the view. Callers push samples with setVolume or setRealVolume, which
 * append to a list capped at recCount entries by dropping the oldest. onDraw schedules its own
 * repaint about every 200 ms, so new samples appear without an explicit invalidate.
 */
package com.android.soulsense.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class VolumeView extends View {

    private Paint paint;
    private int width = 4;
    private int offset = 4;
    private List<Integer> volumes;
    private int baseline;

    private int viewWidth;
    private int recCount;

    public VolumeView(Context context) {
        super(context);
        init(context);
    }

    public VolumeView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VolumeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        volumes = new ArrayList<>();
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        recCount = 20;

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = getWidth();
        // For a view 104 px tall, baseline is (104 - 4) / 2 = 50, so a bar has 50 px of room above
        // the band and 50 px below it.
        baseline = (int) ((getHeight() - width) / 2.0);
        double a = 0.5 * viewWidth;
        // Bars span half the view width, starting at 0.2 of it: 400 px wide with recCount 20 gives
        // 200 / 20 = 10 px per slot. This is also recomputed when recCount changes.
        barWidth = (int) (a / recCount);
    }

    private int barWidth;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < volumes.size(); i++) {
            int m = volumes.get(i);
            // Each bar fills its slot except for offset px on the left, which leaves a gap between
            // neighbours; the upper rectangle rises m px above baseline and the lower one drops m
            // px below the band.
            canvas.drawRect((float) (0.2 * viewWidth + barWidth * i + offset), baseline - m, (float) (0.2 * viewWidth + barWidth * (i +1)), baseline, paint);
            canvas.drawRect((float) (0.2 * viewWidth + barWidth * i + offset), baseline + width, (float) (0.2 * viewWidth + barWidth * (i + 1)), (float) (baseline + m + width), paint);
        }
        postInvalidateDelayed(200);
    }

    public void setList(List<Integer> volumes) {
        // The caller's list object itself is kept, so later samples are appended to that list.
        this.volumes = volumes;
    }

    public void setVolume(int volume) {
        // A volume of 50 maps to the full baseline: with baseline 50, volume 20 gives 20 px, and
        // volume 100 gives 100 px, which runs past the half-height.
        int target = (int) (baseline * volume / 50.0);
        volumes.add(target);
        if (volumes.size() > recCount) {
            volumes.remove(0);
        }
    }

    public void setRealVolume(int volume) {
        // Values are used as raw pixel heights: 10 or below become 10, 40 or above lose 5 (45
        // becomes 40), and values in between are kept.
        if (volume <= 10) {
            volume = 10;
        } else if (volume >= 40) {
            volume = volume - 5;
        }
        volumes.add(volume);
        if (volumes.size() > recCount) {
            volumes.remove(0);
        }
    }


    public void setRecCount(int recCount) {
        this.recCount = recCount;
        // Appends recCount bars of height 10, then drops the oldest entries beyond recCount.
        for (int i = 0 ; i < this.recCount ; i ++){
            volumes.add(10);
        }
        while (volumes.size() > this.recCount) {
            volumes.remove(0);
        }
        barWidth = (int) (0.5 * viewWidth / this.recCount);
    }
}
