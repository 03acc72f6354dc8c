/*
 * Scroll view that takes over vertical drags longer than the touch slop, reports reaching its top
 * or bottom to a ScanScrollListener, and passes every scroll change to a ScrollChangedListener.
 * The flags atTop and atBottom are set by onOverScrolled from the clamp flag, or below Gingerbread
 * by onScrollChanged from the scroll offset and child height. Both paths then call
 * updateScrollState, which fires the matching edge callback.
 */
package com.android.soulsense.custom;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class SmartScrollView extends PullableScrollView {


    /**
     * After any update at most one flag is true, and updateScrollState checks atTop first.
     */
    private boolean atTop = true, atBottom = false;

    private ScanScrollListener scanScrollListener;
    private ScrollChangedListener scrollChangedListener;

    public SmartScrollView(Context context) {
        super(context);
        // The slop is the system distance in pixels a finger must travel before a move counts as a
        // drag, and each constructor reads it for onInterceptTouchEvent.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public SmartScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public SmartScrollView(Context context, AttributeSet attrs,
                           int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private int downX;
    private int downY;
    private int touchSlop;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) ev.getRawX();
                downY = (int) ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                int moveY = (int) ev.getRawY();
                // Only vertical travel is measured. With a slop of 16 and a down at raw Y 300, a
                // move to 310 goes on to the parent class, while a move to 320 is intercepted.
                if (Math.abs(moveY - downY) > touchSlop) {
                    // Returning true takes the rest of the gesture from the child, so this view's
                    // own touch handling does the scrolling.
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    public interface ScanScrollListener {
        void onScrollToBottom();

        void onScrollToTop();
    }

    public void setScanScrollChangedListener(ScanScrollListener l) {
        scanScrollListener = l;
    }

    /**
     * 系统控件有回调方法时第一时间调用
     */
    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {

        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        // A zero offset with clampedY means the view is pinned at the top, and a clamped nonzero
        // offset is treated as the bottom. Zero with clampedY false clears both flags.
        if (scrollY == 0) {
            atTop = clampedY;
            atBottom = false;
        } else {
            atTop = false;
            atBottom = clampedY;
        }
        updateScrollState();
    }

    /**
     * 系统提供的监听事件，接口对外
     */
    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        if (scrollChangedListener != null) {
            scrollChangedListener.onScrolled(this, x, y, oldx, oldy);
        }
        // These older platforms do not call onOverScrolled, so the edges are worked out here from
        // offsets.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            // The bottom test needs a first child and exact equality. A scroll of 600 plus a
            // height of 800 minus zero padding equals a 1400 child, so atBottom is set; at 599
            // neither flag is set.
            if (getScrollY() == 0) {
                atTop = true;
                atBottom = false;
            } else if (getScrollY() + getHeight() - getPaddingTop() - getPaddingBottom() == getChildAt(0)
                    .getHeight()) {
                atBottom = true;
                atTop = false;
            } else {
                atTop = false;
                atBottom = false;
            }
            updateScrollState();
        }

    }


    /**
     * With neither flag set, or with no listener, nothing is called. The callback repeats on each
     * call while an edge is held.
     */
    private void updateScrollState() {
        if (atTop) {
            if (scanScrollListener != null) {
                scanScrollListener.onScrollToTop();
            }
        } else if (atBottom) {
            if (scanScrollListener != null) {
                scanScrollListener.onScrollToBottom();
            }
        }
    }

    public interface ScrollChangedListener {
        void onScrolled(SmartScrollView scrollView, int x, int y, int oldx, int oldy);
    }

    public void setOnScollChangedListener(ScrollChangedListener l) {
        this.scrollChangedListener = l;
    }
}
