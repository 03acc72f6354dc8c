package com.android.soulsense.custom.recycler;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.soulsense.R;

/**
 * The tap-to-load footer of the comment lists, added with addFooterView. It starts hidden; the
 * screen shows it as "more" (a tap loads the next page), "loading", "no more", or with the empty
 * hint when the list has no rows at all. The screen sets the OnClickListener and asks
 * {@link #hasMore()} before loading.
 */
public class CoolFooter extends LinearLayout {
    private static final int STATE_HIDDEN = 0;
    private static final int STATE_MORE = 1;
    private static final int STATE_LOADING = 2;
    private static final int STATE_NO_MORE = 3;

    private ProgressBar progressBar;
    private TextView textView;
    private int state = -1;
    private int padding;

    public CoolFooter(Context context) {
        this(context, null);
    }

    public CoolFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        padding = (int) (14 * density + 0.5f);

        int iconSize = (int) (18 * density + 0.5f);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        addView(progressBar, new LayoutParams(iconSize, iconSize));

        textView = new TextView(context);
        textView.setTextColor(Color.GRAY);
        textView.setTextSize(13);
        LayoutParams textParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.leftMargin = (int) (8 * density + 0.5f);
        addView(textView, textParams);
        setState(STATE_HIDDEN, 0);
    }

    private void setState(int newState, int textId) {
        state = newState;
        if (newState == STATE_HIDDEN) {
            // Hidden: the row stays in the list but takes no room.
            setPadding(0, 0, 0, 0);
            progressBar.setVisibility(View.GONE);
            textView.setVisibility(View.GONE);
            return;
        }
        setPadding(0, padding, 0, padding);
        progressBar.setVisibility(newState == STATE_LOADING ? View.VISIBLE : View.GONE);
        textView.setVisibility(View.VISIBLE);
        textView.setText(textId);
    }

    /** "More": a tap loads the next page. */
    public void showMore() {
        setState(STATE_MORE, R.string.ss_cool_footer_more);
    }

    public void showLoadMore() {
        showMore();
    }

    public void setIdle() {
        showMore();
    }

    public void showLoading() {
        setState(STATE_LOADING, R.string.ss_cool_footer_loading);
    }

    public void startLoading() {
        showLoading();
    }

    public void showNoMore() {
        setState(STATE_NO_MORE, R.string.ss_cool_footer_no_more);
    }

    public void setNoMore() {
        showNoMore();
    }

    /** No rows at all: the footer says so, and there is nothing more to load. */
    public void showEmptyHint() {
        setState(STATE_NO_MORE, R.string.ss_cool_footer_empty);
    }

    public void hideFooter() {
        setState(STATE_HIDDEN, 0);
    }

    /** True while the footer shows "more", i.e. a tap should load the next page. */
    public boolean hasMore() {
        return state == STATE_MORE;
    }

    public boolean canLoadMore() {
        return hasMore();
    }
}
