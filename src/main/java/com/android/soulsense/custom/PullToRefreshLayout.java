/*
 * Tracks the pull as pullDownY (zero or more) or pullUpY (zero or less), built from raw moves in
 * dispatchTouchEvent. onLayout shifts the head, content and foot by the two offsets. A state field
 * drives the hint texts. Releasing in a ready state calls the listener, and hide animates to that
 * state's resting offset. refreshFinish sets DONE and hides, and the end of that slide returns the
 * state to INIT. The two hint views are created in code and added only once, by whichever of
 * inflation or attachment comes first.
 */
package com.android.soulsense.custom;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Pull-to-refresh (and optional pull-up-to-load) around a Pullable child. A pull past the head's
 * height and release calls onRefresh and keeps the head showing until refreshFinish.
 */
public class PullToRefreshLayout extends RelativeLayout {

    public interface RefreshListener {
        void onRefresh(PullToRefreshLayout pullToRefreshLayout);

        void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
    }

    /**
     * Result code for refreshFinish; any other value shows the failure text.
     */
    public static final int SUCCEED = 0;

    private static final int INIT = 0;
    private static final int RELEASE_TO_REFRESH = 1;
    private static final int REFRESHING = 2;
    private static final int RELEASE_TO_LOAD = 3;
    private static final int LOADING = 4;
    private static final int DONE = 5;

