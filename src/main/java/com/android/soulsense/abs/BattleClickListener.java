/*
 * Callback receiving the clicked view together with its BattleInfo data item.
 */
package com.android.soulsense.abs;

import android.view.View;

import com.android.soulsense.modle.BattleInfo;

/**
 * description: 笔战点击跳转监听
 */

public interface BattleClickListener {

    void onBattleClick(View v, BattleInfo data);
}
