/*
 * Callback receiving a clicked view and an integer position tied to it.
 */
package com.android.soulsense.abs;

import android.view.View;

/**
 * description: 控件点击位置监听
 */

public interface PositionClickListener {

    void onPositionClick(View v, int position);
}
