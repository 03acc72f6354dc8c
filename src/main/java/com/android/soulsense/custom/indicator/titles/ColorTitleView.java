package com.android.soulsense.custom.indicator.titles;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.util.AttributeSet;

/**
 * A text tab title whose color moves between the normal and the selected color as the pager is
 * swiped from one page to the next.
 */
public class ColorTitleView extends SimpleTitleView {
    private final ArgbEvaluator evaluator = new ArgbEvaluator();

    public ColorTitleView(Context context) {
        super(context);
    }

    public ColorTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onLeave(int index, int totalCount, float leavePercent, boolean leftToRight) {
        setTextColor((Integer) evaluator.evaluate(leavePercent, selectedColor, normalColor));
    }

    @Override
    public void onEnter(int index, int totalCount, float enterPercent, boolean leftToRight) {
        setTextColor((Integer) evaluator.evaluate(enterPercent, normalColor, selectedColor));
    }
}
