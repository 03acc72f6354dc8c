package com.android.soulsense.custom.flowlayout;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The tag layout of the search history: a {@link TagFlowLayout}, whose select listener the search
 * screen names OnSelectListener.
 */
public class SearchFlowLayout extends TagFlowLayout {

    public SearchFlowLayout(Context context) {
        super(context);
    }

    public SearchFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchFlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public interface OnSelectListener extends OnTagSelectListener {
    }
}
