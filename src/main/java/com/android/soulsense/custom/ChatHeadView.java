/*
 * A FrameLayout that inflates the chat head layout resource into itself from each of its three
 * constructors, so the layout's views become its children whether the view is created in code or
 * from XML.
 */
package com.android.soulsense.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.android.soulsense.R;

public class ChatHeadView extends FrameLayout {
    public ChatHeadView(Context context) {
        super(context);
        inflateLayout(context);
    }

    public ChatHeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    public ChatHeadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout(context);
    }

    /**
     * Passing this view as the root attaches the inflated views directly as its children instead
     * of returning a detached tree.
     */
    private void inflateLayout(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_chat_head, this);
    }
}
