/*
 * Moves its children vertically by scrolling its own content to minus the sheet's top offset, so a
 * larger offset pushes the sheet lower. topOf maps each state to an offset from the current
 * height. moveTo jumps or animates to it, and every offset change goes through setContentTop,
 * which also reports progress. A move asked for before the view has a height is kept in pending
 * and applied in onSizeChanged. onInterceptTouchEvent takes vertical drags from the children
 * unless the sheet is open and the child under the finger can still scroll, onTouchEvent follows
 * the finger within bounds, and snap picks the resting state on release.
 */
package com.android.soulsense.custom.scrolllayout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

/**
 * A full-screen bottom sheet. Its children are shifted down by the sheet's top offset, which
 * rests at one of three places: OPENED (minOffset from the top), CLOSED (maxOffset of the sheet
 * visible at the bottom) and EXIT (exitOffset visible). Dragging moves the sheet and releasing
 * snaps it to the nearest place. The background stays put; listeners hear the progress (0 open,
 * 1 closed) and state changes, and the exit listener hears a drag that ends in EXIT.
 */
public class ScrollLayout extends FrameLayout {

    public enum ScrollState {
        EXIT, OPENED, CLOSED
    }

    public interface ScrollListener {
        void onScrollProgress(float progress);

        void onScrollStateChange(ScrollState state);
    }

    public interface ScrollExitListener {
        void onScrollExit();
    }

    /**
     * Top offset in the OPENED state, and the smallest offset any state or drag can reach.
     */
    private int minOffset;
    /**
     * Height of the sheet left visible at the bottom when CLOSED.
     */
    private int maxOffset;
    private int exitOffset;
    /**
     * When true, a drag may go below CLOSED down to EXIT, and snap may choose EXIT.
     */
    private boolean isSupportExit;
    /**
     * When true, a drag is taken only if it is more vertical than horizontal; when false, any
     * vertical move past the slop counts.
     */
    private boolean allowHorizontalScroll;
    private ScrollListener scrollListener;
    private ScrollExitListener exitListener;

    /**
     * Starts as CLOSED, so the first size change places the sheet closed unless another state was
     * asked for.
     */
    private ScrollState state = ScrollState.CLOSED;
    private ScrollState pending;
    /**
     * -1 means no offset has been applied yet; moveTo then jumps instead of animating from a
     * position that does not exist.
     */
    private int contentTop = -1;
    private final int touchSlop;
    private float downX;
    private float downY;
    private float lastY;
    private boolean dragging;
    private ValueAnimator animator;

    public ScrollLayout(Context context) {
        this(context, null);
    }

    public ScrollLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMinOffset(int minOffset) {
        this.minOffset = minOffset;
    }

    public void setMaxOffset(int maxOffset) {
        this.maxOffset = maxOffset;
    }

    public void setExitOffset(int exitOffset) {
        this.exitOffset = exitOffset;
    }

    public void setIsSupportExit(boolean isSupportExit) {
        this.isSupportExit = isSupportExit;
    }

    public void setAllowHorizontalScroll(boolean allowHorizontalScroll) {
        this.allowHorizontalScroll = allowHorizontalScroll;
    }

    public void setOnScrollChangedListener(ScrollListener listener) {
        this.scrollListener = listener;
    }

    public void setOnTouchExitListener(ScrollExitListener listener) {
        this.exitListener = listener;
    }

    /**
     * Slides the sheet up to OPENED.
     */
    public void open() {
        moveTo(ScrollState.OPENED, true);
    }

    /**
     * Puts the sheet at OPENED at once.
     */
    public void expand() {
        moveTo(ScrollState.OPENED, false);
    }

    /**
     * Slides the sheet down to CLOSED.
     */
    public void close() {
        moveTo(ScrollState.CLOSED, true);
    }

    public boolean isOpen() {
        return state == ScrollState.OPENED;
    }

    private int topOf(ScrollState s) {
        // CLOSED and EXIT are measured up from the bottom and never rise above minOffset; e.g.
        // height 2000, minOffset 200, maxOffset 600 and exitOffset 100 give OPENED 200, CLOSED
        // 1400 and EXIT 1900.
        int h = getHeight();
        switch (s) {
            case OPENED:
                return minOffset;
            case EXIT:
                return Math.max(minOffset, h - exitOffset);
            default:
                return Math.max(minOffset, h - maxOffset);
        }
    }

