/*
 * Morphs a picture between a thumbnail rect and this view's bounds, using scale and translation
 * driven by a ValueAnimator from 0 (thumbnail) to 1 (full). setInitData must come first: it stores
 * the PictureData whose size and on-screen location give the thumbnail rect, and starts Glide
 * loading its url. The enter animation is posted so it runs after layout, while the exit animation
 * starts at once. Without usable rect data or a laid-out size, the animator runs in zero time and
 * leaves the view untouched, still reporting its end.
 */
package com.android.soulsense.custom.photoview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.soulsense.modle.PictureData;
import com.bumptech.glide.Glide;

/**
 * Shows a picture's thumbnail and animates it between the rect where the thumbnail was drawn on
 * the previous screen and this view's full bounds.
 */
public class TransitionImageView extends ImageView {

    private static final long DURATION = 300L;

    private PictureData data;
    private boolean enableInAnima = true;

    public TransitionImageView(Context context) {
        this(context, null);
    }

    public TransitionImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TransitionImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScaleType(ScaleType.FIT_CENTER);
    }

    /**
     * Keeps the thumbnail rect and loads the thumbnail url.
     */
    public void setInitData(PictureData data) {
        this.data = data;
        if (data != null && data.url != null) {
            Glide.with(getContext()).load(data.url).into(this);
        }
    }

    public void setEnableInAnima(boolean enableInAnima) {
        this.enableInAnima = enableInAnima;
    }

    /**
     * Runs the enter animation (or none when disabled) once laid out; the listener hears its end.
     */
    public void setEnterAnimationListener(final AnimatorListenerAdapter listener) {
        post(new Runnable() {
            @Override
            public void run() {
                // With the enter animation off, animating 1 to 1 in zero time leaves the view at
                // full size and still fires the listener.
                animateRect(enableInAnima ? 0f : 1f, 1f, enableInAnima ? DURATION : 0L, listener);
            }
        });
    }

    /**
     * Animates back to the thumbnail rect; the listener hears its end.
     */
    public void startExitAnimation(AnimatorListenerAdapter listener) {
        animateRect(1f, 0f, DURATION, listener);
    }

    /**
     * 0 is the thumbnail rect, 1 the full bounds.
     */
    private void animateRect(float from, float to, long duration, final AnimatorListenerAdapter listener) {
        // Needs at least two entries in both location and size, and a laid-out view to divide by.
        final boolean hasRect = data != null && data.location != null && data.location.length >= 2
                && data.size != null && data.size.length >= 2 && getWidth() > 0 && getHeight() > 0;
        final int[] self = new int[2];
        getLocationOnScreen(self);
        // Scaling from the top-left corner lets the translation line that corner up with the
        // thumbnail's corner.
        setPivotX(0f);
        setPivotY(0f);
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(hasRect ? duration : 0L);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (!hasRect) {
                    return;
                }
                float f = (Float) animation.getAnimatedValue();
                // Example: a 1080x1920 view at screen (0,0) and a 270x480 thumbnail at (100,300)
                // give scale 0.25 and offset (100,300) at f=0, scale 0.625 and offset (50,150) at
                // f=0.5, and scale 1 with no offset at f=1.
                float sx = data.size[0] / (float) getWidth();
                float sy = data.size[1] / (float) getHeight();
                setScaleX(sx + (1f - sx) * f);
                setScaleY(sy + (1f - sy) * f);
                setTranslationX((data.location[0] - self[0]) * (1f - f));
                setTranslationY((data.location[1] - self[1]) * (1f - f));
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only the end is forwarded, and a null listener is allowed.
                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
            }
        });
        animator.start();
    }
}
