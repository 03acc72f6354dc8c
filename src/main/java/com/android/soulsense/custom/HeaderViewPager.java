/*
 * Measures itself taller than the given height by the header's height, so scrolling the whole
 * layout by up to that amount (maxY) slides the header out while the rest still fills the view. A
 * touch is intercepted only for a mostly vertical drag past the slop that the header can follow.
 * onTouchEvent then scrolls by each move's delta and tracks velocity. On release, a fast enough
 * drag starts a Scroller fling that computeScroll steps through. Once an upward fling reaches
 * maxY, the rest of it is passed to scrollChecker; a downward fling stops at 0.
 */
package com.android.soulsense.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.Scroller;

/**
 * A vertical layout whose first child is a header that scrolls away before the pager below it.
 * Dragging up first hides the header; dragging down shows it again once the current page's
 * scrollable view (set through setCurrentScrollableContainer) is at its top. A fling that hides
 * the header hands its remaining speed on to the page.
 */
public class HeaderViewPager extends LinearLayout {

    /**
     * Holds the current page's provider. It is asked whether the page is at its top, and it
     * receives the rest of an upward fling.
     */
    private final ScrollChecker scrollChecker = new ScrollChecker();
    private final Scroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private VelocityTracker velocityTracker;
    private View headView;
    /**
     * Header height from the last measure. It is the largest allowed scrollY, and isStickied
     * compares against it.
     */
    private int maxY;
    private float downX;
    private float downY;
    private float lastY;
    private boolean dragging;
    /**
     * Scroller position at the previous computeScroll step, used to tell an upward fling step from
     * a downward one.
     */
    private int lastScrollerY;

    public HeaderViewPager(Context context) {
        this(context, null);
    }

    public HeaderViewPager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HeaderViewPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    /**
     * The page whose scrollable view decides when the header may come back.
     */
    public void setCurrentScrollableContainer(ScrollChecker.ScrollTargetProvider provider) {
        scrollChecker.setProvider(provider);
    }

    public boolean isStickied() {
        return getScrollY() >= maxY;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 0) {
            headView = getChildAt(0);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Also picks up a first child that was not there when onFinishInflate ran.
        if (headView == null && getChildCount() > 0) {
            headView = getChildAt(0);
        }
        if (headView != null) {
            // The header is measured with an UNSPECIFIED height, so it gets its natural height
            // whatever space is offered.
            measureChildWithMargins(headView, widthMeasureSpec, 0, MeasureSpec.UNSPECIFIED, 0);
            maxY = headView.getMeasuredHeight();
            // Asking for the given height plus the header's, such as 800 + 200 = exactly 1000 px,
            // leaves the views below the header the full 800 px once it is scrolled away.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec) + maxY, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void scrollTo(int x, int y) {
        // Every scroll, including scrollBy and fling steps, is clamped to 0..maxY, so 250 with a
        // maxY of 200 becomes 200.
        super.scrollTo(x, Math.max(0, Math.min(maxY, y)));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                lastY = downY;
                dragging = false;
                scroller.abortAnimation();
                trackVelocity(ev, true);
                break;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev, false);
                float dx = Math.abs(ev.getX() - downX);
                float dy = ev.getY() - downY;
                // Only a drag that is more vertical than horizontal and longer than the slop is
                // considered, so sideways swipes stay with the children.
                if (Math.abs(dy) > touchSlop && Math.abs(dy) > dx) {
                    boolean up = dy < 0;
                    // An upward drag is taken while part of the header still shows. A downward
                    // drag is taken only when the layout is scrolled and the page reports it is at
                    // its top; otherwise the child keeps the gesture.
                    if ((up && !isStickied()) || (!up && getScrollY() > 0 && scrollChecker.isAtTop())) {
                        dragging = true;
                        // Resetting lastY here stops the distance already travelled through the
                        // slop from turning into a jump on the first scroll.
                        lastY = ev.getY();
                        return true;
                    }
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A down event clears the tracker, so the velocity covers only this gesture.
        trackVelocity(event, event.getActionMasked() == MotionEvent.ACTION_DOWN);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // A finger moving up gives a positive delta, which raises scrollY and hides more
                // of the header.
                int delta = (int) (lastY - event.getY());
                lastY = event.getY();
                scrollBy(0, delta);
                dragging = true;
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging && velocityTracker != null) {
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    // The velocity is negated so that an upward swipe gives a positive value,
                    // matching a rising scrollY.
                    float velocityY = -velocityTracker.getYVelocity();
                    if (Math.abs(velocityY) > minFlingVelocity) {
                        lastScrollerY = getScrollY();
                        // The scroller gets a near-unbounded range; the limits are applied in
                        // scrollTo and in computeScroll.
                        scroller.fling(0, getScrollY(), 0, (int) velocityY, 0, 0, -Integer.MAX_VALUE, Integer.MAX_VALUE);
                        invalidate();
                    }
                }
                dragging = false;
                recycleVelocity();
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                recycleVelocity();
                return true;
            default:
                return true;
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            int y = scroller.getCurrY();
            // Comparing with the previous step gives the direction the fling is moving in.
            boolean up = y > lastScrollerY;
            lastScrollerY = y;
            if (up && isStickied()) {
                // The header is gone: the rest of the fling goes to the page.
                int velocity = (int) scroller.getCurrVelocity();
                scroller.abortAnimation();
                // The page receives the current speed, the distance the fling still had to go and
                // the time it still had left.
                scrollChecker.fling(velocity, scroller.getFinalY() - y, scroller.getDuration() - scroller.timePassed());
                return;
            }
            // A downward fling ends once the header is fully shown.
            if (!up && getScrollY() <= 0) {
                scroller.abortAnimation();
                return;
            }
            scrollTo(0, y);
            // Asks for another frame, so computeScroll runs again until the scroller finishes or
            // is aborted.
            postInvalidate();
        }
    }

    /**
     * Creates the tracker lazily. reset clears an existing tracker so that a new gesture starts
     * fresh.
     */
    private void trackVelocity(MotionEvent ev, boolean reset) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        } else if (reset) {
            velocityTracker.clear();
        }
        velocityTracker.addMovement(ev);
    }

    /**
     * Called on up and cancel, so each gesture gets a new tracker from the pool.
     */
    private void recycleVelocity() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
}
