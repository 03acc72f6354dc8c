package com.android.soulsense.custom.indicator.base;

/**
 * A tab title of a {@link com.android.soulsense.custom.indicator.CommonNavigator}. The navigator
 * tells each title whether its page is selected, and while the pager scrolls, how far the title's
 * page is being left or entered (0 to 1).
 */
public interface IPagerTitleView {
    void onSelected(int index, int totalCount);

    void onDeselected(int index, int totalCount);

    void onLeave(int index, int totalCount, float leavePercent, boolean leftToRight);

    void onEnter(int index, int totalCount, float enterPercent, boolean leftToRight);
}
