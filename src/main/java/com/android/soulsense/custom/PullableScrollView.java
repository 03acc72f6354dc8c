/*
 * Decides whether a pull may start only from scrollY and the first child's height; it adds no
 * touch handling of its own.
 */
package com.android.soulsense.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView for PullToRefreshLayout: pull down at its top, pull up at its bottom.
 */
public class PullableScrollView extends ScrollView implements Pullable {

    public PullableScrollView(Context context) {
        super(context);
    }

    public PullableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean canPullDown() {
        return getScrollY() == 0;
    }

    @Override
    public boolean canPullUp() {
        View child = getChildAt(0);
        // With no child there is nothing to scroll, so a pull up is allowed. A 1500 px child in a
        // 1000 px view allows it from scrollY 500.
        return child == null || getScrollY() >= child.getHeight() - getMeasuredHeight();
    }
}
