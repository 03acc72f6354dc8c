/*
 * Holds at most one CommonNavigator filling the whole frame and forwards the pager's three page
 * events to it; events that arrive before a navigator is set are dropped.
 */
package com.android.soulsense.custom.indicator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The tab bar placed in the layouts: it shows a {@link CommonNavigator} and passes it the pager's
 * page changes (see {@link MagicIndicatorHelper#bind}).
 */
public class MagicIndicator extends FrameLayout {
    private CommonNavigator navigator;

    public MagicIndicator(Context context) {
        super(context);
    }

    public MagicIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNavigator(CommonNavigator navigator) {
        // Setting the same navigator again keeps it in place without removing and re-adding it.
        if (this.navigator == navigator) {
            return;
        }
        this.navigator = navigator;
        // Any previous navigator, and any other child, is removed.
        removeAllViews();
        if (navigator != null) {
            addView(navigator, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Package-private: called by the page listener that MagicIndicatorHelper.bind registers.
     */
    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (navigator != null) {
            navigator.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    void onPageSelected(int position) {
        if (navigator != null) {
            navigator.onPageSelected(position);
        }
    }

    void onPageScrollStateChanged(int state) {
        if (navigator != null) {
            navigator.onPageScrollStateChanged(state);
        }
    }
}
