/*
 * Acts as a nested-scrolling parent. Before a vertical child scrolls, onNestedPreScroll lets the
 * layout itself scroll within 0..maxY to hide or show the header and reports how much of the step
 * it used. onNestedScroll takes any downward remainder the child could not use. Like the header
 * pager, it is measured taller by the header height so the content still fills the view once the
 * header is hidden. Flings are left to the child, and collapse animates the scroll to maxY; the
 * animation is cancelled when a new nested scroll is accepted.
 */
package com.android.soulsense.custom;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.view.NestedScrollingParent;
import android.support.v4.view.NestedScrollingParentHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A vertical layout whose first child is a header that collapses as the nested list below
 * scrolls up and comes back when the list is scrolled down to its top. collapse hides it.
 */
public class HomeNestedLayout extends LinearLayout implements NestedScrollingParent {

    private final NestedScrollingParentHelper parentHelper = new NestedScrollingParentHelper(this);
    /**
     * Header height from the last measure; scrollTo keeps scrollY between 0 and this value.
     */
    private int maxY;
    /**
     * The running collapse animation, if any. It is cancelled before a new one starts or when a
     * nested scroll begins.
     */
    private ValueAnimator animator;

    public HomeNestedLayout(Context context) {
        this(context, null);
    }

    public HomeNestedLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomeNestedLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getChildCount() > 0) {
            View header = getChildAt(0);
            // The header is measured with an unlimited height to get its natural size, so a 150 px
            // header turns a 900 px spec into exactly 1050.
            measureChildWithMargins(header, widthMeasureSpec, 0, MeasureSpec.UNSPECIFIED, 0);
            maxY = header.getMeasuredHeight();
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec) + maxY, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, Math.max(0, Math.min(maxY, y)));
    }

    /**
     * Slides the header out of sight.
     */
    public void collapse() {
        if (animator != null) {
            animator.cancel();
        }
        // Starts from the current scroll, so a half-hidden header only travels the rest of the
        // way.
        animator = ValueAnimator.ofInt(getScrollY(), maxY);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo(0, (Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        // Accepts any nested scroll that has a vertical part.
        return (nestedScrollAxes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public void onNestedScrollAccepted(View child, View target, int axes) {
        parentHelper.onNestedScrollAccepted(child, target, axes);
        if (animator != null) {
            animator.cancel();
        }
    }

    @Override
    public void onStopNestedScroll(View target) {
        parentHelper.onStopNestedScroll(target);
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        // A list already at its top passes the rest of a downward scroll on to the header.
        if (dyUnconsumed < 0) {
            scrollBy(0, dyUnconsumed);
        }
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        // An upward scroll (dy > 0) hides the header first. A downward scroll shows it only once
        // the child cannot scroll further up.
        boolean hideHeader = dy > 0 && getScrollY() < maxY;
        boolean showHeader = dy < 0 && getScrollY() > 0 && !target.canScrollVertically(-1);
        if (hideHeader || showHeader) {
            int before = getScrollY();
            scrollBy(0, dy);
            // Only the part actually moved after clamping is consumed. For example, dy 50 with 20
            // px of header left consumes 20, and the child scrolls the other 30.
            consumed[1] = getScrollY() - before;
        }
    }

    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        // Returning false leaves every fling to the child.
        return false;
    }

    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public int getNestedScrollAxes() {
        return parentHelper.getNestedScrollAxes();
    }
}
