/*
 * Builds a full-width horizontal row in code, padded 12dp, holding one white title. The title's
 * text comes from a string resource with the comment count filled in, and it starts showing "0".
 */
package com.android.soulsense.custom.recycler;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.soulsense.R;

/**
 * Header row of the article comment list: the title with the comment count.
 */
public class CommentHeader extends LinearLayout {
    private TextView titleView;

    public CommentHeader(Context context) {
        this(context, null);
    }

    public CommentHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Converts dp to pixels, rounded to nearest: at density 2.75, 12dp is 33.5, truncated to
        // 33 px.
        int padding = (int) (12 * density + 0.5f);
        setPadding(padding, padding, padding, padding);
        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        // 15 is in sp, TextView's default unit.
        titleView.setTextSize(15);
        addView(titleView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setComment("0");
    }

    /** Shows the comment count, as text. */
    public void setComment(String count) {
        // The count goes in as text to the resource's format argument, so callers choose how it is
        // formatted.
        titleView.setText(getContext().getString(R.string.ss_comment_header, count));
    }
}
