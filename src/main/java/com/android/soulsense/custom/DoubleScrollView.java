/*
 * A ScrollView subclass with no added behaviour: each of its three constructors only passes its
 * arguments to the matching ScrollView constructor.
 */
package com.android.soulsense.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The ScrollView that DSRefView's button scrolls back to the top.
 */
public class DoubleScrollView extends ScrollView {

    public DoubleScrollView(Context context) {
        super(context);
    }

    public DoubleScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DoubleScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
