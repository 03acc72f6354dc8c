/*
 * Each addFavor call adds a fresh dot view anchored at the bottom centre and plays five animators
 * together for 2500 ms: a rise, a random sideways drift, a fade to transparent and a scale from
 * 0.4 to full size. The Random is the only state shared between calls. A dot removes itself when
 * its animation ends, so calls made in quick succession just stack more dots.
 */
package com.android.soulsense.custom.giftlayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Random;

/**
 * Periscope-style likes: each addFavor floats a coloured dot up from the bottom centre and fades it.
 */
public class FavorLayout extends RelativeLayout {

    /**
     * Palette for the dots; each call picks one entry at random.
     */
    private static final int[] COLORS = {0xFFFF4081, 0xFFFFC107, 0xFF03A9F4, 0xFF8BC34A, 0xFFE040FB};

    private final Random random = new Random();

    public FavorLayout(Context context) {
        this(context, null);
    }

    public FavorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addFavor() {
        float dp = getResources().getDisplayMetrics().density;
        // 24 dp in pixels, used for both the drawable's intrinsic size and the layout params; at
        // density 2.0 this is 48 px.
        int size = (int) (24 * dp);
        final ImageView heart = new ImageView(getContext());
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        drawable.getPaint().setColor(COLORS[random.nextInt(COLORS.length)]);
        drawable.setIntrinsicWidth(size);
        drawable.setIntrinsicHeight(size);
        heart.setImageDrawable(drawable);
        LayoutParams params = new LayoutParams(size, size);
        params.addRule(ALIGN_PARENT_BOTTOM);
        params.addRule(CENTER_HORIZONTAL);
        addView(heart, params);

        // Rise so the dot travels from the bottom edge to the top edge, e.g. height 1000 and size
        // 48 give 952 px; before the first layout the height is 0, so 300 dp is used instead.
        float rise = getHeight() > 0 ? getHeight() - size : 300 * dp;
        // nextFloat is in [0, 1), so the drift falls in [-50 dp, 50 dp).
        float drift = (random.nextFloat() - 0.5f) * 100 * dp;
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(heart, View.TRANSLATION_Y, 0f, -rise),
                ObjectAnimator.ofFloat(heart, View.TRANSLATION_X, 0f, drift),
                ObjectAnimator.ofFloat(heart, View.ALPHA, 1f, 0f),
                ObjectAnimator.ofFloat(heart, View.SCALE_X, 0.4f, 1f),
                ObjectAnimator.ofFloat(heart, View.SCALE_Y, 0.4f, 1f));
        set.setDuration(2500);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Removing the finished dot keeps finished views from piling up in the layout.
                removeView(heart);
            }
        });
        set.start();
    }
}
