/*
 * Shrinks an EditText's text size until the current text fits the inner width, never going below
 * half the size it had at construction. refit runs after every text change and whenever the width
 * changes. It measures with a copy of the view's own paint, so trial sizes do not touch the
 * displayed text.
 */
package com.android.soulsense.custom.autoedit;

import android.content.Context;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

/**
 * A one-line EditText that shrinks its text size (down to half) so the whole text fits its width.
 */
public class AutofitEditText extends EditText {

    private float maxTextSize;
    private float minTextSize;
    private final Paint measurePaint = new Paint();

    public AutofitEditText(Context context) {
        this(context, null);
    }

    public AutofitEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public AutofitEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The inflated size is the upper bound. Each refit starts from it, so the text grows back
        // when it gets shorter.
        maxTextSize = getTextSize();
        minTextSize = maxTextSize / 2f;
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                refit();
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            refit();
        }
    }

    private void refit() {
        int available = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        // Skips fitting before layout has given a width, or when the starting size is zero.
        if (available <= 0 || maxTextSize <= 0) {
            return;
        }
        String text = getText().toString();
        measurePaint.set(getPaint());
        float size = maxTextSize;
        measurePaint.setTextSize(size);
        // Steps down 1 px at a time. From 40 px the floor is 20 px, so text still too wide at 20
        // px is kept at 20 px.
        while (size > minTextSize && measurePaint.measureText(text) > available) {
            size -= 1f;
            measurePaint.setTextSize(size);
        }
        // Only a changed size is applied, so an unchanged size does not call setTextSize again.
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
