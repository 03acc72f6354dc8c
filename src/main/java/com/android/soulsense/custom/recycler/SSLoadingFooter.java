package com.android.soulsense.custom.recycler;

import android.content.Context;
import android.util.AttributeSet;

import com.android.soulsense.R;

/**
 * The load-more footer of {@link LRecyclerView}: always the last row of the list. It has no height
 * while idle, shows a spinner with a text while the next page loads, and a text once the list has
 * no more pages.
 */
public class SSLoadingFooter extends FooterRow {
    static final int STATE_NORMAL = 0;
    static final int STATE_LOADING = 1;
    static final int STATE_NO_MORE = 2;

    private int state = -1;
    private int progressStyle;

    public SSLoadingFooter(Context context) {
        this(context, null);
    }

    public SSLoadingFooter(Context context, AttributeSet attrs) {
        super(context, attrs, 12, 20);
        setState(STATE_NORMAL);
    }

    /** The text shown while loading; the sticker footer says it its own way. */
    protected int getLoadingText() {
        return R.string.ss_footer_loading;
    }

    /** The text shown when there is nothing more to load. */
    protected int getNoMoreText() {
        return R.string.ss_footer_no_more;
    }

    /**
     * The spinner kind asked for by the screens (a number of the library this list stands in
     * for). This footer has one spinner, the platform's, so the number is only kept.
     */
    void setProgressStyle(int style) {
        progressStyle = style;
    }

    void setState(int newState) {
        if (newState == state) {
            return;
        }
        state = newState;
        switch (newState) {
            case STATE_LOADING:
                showRow(true, getLoadingText());
                break;
            case STATE_NO_MORE:
                showRow(false, getNoMoreText());
                break;
            default:
                hideRow();
                break;
        }
    }
}
