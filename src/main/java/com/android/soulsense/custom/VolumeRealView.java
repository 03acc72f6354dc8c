/*
 * Draws a mirrored bar waveform from a list of bar heights in pixels: each bar rises above a 4
 * pixel gap at the vertical middle and is reflected below it. onDraw schedules itself again every
 * 16 ms, so values appended by setVolume or setRealVolume show up without callers invalidating.
 * Quiet input and the fill methods add heights around baseVolume with random noise, so silent
 * stretches still show small bars.
 */
package com.android.soulsense.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.android.soulsense.R;
import com.android.soulsense.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class VolumeRealView extends View {

    private List<Integer> volumes;
    private Paint paint;
    private int recCount;
    private int step;
    private int width;
    private int midY;
    private int baseVolume;
    /**
     * Left inset of each bar. onSizeChanged sets it to 0 because step is fixed at 4, so bars are 4
     * pixels wide and touch.
     */
    private int offset = 6;

    private int noiseOffset;
    private int noiseRange;

    private Random random;

    public VolumeRealView(Context context) {
        super(context);
        initView();
    }

    public VolumeRealView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public VolumeRealView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        volumes = new ArrayList<>();

        paint = new Paint();
        paint.setColor(getResources().getColor(R.color.color_ffffff));
        paint.setStyle(Paint.Style.FILL);
        recCount = 50;
        random = new Random();

        noiseRange = ViewUtils.dp2px(getContext(), 10);
        noiseOffset = ViewUtils.dp2px(getContext(), 7);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = getWidth();
        // For example, a view 104 pixels high gives midY 50 and baseVolume 12, and 720 pixels wide
        // gives recCount 90, so the 180 bars drawn at 4 pixels fill exactly 720.
        midY = (int) ((getHeight() - 4) / 2.0);
        step = 4;
        recCount = width / 8;
        baseVolume = (int) (midY / 4.0);

        if (step > 4)
            offset = step - 4;
        else
            offset = 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for (int i = 0; i < volumes.size(); i++) {
            if (i >= recCount * 2)
                continue;
            float top = volumes.get(i);
            // 上面
            canvas.drawRect(i * step + offset, midY - top, step * (i + 1), midY, paint);
            // 下面
            canvas.drawRect(i * step + offset, midY + 4, step * (i + 1), midY + top + 4, paint);
        }
        // redraw again after 16 ms
        postInvalidateDelayed(16);
    }

    /**
     * The view keeps the caller's list itself, so later adds and removes change that list.
     */
    public void setList(List<Integer> volumes) {
        this.volumes = volumes;
    }

    public void setVolume(int volume) {
        // This maps 0 to 50 onto 0 to midY and keeps only recCount entries, half of what onDraw
        // can show.
        int offset = (int) (midY * volume / 50.0);
        volumes.add(offset);
        if (volumes.size() > recCount) {
            volumes.remove(0);
        }
    }

    public void setRealVolume(int volume) {
        // Volume is scaled against 42. With midY 50, volume 21 gives 25, while volume 8 gives 9,
        // which is at most baseVolume 12 and is replaced by noise.
        int offset = (int) (midY * volume * 1.0 / 42.0);
        if (offset <= baseVolume) {
            // Noise ranges from baseVolume minus noiseOffset up to baseVolume plus noiseRange
            // minus noiseOffset minus 1.
            offset = baseVolume + random.nextInt(noiseRange) - noiseOffset;
        }

        volumes.add(offset);
        while (volumes.size() > recCount * 2) {
            volumes.remove(0);
        }
    }

    public void setRecCount(int count) {
        recCount = count;
        int min;
        // This appends twice count noise bars without clearing, so earlier values stay in front.
        for (int i = 0; i < recCount * 2; i++) {
            min = baseVolume + random.nextInt(noiseRange) - noiseOffset;
            volumes.add(min);
        }
    }

    public void resetWithNoise() {
        volumes.clear();
        int min;
        for (int i = 0; i < recCount * 2; i++) {
            min = baseVolume + random.nextInt(noiseRange) - noiseOffset;
            volumes.add(min);
        }
    }

    public void fillNoise() {
        // width is 0 until onSizeChanged runs, and in that case nothing is added.
        recCount = width / 8;
        int min;
        for (int i = 0; i < recCount * 2; i++) {
            min = baseVolume + random.nextInt(noiseRange) - noiseOffset;
            volumes.add(min);
        }
    }

    public void fillNoiseForWidth(boolean isFindAgree) {
        // This sizes from the screen width instead of the view width and appends without clearing.
        recCount = ViewUtils.getScreenWidth(getContext()) / 8;
        int min;
        for (int i = 0; i < recCount * 2; i++) {
            min = baseVolume + random.nextInt(noiseRange) - noiseOffset;
            volumes.add(min);
        }
    }
}
