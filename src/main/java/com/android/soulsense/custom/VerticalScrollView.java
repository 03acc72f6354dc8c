package com.android.soulsense.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView with fading edges turned off. It intercepts only clearly vertical drags, so
 * horizontal gestures still reach its children.
 */
public class VerticalScrollView extends ScrollView {

    private GestureDetector gestureDetector = new GestureDetector(new VerticalGestureListener());

    public VerticalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setFadingEdgeLength(0);
    }

    public VerticalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setFadingEdgeLength(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // The detector is fed every event, including the down event, because & does not
        // short-circuit. With distanceY 100 and distanceX 30 the margin is 70 > 60, so the scroll
        // is claimed. With 80 and 30 it is not.
        return super.onInterceptTouchEvent(ev) & gestureDetector.onTouchEvent(ev);
    }

    class VerticalGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            // only claim scrolls that are vertical by a clear margin of 60
            return Math.abs(distanceY) > Math.abs(distanceX) && Math.abs(distanceY) - Math.abs(distanceX) > 60f;
        }

    }
}
