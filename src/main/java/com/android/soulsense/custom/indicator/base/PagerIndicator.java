package com.android.soulsense.custom.indicator.base;

import android.graphics.Rect;

import java.util.List;

/**
 * The mark under the selected tab of a {@link com.android.soulsense.custom.indicator.CommonNavigator}.
 * It gets the bounds of every title (in the navigator's title strip) once they are laid out, and
 * follows the pager's scrolling.
 */
public interface PagerIndicator {
    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    void onPageSelected(int position);

    void onPageScrollStateChanged(int state);

    void onPositionDataProvide(List<Rect> titleBounds);
}
