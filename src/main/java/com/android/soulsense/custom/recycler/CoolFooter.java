package com.android.soulsense.custom.recycler;

import android.content.Context;
import android.util.AttributeSet;

import com.android.soulsense.R;

/**
 * The tap-to-load footer of the comment lists, added with addFooterView. It starts hidden; the
 * screen shows it as "more" (a tap loads the next page), "loading", "no more", or with the empty
 * hint when the list has no rows at all. The screen sets the OnClickListener and asks
 * {@link #hasMore()} before loading.
 */
public class CoolFooter extends FooterRow {
    private static final int STATE_HIDDEN = 0;
    private static final int STATE_MORE = 1;
    private static final int STATE_LOADING = 2;
    private static final int STATE_NO_MORE = 3;

    private int state = -1;

    public CoolFooter(Context context) {
        this(context, null);
    }

    public CoolFooter(Context context, AttributeSet attrs) {
        super(context, attrs, 14, 18);
        setState(STATE_HIDDEN, 0);
    }

    private void setState(int newState, int textId) {
        state = newState;
        if (newState == STATE_HIDDEN) {
            hideRow();
            return;
        }
        showRow(newState == STATE_LOADING, textId);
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
