/*
 * A ScrollView that takes over a touch gesture as soon as the finger has moved upward by more than
 * the system touch slop since the down event, so children stop receiving that drag. Any other
 * event is left to the ScrollView's own interception logic.
 */
package com.android.soulsense.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

public class CustomScrollview extends ScrollView{
    private int downX;
    private int downY;
    private int touchSlop;

    public CustomScrollview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The scaled touch slop is the distance, in pixels, a finger must travel before the system
        // treats the movement as a scroll.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public CustomScrollview(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch(ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) ev.getRawX();
                downY = (int) ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                int moveY = (int) ev.getRawY();
                Log.e("customscrollview","mTouchSlop "+touchSlop);
                // Only upward movement counts, since downY - moveY is positive when the finger
                // rises. With a slop of 16, a down at 500 and a move at 480 gives 20 > 16, so the
                // gesture is intercepted. Raw screen coordinates keep the distance unaffected by
                // the view's own scrolling.
                if (downY - moveY > touchSlop) {
                    return true;//拦截事件，由自己消费
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
