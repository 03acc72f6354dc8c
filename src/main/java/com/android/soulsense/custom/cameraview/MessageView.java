/*
 * A compound vertical view: it inflates a control layout into itself, puts a spinner-text layout
 * inside its content container, and offers setters for the title and the message text.
 */
package com.android.soulsense.custom.cameraview;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.soulsense.R;

/**
 * View that shows a title and a message text.
 */
public class MessageView extends LinearLayout {

    private TextView titleView;
    private TextView messageView;

    public MessageView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MessageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOrientation(VERTICAL);
        inflate(context, R.layout.control_view, this);
        ViewGroup parent = (ViewGroup) findViewById(R.id.content);
        inflate(context, R.layout.spinner_text, parent);
        titleView = (TextView) findViewById(R.id.title);
        // The message view is taken as the container's first child, so the cast expects the
        // spinner_text layout to add a TextView first.
        messageView = (TextView) parent.getChildAt(0);
    }

    public void setTitle(String s) {
        titleView.setText(s);
    }

    public void setMessage(String s) {
        messageView.setText(s);
    }
}
