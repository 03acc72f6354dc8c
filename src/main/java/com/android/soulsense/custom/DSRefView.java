/*
 * After inflation, adds a scroll-to-top image button from a layout resource and wires it to scroll
 * both an optional view set through setSlideableView and a DoubleScrollView located in the view
 * tree. Every move event that passes through dispatchTouchEvent shows the button, and a click
 * hides it again. The DoubleScrollView is looked up once at inflation and, if not found then, on
 * each click until found.
 */
package com.android.soulsense.custom;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.soulsense.R;

/**
 * 滑动时显示"回到顶部"按钮，点击后将可滑动的view滚动到顶部
 */
public class DSRefView extends FrameLayout {
    private View slideableView;
    private ImageView scrollToTopButton;
    private DoubleScrollView doubleScrollView;

    public DSRefView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DSRefView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Inflating here, after the XML children have been added, puts the button layout last, so
        // the FrameLayout draws it above them.
        inflate(getContext(), R.layout.layout_dsview, this);
        scrollToTopButton = (ImageView) findViewById(R.id.imgScrollToTop);
        scrollToTopButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (slideableView != null) {
                    ViewScrollUtil.scrollToTop(slideableView);
                }
                // When the view was not yet attached at inflation, getRootView gave only the
                // topmost ancestor available then, so the search is repeated once the view is in a
                // window.
                if (doubleScrollView == null) {
                    doubleScrollView = ViewScrollUtil.findViewOfType(getRootView(), DoubleScrollView.class);
                }
                if (doubleScrollView != null) {
                    ViewScrollUtil.scrollToTop(doubleScrollView);
                }
                // The button stays hidden until the next move event shows it again.
                v.setVisibility(View.GONE);
            }
        });
        // The DoubleScrollView is searched from the activity's decor view when the context is an
        // activity, otherwise from this view's root, again on click if it was not found yet.
        if (getContext() instanceof Activity) {
            doubleScrollView = ViewScrollUtil.findViewOfType(((Activity) getContext()).getWindow()
                    .getDecorView(), DoubleScrollView.class);
        } else {
            doubleScrollView = ViewScrollUtil.findViewOfType(getRootView(), DoubleScrollView.class);
        }
    }

    /**
     * Only valid after onFinishInflate, since the button field is null until then.
     */
    public boolean isScrollToTopHidden() {
        return scrollToTopButton.getVisibility() == View.GONE;
    }
    public void setSlideableView(View slideableView) {
        this.slideableView = slideableView;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch(event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // The button is shown for every move, including ones a child goes on to handle,
                // and the event is still passed to super unchanged.
                scrollToTopButton.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(event);
    }
}
