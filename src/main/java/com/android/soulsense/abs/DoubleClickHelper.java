/*
 * Touch listener that treats two ACTION_DOWN events less than 500 ms apart as one double click and
 * reports it through OnDoubleClickListener. The click counter and first-down timestamp are the
 * only state, and both reset after each detected double click.
 */
package com.android.soulsense.abs;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * description:双击事件
 */

public class DoubleClickHelper implements View.OnTouchListener {
    private final String tag = getClass().getSimpleName();
    // 双击事件的连击次数
    private int clickCount = 0;
    // 第一次单击事件发生的时间
    private long firstClickTime = 0;
    // 第二次单击事件发生的时间
    private long secondClickTime = 0;
    // 双击的间隔时间,单位:毫秒
    private final int doubleClickInterval = 500;
    // 双击的监听对象
    private OnDoubleClickListener listener;

    /**
     * 双击事件监听
     *
     * @param listener 监听事件
     */
    public DoubleClickHelper(OnDoubleClickListener listener) {
        this.listener = listener;

    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Only finger-down events count; moves and releases are ignored.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // 处理第一次单击事件
            if (0 == clickCount++) {
                firstClickTime = System.currentTimeMillis();
            }
            // 在有效的间隔时间内，产生第二次单击事件，则判定发生了一次双击事件
            else if (2 == clickCount) {
                // Example: downs at 1000 and 1300 ms differ by 300, under 500, so a double click
                // fires; downs at 1000 and 1700 ms differ by 700, so 1700 becomes the new first
                // down.
                secondClickTime = System.currentTimeMillis();
                // 如果两次点击事件之间的间隔在设置的有效间隔范围之内
                if (secondClickTime - firstClickTime < doubleClickInterval) {
                    if (listener != null) {
                        listener.onDoubleClick();
                    } else {
                        Log.e(tag, "请在构造方法中传入一个双击回调");
                    }
                    // 重置多击事件次数和第一次单击事件发生的时间
                    clickCount = 0;
                    firstClickTime = 0;
                } else {
                    // 如果两次间隔较大，则在重置当前连击次数的同时,将当前作为连击的第一次击事件
                    firstClickTime = secondClickTime;
                    clickCount = 1;
                }
                // 重置第二次单击事件发生的时间
                secondClickTime = 0;
            }
        }
        // Returning false leaves the event unconsumed, so the view's normal click and touch
        // handling still runs.
        return false;
    }

    public interface OnDoubleClickListener {
        void onDoubleClick();
    }
}
