/*
 * Callback reporting the index of the newly selected page.
 */
package com.android.soulsense.abs;

/**
 * description:ViewPager滑动监听
 */

public interface PageSelectListener {

    void onPageSelected(int position);
}
