/*
 * Callback receiving the clicked view and the CardInfo bound to it.
 */
package com.android.soulsense.abs;

import android.view.View;

import com.android.soulsense.modle.CardInfo;

/**
 * description:卡片点击跳转监听
 */

public interface CardClickListener {

    void onCardClick(View v, CardInfo data);
}
