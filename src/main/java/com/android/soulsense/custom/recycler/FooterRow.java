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

/**
 * The row both list footers ({@link CoolFooter}, {@link SSLoadingFooter}) are made of: a small
 * spinner and a grey text, centred. Hidden, it keeps its place in the list but takes no room.
 */
abstract class FooterRow extends LinearLayout {
    private ProgressBar progressBar;
    private TextView textView;
    private int padding;

    FooterRow(Context context, AttributeSet attrs, int paddingDp, int iconDp) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        padding = (int) (paddingDp * density + 0.5f);

        int iconSize = (int) (iconDp * density + 0.5f);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        addView(progressBar, new LayoutParams(iconSize, iconSize));

        textView = new TextView(context);
        textView.setTextColor(Color.GRAY);
        textView.setTextSize(13);
        LayoutParams textParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.leftMargin = (int) (8 * density + 0.5f);
        addView(textView, textParams);
    }

    /** Hidden: the row stays in the list but takes no room (a GONE row would still be measured by the RecyclerView). */
    void hideRow() {
        setPadding(0, 0, 0, 0);
        progressBar.setVisibility(View.GONE);
        textView.setVisibility(View.GONE);
    }

    /** Shows the text, with the spinner beside it or not. */
    void showRow(boolean spinner, int textId) {
        setPadding(0, padding, 0, padding);
        progressBar.setVisibility(spinner ? View.VISIBLE : View.GONE);
        textView.setVisibility(View.VISIBLE);
        textView.setText(textId);
    }
}
