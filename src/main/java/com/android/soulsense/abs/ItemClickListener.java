/*
 * Callback receiving a clicked item view and its position in a list.
 */
package com.android.soulsense.abs;

import android.view.View;

/**
 * Description：条目点击事件监听
 */

public interface ItemClickListener {

    void onItemClick(View v, int position);
}
