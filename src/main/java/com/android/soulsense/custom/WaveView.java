/*
 * Draws two offset sine-wave fills inside the view, optionally clipped to a circle, with an
 * optional border on top. Each setter stores one parameter and requests a redraw, and onDraw reads
 * them all. The waves are drawn only when showWave is on, and the border only when its stroke
 * width is positive. waterLevelRatio, amplitudeRatio and waveShiftRatio set the wave's resting
 * height, swing and phase.
 */
package com.android.soulsense.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A water wave filling the view up to the water level. The wave shift (0..1, one wave length)
 * is animated by name ("waveShiftRatio"); amplitude is a ratio of the height.
 */
public class WaveView extends View {

    public enum WaveShapeType {
        CIRCLE, SQUARE
    }

    private boolean showWave;
    /**
     * Fraction of the height the water fills from the bottom; 0.5 puts the resting line at
     * mid-height.
     */
    private float waterLevelRatio = 0.5f;
    private float amplitudeRatio = 0.05f;
    /**
     * Phase measured in wave lengths. A value of 1 shifts the wave by one full period, so 0 and 1
     * draw the same curve.
     */
    private float waveShiftRatio;
    private WaveShapeType shapeType = WaveShapeType.CIRCLE;
    private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint behindPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        wavePaint.setColor(0x88FFFFFF);
        behindPaint.setColor(0x44FFFFFF);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.TRANSPARENT);
    }

    public void setShowWave(boolean showWave) {
        this.showWave = showWave;
        invalidate();
    }

    public void setWaterLevelRatio(float waterLevelRatio) {
        this.waterLevelRatio = waterLevelRatio;
        invalidate();
    }

    public void setAmplitudeRatio(float amplitudeRatio) {
        this.amplitudeRatio = amplitudeRatio;
        invalidate();
    }

    public void setWaveShiftRatio(float waveShiftRatio) {
        this.waveShiftRatio = waveShiftRatio;
        invalidate();
    }

    public void setShapeType(WaveShapeType shapeType) {
        this.shapeType = shapeType;
        invalidate();
    }

    public void setBorder(int width, int color) {
        borderPaint.setStrokeWidth(width);
        borderPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        // Nothing is drawn before layout gives the view a size. This also keeps drawWave from
        // dividing by a zero width.
        if (w == 0 || h == 0) {
            return;
        }
        if (showWave) {
            canvas.save();
            // The circle clip uses the smaller side, so on a non-square view the waves show only
            // inside the centred circle. SQUARE draws them unclipped.
            if (shapeType == WaveShapeType.CIRCLE) {
                Path clip = new Path();
                clip.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
                canvas.clipPath(clip);
            }
            // The back wave runs a quarter period ahead of the front one. It is drawn first so the
            // front wave covers it.
            drawWave(canvas, behindPaint, w, h, waveShiftRatio + 0.25f);
            drawWave(canvas, wavePaint, w, h, waveShiftRatio);
            canvas.restore();
        }
        // The border paint's stroke width starts at 0, so no border is drawn until setBorder gives
        // it a positive width.
        float border = borderPaint.getStrokeWidth();
        if (border > 0) {
            if (shapeType == WaveShapeType.CIRCLE) {
                // The outline is inset by half the stroke width, because a stroke is centred on
                // its outline; this keeps it inside the view.
                canvas.drawCircle(w / 2f, h / 2f, (Math.min(w, h) - border) / 2f, borderPaint);
            } else {
                canvas.drawRect(border / 2f, border / 2f, w - border / 2f, h - border / 2f, borderPaint);
            }
        }
    }

    private void drawWave(Canvas canvas, Paint paint, int w, int h, float shift) {
        // The resting line is measured from the top. With h 200 and ratio 0.3 it sits at 140, and
        // an amplitude ratio of 0.05 gives a 10 px swing above and below it.
        float level = h * (1f - waterLevelRatio);
        float amplitude = h * amplitudeRatio;
        // One full sine period spans the view width.
        double angular = 2 * Math.PI / w;
        path.reset();
        path.moveTo(0, h);
        // The curve is sampled every 4 px. When w is not a multiple of 4, the last sample falls
        // short of w, and the closing lineTo(w, h) joins from there.
        for (int x = 0; x <= w; x += 4) {
            float y = level + amplitude * (float) Math.sin(angular * x + 2 * Math.PI * shift);
            path.lineTo(x, y);
        }
        path.lineTo(w, h);
        path.close();
        canvas.drawPath(path, paint);
    }
}
