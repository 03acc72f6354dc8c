/*
 * Lays out the first visible child at the full row width and the other children as a strip to its
 * right, then reveals that strip by scrolling the view's own content sideways between 0 and the
 * strip's total width. onInterceptTouchEvent decides when a horizontal drag, or a tap on an open
 * row, is taken from the children. onTouchEvent follows the finger and, on release, chooses open
 * or closed; smoothOpen and smoothClose animate that through the Scroller, which computeScroll
 * applies frame by frame. A static field shared by every instance holds the open row, so auto
 * close can shut it when another row is touched or opened.
 */
package com.android.soulsense.custom.recycler;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * A list row that slides left to show a menu (e.g. a delete button). The first child is the row's
 * content and fills the row; the other children are the menu, laid out to its right. A drag left
 * past half the menu's width opens it, anything less closes it. With auto close, opening one row
 * closes the row opened before, and a tap on an open row's content closes it.
 */
public class SwipeMenuView extends ViewGroup {
    /** The row that is open now, for auto close. */
    private static SwipeMenuView openView;

    /**
     * Distance in pixels a finger must move before the motion counts as a drag, scaled to the
     * screen density by ViewConfiguration.
     */
    private final int touchSlop;
    /**
     * Only computes positions over time; computeScroll reads them and applies them with scrollTo.
     */
    private final Scroller scroller;
    private boolean swipeEnabled = true;
    private boolean autoClose = true;
    /**
     * Sum of the measured widths of the visible menu children, recomputed on each measure; it is
     * the largest scrollX a row can reach, e.g. two 80px buttons give 160.
     */
    private int menuWidth;
    /**
     * Set on ACTION_DOWN in onInterceptTouchEvent as well as in onTouchEvent, because a drag taken
     * over mid-gesture never delivers its DOWN to onTouchEvent and still needs these values.
     */
    private float downX;
    private float downY;
    /**
     * X of the previous event, so each move scrolls only by the distance since the last one.
     */
    private float lastX;
    /**
     * Set once a horizontal drag is recognised; on release it decides whether to snap open or
     * closed.
     */
    private boolean dragging;

    public SwipeMenuView(Context context) {
        this(context, null);
    }

    public SwipeMenuView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scroller = new Scroller(context);
    }

    public SwipeMenuView setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
        // Turning swipe off closes the row at once without animation, so the menu cannot stay
        // shown while touches are ignored.
        if (!swipeEnabled) {
            quickClose();
        }
        return this;
    }

    public SwipeMenuView setAutoClose(boolean autoClose) {
        this.autoClose = autoClose;
        return this;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // First pass: only the content child is measured, because its height sets the height of
        // every other child.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int contentHeight = 0;
        menuWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            if (i == 0) {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
                contentHeight = child.getMeasuredHeight();
                // When the parent sets no width, the row takes the content's own width.
                if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                    width = child.getMeasuredWidth();
                }
            }
        }
        // Second pass: every visible child is measured to exactly the content's height, so menu
        // buttons match the row.
        int heightSpec = MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            if (i == 0) {
                // The content gets exactly the row width, which puts the menu beyond the right
                // edge until the row is scrolled.
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
            } else {
                ViewGroup.LayoutParams params = child.getLayoutParams();
                // A menu child with a fixed width in its layout params gets that width;
                // MATCH_PARENT or WRAP_CONTENT (negative values) are measured unconstrained so the
                // child takes the width it wants.
                int widthSpec = params.width >= 0
                        ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                        : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                child.measure(widthSpec, heightSpec);
                menuWidth += child.getMeasuredWidth();
            }
        }
        setMeasuredDimension(width, contentHeight + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are placed side by side, so each menu child starts where the previous child
        // ends.
        int left = getPaddingLeft();
        int top = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            left += child.getMeasuredWidth();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!swipeEnabled) {
            return false;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // lastX is reset here as well, so the first move handled in onTouchEvent measures
                // from the down point.
                downX = lastX = ev.getX();
                downY = ev.getY();
                dragging = false;
                // Touching any other row starts closing the row that is open.
                if (autoClose && openView != null && openView != this) {
                    openView.smoothClose();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                // A drag is taken only when horizontal movement passes the slop and beats vertical
                // movement, so vertical scrolls stay with the list; e.g. dx 20, dy 5 with a slop
                // of 8 intercepts. Disallowing the parent's intercept keeps the list from taking
                // the gesture back.
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // A tap on the content of an open row closes it instead of clicking it.
                if (autoClose && getScrollX() > 0 && ev.getX() < getWidth() - getScrollX()) {
                    smoothClose();
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swipeEnabled) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            // Reached only when no child took the DOWN; returning true keeps the rest of the
            // gesture coming here.
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves left, which raises scrollX and reveals more of
                // the menu.
                float dx = lastX - ev.getX();
                lastX = ev.getX();
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    int x = (int) (getScrollX() + dx);
                    // Clamped so the row can neither scroll right of its content nor past the
                    // menu's end.
                    scrollTo(Math.max(0, Math.min(menuWidth, x)), 0);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // More than half revealed opens, otherwise the row closes; e.g. with menuWidth
                    // 160, scrollX 81 opens and 80 closes.
                    if (getScrollX() > menuWidth / 2) {
                        smoothOpen();
                    } else {
                        smoothClose();
                    }
                }
                dragging = false;
                return true;
        }
        return super.onTouchEvent(ev);
    }

    private void smoothOpen() {
        if (autoClose && openView != null && openView != this) {
            openView.smoothClose();
        }
        openView = this;
        // Animates from the current scroll to menuWidth over 200 ms; invalidate triggers
        // computeScroll for each frame.
        scroller.startScroll(getScrollX(), 0, menuWidth - getScrollX(), 0, 200);
        invalidate();
    }

    private void smoothClose() {
        // The static is cleared only when it points at this row, so closing a row that is not the
        // tracked one leaves another row's entry alone.
        if (openView == this) {
            openView = null;
        }
        scroller.startScroll(getScrollX(), 0, -getScrollX(), 0, 200);
        invalidate();
    }

    private void quickClose() {
        if (openView == this) {
            openView = null;
        }
        // Stops a running animation so computeScroll cannot move the row again after it snaps to
        // 0.
        scroller.forceFinished(true);
        scrollTo(0, 0);
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset returns true while the animation runs; each invalidate asks for the
        // next frame.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            invalidate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clears the shared static, so a detached row is no longer the one closed on the next
        // touch.
        if (openView == this) {
            openView = null;
        }
        super.onDetachedFromWindow();
    }
}
