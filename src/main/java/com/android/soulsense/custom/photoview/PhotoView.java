/*
 * Zooms and pans the drawable through three matrices. baseMatrix fits the drawable inside the
 * view, suppMatrix holds the user's zoom and pan, and drawMatrix, base followed by supp, is what
 * the ImageView draws. Touches feed a scale detector for pinches and a gesture detector for pans,
 * taps and double taps. Every change goes through applyMatrix, which clamps the picture to the
 * view before drawing. A new drawable resets the zoom and a size change refits the base.
 */
package com.android.soulsense.custom.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.android.soulsense.abs.LoadListener;

/**
 * A zoomable picture: pinch or double tap to zoom, drag to pan, tap to click. The move listener
 * hears onSuccess when a drag or zoom starts and onFailure when the finger lifts.
 */
public class PhotoView extends ImageView {

    /**
     * Upper zoom bound relative to the fitted size; the lower bound is 1, the fitted size itself.
     */
    private static final float MAX_SCALE = 4f;

    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private TransitionImageView transitionImageView;
    private LoadListener moveListener;
    private boolean moving;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the total zoom to 1..MAX_SCALE: at scale 3 a factor of 1.5 would reach
                // 4.5, so it becomes 4/3; at scale 1.2 a factor of 0.5 becomes 1/1.2.
                float factor = detector.getScaleFactor();
                float scale = getScale();
                if (scale * factor > MAX_SCALE) {
                    factor = MAX_SCALE / scale;
                } else if (scale * factor < 1f) {
                    factor = 1f / scale;
                }
                suppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                startMove();
                applyMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Pans only while zoomed; at scale 1 applyMatrix would centre the picture again
                // anyway.
                if (getScale() > 1f) {
                    suppMatrix.postTranslate(-distanceX, -distanceY);
                    startMove();
                    applyMatrix();
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Single taps are confirmed only once a double tap is ruled out, then count as a
                // click on this view.
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Toggles between the fitted size and 2x around the tap point.
                if (getScale() > 1f) {
                    suppMatrix.reset();
                } else {
                    suppMatrix.postScale(2f, 2f, e.getX(), e.getY());
                }
                applyMatrix();
                return true;
            }
        });
    }

    public void setTransitionImageView(TransitionImageView transitionImageView) {
        this.transitionImageView = transitionImageView;
    }

    public void setOnMoveListener(LoadListener listener) {
        this.moveListener = listener;
    }

    private void startMove() {
        if (!moving) {
            moving = true;
            if (moveListener != null) {
                moveListener.onSuccess();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // Ends the move begun in startMove; the moving flag makes the listener hear each end once
        // per gesture.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && moving) {
            moving = false;
            if (moveListener != null) {
                moveListener.onFailure();
            }
        }
        if (getParent() != null) {
            // While zoomed the parent may not intercept, so a drag pans the picture; at scale 1 a
            // parent such as a pager can take the swipe.
            getParent().requestDisallowInterceptTouchEvent(getScale() > 1f);
        }
        // Always consumes the event so both detectors see the whole gesture.
        return true;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (suppMatrix == null) {
            return; // called from ImageView's constructor
        }
        // A new picture starts unzoomed and is refitted to the view.
        suppMatrix.reset();
        updateBaseMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBaseMatrix();
    }

    /**
     * Reads the zoom from suppMatrix's X scale, which works because supp only ever gets uniform
     * scales and translations.
     */
    private float getScale() {
        float[] values = new float[9];
        suppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private void updateBaseMatrix() {
        Drawable d = getDrawable();
        baseMatrix.reset();
        // Without a drawable, a laid-out view or an intrinsic size, base stays the identity
        // matrix.
        if (d != null && getWidth() > 0 && getHeight() > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    /**
     * Keeps the zoomed picture covering the view where it can, and centred where it is smaller.
     */
    private void applyMatrix() {
        // First computes where the picture lands, then shifts supp to correct it and rebuilds the
        // draw matrix.
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        Drawable d = getDrawable();
        if (d != null) {
            RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            drawMatrix.mapRect(rect);
            float dx = 0;
            float dy = 0;
            // Example with view width 1000: a picture mapped to 50..850 is narrower, so dx = 100 -
            // 50 = 50 and it sits at 100..900. One at 30..2030 gets dx = -30 to close the left
            // gap, and one at -1100..900 gets dx = 100.
            if (rect.width() <= getWidth()) {
                dx = (getWidth() - rect.width()) / 2 - rect.left;
            } else if (rect.left > 0) {
                dx = -rect.left;
            } else if (rect.right < getWidth()) {
                dx = getWidth() - rect.right;
            }
            if (rect.height() <= getHeight()) {
                dy = (getHeight() - rect.height()) / 2 - rect.top;
            } else if (rect.top > 0) {
                dy = -rect.top;
            } else if (rect.bottom < getHeight()) {
                dy = getHeight() - rect.bottom;
            }
            // The shift goes into supp so the correction carries into the next gesture.
            suppMatrix.postTranslate(dx, dy);
            drawMatrix.set(baseMatrix);
            drawMatrix.postConcat(suppMatrix);
        }
        setImageMatrix(drawMatrix);
    }
}
