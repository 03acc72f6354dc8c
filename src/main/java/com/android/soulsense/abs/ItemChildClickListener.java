/*
 * Callback receiving a clicked child view and its item position in a list.
 */
package com.android.soulsense.abs;

import android.view.View;

/**
 * description:recyclerView条目子布局点击监听
 */

public interface ItemChildClickListener {
    void onItemChildClick(View v, int position);
}
