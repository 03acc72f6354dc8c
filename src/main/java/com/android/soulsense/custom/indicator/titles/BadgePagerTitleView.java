package com.android.soulsense.custom.indicator.titles;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.soulsense.custom.indicator.base.IPagerTitleView;
import com.android.soulsense.custom.indicator.base.PagerTitleView;

/**
 * A tab title with a badge: wraps an inner title (see {@link #setInnerPagerTitleView}) and passes
 * the navigator's calls on to it. The badge sits at the top right of the inner title's text and
 * is either a red dot ({@link #showRedDot()}) or a red count ({@link #setUnRead(int)} then
 * {@link #showBadge()}).
 */
public class BadgePagerTitleView extends FrameLayout implements PagerTitleView {
    private IPagerTitleView innerPagerTitleView;
    private View innerView;
    private View redDot;
    private TextView countBadge;
    private final float density;

    public BadgePagerTitleView(Context context) {
        this(context, null);
    }

    public BadgePagerTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        init();
    }

    private int dp(float value) {
        return (int) (value * density + 0.5f);
    }

    /** Sets up the badges, hidden, with no count. */
    public void init() {
        if (redDot == null) {
            redDot = new View(getContext());
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(Color.RED);
            redDot.setBackground(dot);
            addView(redDot, new LayoutParams(dp(8), dp(8)));

            countBadge = new TextView(getContext());
            GradientDrawable pill = new GradientDrawable();
            pill.setColor(Color.RED);
            pill.setCornerRadius(dp(8));
            countBadge.setBackground(pill);
            countBadge.setTextColor(Color.WHITE);
            countBadge.setTextSize(10);
            countBadge.setGravity(Gravity.CENTER);
            countBadge.setMinWidth(dp(16));
            countBadge.setPadding(dp(4), 0, dp(4), 0);
            addView(countBadge, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(16)));
        }
        redDot.setVisibility(View.GONE);
        countBadge.setVisibility(View.GONE);
        countBadge.setText("");
    }

    public void setInnerPagerTitleView(IPagerTitleView pagerTitleView) {
        if (innerView != null) {
            removeView(innerView);
        }
        innerPagerTitleView = pagerTitleView;
        innerView = pagerTitleView instanceof View ? (View) pagerTitleView : null;
        if (innerView != null) {
            // Under the badges, so they are drawn on top.
            addView(innerView, 0, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        updateLayout();
    }

    /** Places the badges again, e.g. after the inner title's text or font changed. */
    public void updateLayout() {
        requestLayout();
        invalidate();
    }

    public void showRedDot() {
        redDot.setVisibility(View.VISIBLE);
    }

    public void hideRedDot() {
        redDot.setVisibility(View.GONE);
    }

    /** The number the count badge shows (more than 99 shows "99+"). */
    public void setUnRead(int count) {
        countBadge.setText(count > 99 ? "99+" : String.valueOf(count));
    }

    public void showBadge() {
        countBadge.setVisibility(View.VISIBLE);
    }

    public void hideBadge() {
        countBadge.setVisibility(View.GONE);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (innerView == null) {
            return;
        }
        // Top right corner of the inner title's text (of the whole inner view if it isn't text).
        int textRight = innerView.getRight();
        int textTop = innerView.getTop();
        if (innerView instanceof TextView) {
            TextView textView = (TextView) innerView;
            Layout layout = textView.getLayout();
            if (layout != null) {
                int textWidth = (int) Math.ceil(layout.getLineWidth(0));
                int contentLeft = innerView.getLeft() + textView.getPaddingLeft();
                int contentWidth = innerView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
                textRight = contentLeft + (contentWidth + textWidth) / 2;
                textTop = innerView.getTop() + (innerView.getHeight() - layout.getHeight()) / 2;
            }
        }
        placeBadge(redDot, textRight, textTop);
        placeBadge(countBadge, textRight, textTop);
    }

    private void placeBadge(View badge, int textRight, int textTop) {
        if (badge.getVisibility() == View.GONE) {
            return;
        }
        int width = badge.getMeasuredWidth();
        int height = badge.getMeasuredHeight();
        int badgeLeft = Math.min(textRight - width / 3, getWidth() - width);
        int badgeTop = Math.max(0, textTop - height / 2);
        badge.layout(badgeLeft, badgeTop, badgeLeft + width, badgeTop + height);
    }

    @Override
    public void onSelected(int index, int totalCount) {
        if (innerPagerTitleView != null) {
            innerPagerTitleView.onSelected(index, totalCount);
        }
    }

    @Override
    public void onDeselected(int index, int totalCount) {
        if (innerPagerTitleView != null) {
            innerPagerTitleView.onDeselected(index, totalCount);
        }
    }

    @Override
    public void onLeave(int index, int totalCount, float leavePercent, boolean leftToRight) {
        if (innerPagerTitleView != null) {
            innerPagerTitleView.onLeave(index, totalCount, leavePercent, leftToRight);
        }
    }

    @Override
    public void onEnter(int index, int totalCount, float enterPercent, boolean leftToRight) {
        if (innerPagerTitleView != null) {
            innerPagerTitleView.onEnter(index, totalCount, enterPercent, leftToRight);
        }
    }
}
