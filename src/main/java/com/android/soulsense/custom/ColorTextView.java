/*
 * Builds one line of text from pieces, each with its own color and absolute text size, and shows
 * it as spanned text. addSpan records piece-to-color in one insertion-ordered map and
 * color-to-size in another; refreshText joins the pieces in insertion order and lays both spans
 * over each piece. Because sizes are keyed by color, pieces that share a color also share the size
 * given last for it. rebuild sends every piece through addSpan again so the current spaces setting
 * is applied, then redraws.
 */
package com.android.soulsense.custom;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import java.util.LinkedHashMap;
import java.util.Map;

public class ColorTextView extends AppCompatTextView {

    /**
     * When true, addSpan prefixes each piece with a single space before storing it.
     */
    private boolean spaces;
    private LinkedHashMap<String, Integer> textColors;
    private LinkedHashMap<Integer, Integer> textSizes;

    /**
     * Unlike the other constructors this one does not call setup, so no text is set until
     * refreshText or rebuild runs.
     */
    public ColorTextView(Context context) {
        super(context);
    }

    public ColorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(attrs);
    }

    public ColorTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(attrs);
    }

    /**
     * The attribute set is not read; this only renders the current pieces, which are none at
     * construction, so the text becomes an empty string.
     */
    public void setup(AttributeSet attrs) {
        refreshText();
    }

    public void setSpaces(boolean val) {
        spaces = val;
    }

    public boolean hasSpaces() {
        return spaces;
    }

    private LinkedHashMap<String, Integer> getTxtColors() {
        if(textColors == null) {
            textColors = new LinkedHashMap<>();
        }
        return textColors;
    }

    private LinkedHashMap<Integer, Integer> getTxtSizes() {
        if(textSizes == null) {
            textSizes = new LinkedHashMap<>();
        }
        return textSizes;
    }

    /**
     * Null, blank or color-0 pieces are ignored. Adding the same text again replaces its color but
     * keeps its original position. Sizes are keyed by color: addSpan("a", red, 12) then
     * addSpan("b", red, 20) renders both at 20. Nothing is redrawn here; refreshText or rebuild
     * must follow.
     */
    public void addSpan(String text, int color, int textSize) {
        if(text != null && text.trim().length() > 0 && color != 0) {
            text = (hasSpaces()) ? " " + text : text;
            getTxtColors().put(text, color);
            getTxtSizes().put(color, textSize);
        }
    }

    /**
     * Turns a color resource id into a color int through ContextCompat before storing it.
     */
    public void addColorResSpan(String text, int colorRes, int textSize) {
        addSpan(text, ContextCompat.getColor(getContext(), colorRes), textSize);
    }

    public void rebuild() {
        // Entries pass through addSpan again, so keys get the leading space when spaces are on.
        // The space addSpan already gave a key is taken off first, so it is not doubled.
        LinkedHashMap<String, Integer> tempTextSpans = (LinkedHashMap<String, Integer>) getTxtColors().clone();
        getTxtColors().clear();
        // Sizes are copied before they are cleared, because addSpan rewrites both maps as it
        // re-adds each piece.
        LinkedHashMap<Integer, Integer> tempSizeSpans = (LinkedHashMap<Integer, Integer>) getTxtSizes().clone();
        getTxtColors().clear();
        getTxtSizes().clear();

        for(Map.Entry<String, Integer> entry : tempTextSpans.entrySet()) {
            String key = hasSpaces() && entry.getKey().startsWith(" ") ? entry.getKey().substring(1) : entry.getKey();
            addSpan(key, entry.getValue(), tempSizeSpans.get(entry.getValue()));
        }

        refreshText();
    }

    /**
     * Every color key in the color map has a size entry, since addSpan writes both maps together;
     * that keeps the unboxing at the size lookup from hitting null.
     */
    public void refreshText() {
        String overallText = "";
        for(Map.Entry<String, Integer> entry : getTxtColors().entrySet()) {
            overallText += entry.getKey();
        }
        Spannable spannable = new SpannableString(overallText);
        for(Map.Entry<String, Integer> entry : getTxtColors().entrySet()) {
            String text = entry.getKey();
            int textColor = entry.getValue();
            int textSize = getTxtSizes().get(textColor);
            if(!TextUtils.isEmpty(text)) {
                // Span bounds come from the first occurrence of the piece in the joined text. With
                // pieces "ab" and "b" the joined text is "abb" and indexOf("b") is 1, so the spans
                // of "b" cover the b inside "ab".
                spannable.setSpan(
                        new ForegroundColorSpan(textColor),
                        overallText.indexOf(text),
                        overallText.indexOf(text) + text.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
                // The single-argument AbsoluteSizeSpan treats the size as pixels.
                AbsoluteSizeSpan span = new AbsoluteSizeSpan(textSize);
                spannable.setSpan(span, overallText.indexOf(text), overallText.indexOf(text) + text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
            }
        }
        setText(spannable, BufferType.SPANNABLE);
    }
}
