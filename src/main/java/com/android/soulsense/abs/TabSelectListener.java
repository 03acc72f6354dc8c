/*
 * Callback reporting the index of the tab that was selected.
 */
package com.android.soulsense.abs;

/**
 * description:tab 选择页面跳转监听
 */

public interface TabSelectListener {

    void onTabSelected(int position);
}