    private void moveTo(final ScrollState target, boolean animate) {
        // With no height, topOf would give wrong offsets, so the target waits for onSizeChanged.
        if (getHeight() == 0) {
            pending = target;
            return;
        }
        if (animator != null) {
            // Stops a running animation so two animators never write contentTop at once.
            animator.cancel();
        }
        int to = topOf(target);
        if (!animate || contentTop < 0) {
            setContentTop(to);
            setState(target);
            return;
        }
        animator = ValueAnimator.ofInt(contentTop, to);
        animator.setDuration(250);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setContentTop((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
        // The state changes as the animation starts, so listeners and isOpen see the target before
        // the sheet arrives.
        setState(target);
    }

    private void setState(ScrollState newState) {
        if (state != newState) {
            state = newState;
            if (scrollListener != null) {
                scrollListener.onScrollStateChange(newState);
            }
        }
    }

    private void setContentTop(int top) {
        contentTop = top;
        // Scrolling to minus top draws the children top pixels lower, so getScrollY stays equal to
        // minus contentTop.
        scrollTo(0, -top);
        if (scrollListener != null) {
            int closed = topOf(ScrollState.CLOSED);
            // 0 at OPENED and 1 at CLOSED, growing past 1 toward EXIT; with the numbers above, top
            // 800 gives 0.5 and top 1650 about 1.21. When CLOSED is clamped to minOffset the
            // division would be by zero, so progress is 0.
            float progress = closed == minOffset ? 0f : (top - minOffset) / (float) (closed - minOffset);
            scrollListener.onScrollProgress(progress);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Offsets depend on the height, so every size change places the sheet again, without
        // animation, at the pending or current state.
        ScrollState target = pending != null ? pending : state;
        pending = null;
        setContentTop(topOf(target));
        setState(target);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                lastY = downY;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - downX);
                float dy = ev.getY() - downY;
                // Vertical movement must pass the slop; with horizontal scrolling allowed it must
                // also beat the horizontal movement.
                if (Math.abs(dy) > touchSlop && (!allowHorizontalScroll || Math.abs(dy) > dx)) {
                    // Adding getScrollY turns the touch point into the children's layout
                    // coordinates. A downward drag asks whether the child can still scroll toward
                    // its top (direction -1).
                    boolean childCanScroll = canChildScroll(this, (int) ev.getX(), (int) ev.getY() + getScrollY(), dy > 0 ? -1 : 1);
                    // Any vertical drag is taken while the sheet is not fully open; when open,
                    // only a downward drag whose child is already at its top, so lists inside an
                    // open sheet keep scrolling.
                    if (state != ScrollState.OPENED || (dy > 0 && !childCanScroll)) {
                        dragging = true;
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

    /**
     * Whether a view under (x, y) in group's coordinates can still scroll in the direction.
     */
    private boolean canChildScroll(ViewGroup group, int x, int y, int direction) {
        Rect rect = new Rect();
        // Checks the last child first, the one drawn on top, and descends into nested groups.
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            if (child.getVisibility() != VISIBLE) {
                continue;
            }
            child.getHitRect(rect);
            if (!rect.contains(x, y)) {
                continue;
            }
            if (child.canScrollVertically(direction)) {
                return true;
            }
            if (child instanceof ViewGroup && canChildScroll((ViewGroup) child,
                    x - child.getLeft() + child.getScrollX(), y - child.getTop() + child.getScrollY(), direction)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Touches above the sheet go to what lies beneath.
                if (event.getY() < contentTop) {
                    return false;
                }
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (animator != null) {
                    // A drag stops any animation and carries on from the sheet's current offset.
                    animator.cancel();
                }
                // Drags are bounded from minOffset to CLOSED, or to EXIT when exit is supported.
                int max = isSupportExit ? topOf(ScrollState.EXIT) : topOf(ScrollState.CLOSED);
                // The sheet moves by the finger's change in y since the previous event.
                int top = (int) (contentTop + event.getY() - lastY);
                lastY = event.getY();
                setContentTop(Math.max(minOffset, Math.min(max, top)));
                // Also marks drags that began with a DOWN on the sheet itself, so their release
                // snaps too.
                dragging = true;
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A release without movement, such as a tap, leaves the sheet where it is.
                if (dragging) {
                    dragging = false;
                    snap();
                }
                return true;
            default:
                return true;
        }
    }

    private void snap() {
        int open = topOf(ScrollState.OPENED);
        int closed = topOf(ScrollState.CLOSED);
        int exit = topOf(ScrollState.EXIT);
        // Past the midpoint of CLOSED and EXIT the sheet exits, and the listener is told as the
        // animation starts; otherwise the midpoint of OPENED and CLOSED decides. With the numbers
        // above, tops above 1650 exit and tops below 800 open.
        if (isSupportExit && contentTop > (closed + exit) / 2) {
            moveTo(ScrollState.EXIT, true);
            if (exitListener != null) {
                exitListener.onScrollExit();
            }
        } else if (contentTop < (open + closed) / 2) {
            moveTo(ScrollState.OPENED, true);
        } else {
            moveTo(ScrollState.CLOSED, true);
        }
    }
}
