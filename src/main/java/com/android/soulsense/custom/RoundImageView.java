/*
 * Clips ImageView's drawing to a rounded rectangle the size of the view with 8 dp corners. onDraw
 * rebuilds the path each time and wraps the drawing in save, clipPath and restore. Adjusted view
 * bounds keep the drawable's aspect ratio.
 */
package com.android.soulsense.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn with rounded corners.
 */
public class RoundImageView extends ImageView {

    private final Path clipPath = new Path();
    private final RectF rect = new RectF();
    private final float radius;

    public RoundImageView(Context context) {
        this(context, null);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        radius = 8 * context.getResources().getDisplayMetrics().density;
        setAdjustViewBounds(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Uses the full view size, so padding falls inside the rounded area.
        rect.set(0, 0, getWidth(), getHeight());
        clipPath.reset();
        clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        // Restoring removes the clip, so anything drawn on the canvas after this view is not
        // rounded.
        canvas.restore();
    }
}