    private int state = INIT;
    private RefreshListener listener;
    private boolean pullUpEnable = true;
    /**
     * Current downward pull in px.
     */
    private float pullDownY;
    /**
     * Current upward pull in px, stored as a negative number.
     */
    private float pullUpY;
    private float lastY;
    /**
     * Divides finger movement into pull distance. It grows as the pull lengthens, so the pull
     * stiffens.
     */
    private float ratio = 2f;
    /**
     * 0 while a single pointer moves. It is set to -1 when a second pointer goes down or up, so
     * the next move only resets it instead of using a jumped delta.
     */
    private int events;
    /**
     * Pull needed to reach RELEASE_TO_REFRESH. It is also the head's height and its resting offset
     * while refreshing.
     */
    private float refreshDist;
    private float loadMoreDist;
    private TextView headView;
    private TextView footView;
    private View pullableView;
    private ValueAnimator animator;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float dp = context.getResources().getDisplayMetrics().density;
        // 60 dp in pixels, so density 3 gives 180 px for both distances.
        refreshDist = 60 * dp;
        loadMoreDist = 60 * dp;
        headView = buildHint(context, (int) refreshDist);
        footView = buildHint(context, (int) loadMoreDist);
    }

    private static TextView buildHint(Context context, int height) {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.GRAY);
        view.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        return view;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        attach();
    }

    private void attach() {
        // The head has a parent once attach has run, so the later of onFinishInflate and
        // onAttachedToWindow does nothing.
        if (headView.getParent() != null) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof Pullable) {
                pullableView = getChildAt(i);
                break;
            }
        }
        // Falls back to the first child. That child is never pulled, because dispatchTouchEvent
        // needs a Pullable.
        if (pullableView == null && getChildCount() > 0) {
            pullableView = getChildAt(0);
        }
        // The head goes at index 0 and the foot at the end; their positions come from onLayout.
        addView(headView, 0);
        addView(footView);
        updateHint();
    }

    public void setOnPullListener(RefreshListener listener) {
        this.listener = listener;
    }

    public void setPullUpEnable(boolean enable) {
        this.pullUpEnable = enable;
    }

    /**
     * Ends a refresh: shows the result for a second, then hides the head.
     */
    public void refreshFinish(int refreshResult) {
        headView.setText(refreshResult == SUCCEED ? "刷新成功" : "刷新失败");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                changeState(DONE);
                hide();
            }
        }, pullDownY > 0 ? 1000 : 0);
    }

    private void changeState(int to) {
        state = to;
        updateHint();
    }

    private void updateHint() {
        switch (state) {
            case RELEASE_TO_REFRESH:
                headView.setText("释放立即刷新");
                break;
            case REFRESHING:
                headView.setText("正在刷新...");
                break;
            case RELEASE_TO_LOAD:
                footView.setText("释放立即加载");
                break;
            case LOADING:
                footView.setText("正在加载...");
                break;
            case INIT:
                headView.setText("下拉刷新");
                footView.setText("上拉加载更多");
                break;
            default:
                break;
        }
    }

    /**
     * Slides back to the resting place of the current state.
     */
    private void hide() {
        if (animator != null) {
            animator.cancel();
        }
        final float fromDown = pullDownY;
        final float fromUp = pullUpY;
        // A refresh rests at the head's height and a load at minus the foot's height; every other
        // state rests at 0.
        final float toDown = state == REFRESHING ? refreshDist : 0f;
        final float toUp = state == LOADING ? -loadMoreDist : 0f;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (Float) animation.getAnimatedValue();
                pullDownY = fromDown + (toDown - fromDown) * f;
                pullUpY = fromUp + (toUp - fromUp) * f;
                // Only a hide that runs in DONE sets the state back to INIT when the slide ends,
                // so the next pull starts over.
                if (f >= 1f && state == DONE) {
                    changeState(INIT);
                }
                // Layout is redone on each frame because onLayout places the children from the
                // offsets.
                requestLayout();
            }
        });
        animator.start();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Null when the content is not a Pullable, in which case moves never pull.
        Pullable pullable = pullableView instanceof Pullable ? (Pullable) pullableView : null;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                // A new touch stops any slide back and leaves the offset where it is, so the
                // finger picks the pull up from there.
                events = 0;
                if (animator != null) {
                    animator.cancel();
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                events = -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (events == 0 && pullable != null) {
                    float dy = ev.getY() - lastY;
                    // A pull that is already open follows the finger in both directions. A new
                    // pull starts only in a direction the content allows, and not while the
                    // opposite operation is running.
                    if (pullDownY > 0 || (dy > 0 && pullable.canPullDown() && state != LOADING)) {
                        // Dividing by ratio damps the pull: a 30 px move at ratio 2 adds 15 px.
                        // The result is kept between 0 and the layout's height.
                        pullDownY = Math.max(0f, pullDownY + dy / ratio);
                        if (pullDownY > getMeasuredHeight()) {
                            pullDownY = getMeasuredHeight();
                        }
                    } else if (pullUpY < 0 || (dy < 0 && pullUpEnable && pullable.canPullUp() && state != REFRESHING)) {
                        pullUpY = Math.min(0f, pullUpY + dy / ratio);
                        if (-pullUpY > getMeasuredHeight()) {
                            pullUpY = -getMeasuredHeight();
                        }
                    }
                } else {
                    events = 0;
                }
                lastY = ev.getY();
                if (getMeasuredHeight() > 0) {
                    // ratio = 2 + 2·tan(π/2 · pull / height). It is 2 at rest, 4 at half the
                    // height, and grows without bound near the full height.
                    ratio = (float) (2 + 2 * Math.tan(Math.PI / 2 / getMeasuredHeight() * (pullDownY + Math.abs(pullUpY))));
                }
                if (pullDownY > 0 || pullUpY < 0) {
                    requestLayout();
                }
                if (pullDownY > 0) {
                    // Crossing refreshDist flips between INIT and RELEASE_TO_REFRESH in either
                    // direction; REFRESHING, LOADING and DONE are left alone.
                    if (pullDownY <= refreshDist && state == RELEASE_TO_REFRESH) {
                        changeState(INIT);
                    } else if (pullDownY >= refreshDist && state == INIT) {
                        changeState(RELEASE_TO_REFRESH);
                    }
                } else if (pullUpY < 0) {
                    // The same threshold rule applies to the foot, using loadMoreDist.
                    if (-pullUpY <= loadMoreDist && state == RELEASE_TO_LOAD) {
                        changeState(INIT);
                    } else if (-pullUpY >= loadMoreDist && state == INIT) {
                        changeState(RELEASE_TO_LOAD);
                    }
                }
                // While pulling, the content must not scroll or take a click.
                if (pullDownY + Math.abs(pullUpY) > 8) {
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancel is handled like a release, so a cancelled gesture past the threshold
                // still starts a refresh or load.
                if (state == RELEASE_TO_REFRESH) {
                    changeState(REFRESHING);
                    if (listener != null) {
                        listener.onRefresh(this);
                    }
                } else if (state == RELEASE_TO_LOAD) {
                    changeState(LOADING);
                    if (listener != null) {
                        listener.onLoadMore(this);
                    }
                }
                // A release with no offset skips the animation.
                if (pullDownY > 0 || pullUpY < 0) {
                    hide();
                }
                break;
            default:
                break;
        }
        // The children always receive the event, and the layout always returns true, so it keeps
        // getting the rest of every gesture.
        super.dispatchTouchEvent(ev);
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (pullableView == null) {
            return;
        }
        // With a pull of 90 px and a 60 px head, the head sits at 30..90 and the content starts at
        // 90.
        int offset = (int) (pullDownY + pullUpY);
        // The head sits just above the content and the foot just below it, so at offset 0 both lie
        // outside the visible area.
        headView.layout(0, offset - headView.getMeasuredHeight(), headView.getMeasuredWidth(), offset);
        pullableView.layout(0, offset, pullableView.getMeasuredWidth(), offset + pullableView.getMeasuredHeight());
        int bottom = offset + pullableView.getMeasuredHeight();
        footView.layout(0, bottom, footView.getMeasuredWidth(), bottom + footView.getMeasuredHeight());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attach();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removes a pending refreshFinish callback so it does not run after the view has left the
        // window.
        handler.removeCallbacksAndMessages(null);
    }
}
