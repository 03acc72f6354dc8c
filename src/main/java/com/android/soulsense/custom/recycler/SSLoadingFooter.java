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
 * The load-more footer of {@link LRecyclerView}: always the last row of the list. It has no height
 * while idle, shows a spinner with a text while the next page loads, and a text once the list has
 * no more pages.
 */
public class SSLoadingFooter extends LinearLayout {
    static final int STATE_NORMAL = 0;
    static final int STATE_LOADING = 1;
    static final int STATE_NO_MORE = 2;

    private ProgressBar progressBar;
    private TextView textView;
    private int state = -1;
    private int progressStyle;
    private int padding;

    public SSLoadingFooter(Context context) {
        this(context, null);
    }

    public SSLoadingFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        padding = (int) (12 * density + 0.5f);

        int iconSize = (int) (20 * density + 0.5f);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        addView(progressBar, new LayoutParams(iconSize, iconSize));

        textView = new TextView(context);
        textView.setTextColor(Color.GRAY);
        textView.setTextSize(13);
        LayoutParams textParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.leftMargin = (int) (8 * density + 0.5f);
        addView(textView, textParams);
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
                setPadding(0, padding, 0, padding);
                textView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                textView.setText(getLoadingText());
                break;
            case STATE_NO_MORE:
                setPadding(0, padding, 0, padding);
                textView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                textView.setText(getNoMoreText());
                break;
            default:
                // Hidden: the row keeps its place in the list but takes no room (a GONE row
                // would still be measured by the RecyclerView).
                setPadding(0, 0, 0, 0);
                progressBar.setVisibility(View.GONE);
                textView.setVisibility(View.GONE);
                break;
        }
    }
}
