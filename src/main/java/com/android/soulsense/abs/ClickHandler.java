/*
 * Single-method callback that receives the view on which a click occurred.
 */
package com.android.soulsense.abs;

import android.view.View;

/**
 * description:点击事件处理类
 */

public interface ClickHandler {
    void onClick(View view);
}
