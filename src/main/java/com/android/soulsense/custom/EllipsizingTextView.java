/*
 * A TextView that keeps the text last set from outside and rebuilds it on the next draw after that
 * text or maxLines changes. It links the text through TextHelper, cuts it to maxLines lines with
 * "..." plus a colored, underlined "全文" marker, and when the noPitch flag is set turns the range 0
 * to mSubmit into a colored clickable span that opens ChallengeActivity with the topic id and
 * pitch name. The rebuilt text is set while programmaticChange is raised, so onTextChanged does
 * not treat it as new input. The topic id, pitch name, submit length and noPitch setters do not
 * mark the text stale, so they only apply at the next rebuild.
 */
package com.android.soulsense.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.android.soulsense.R;
import com.android.soulsense.activity.ChallengeActivity;
import com.android.soulsense.util.ActivityLauncher;
import com.android.soulsense.util.TextHelper;

import java.util.ArrayList;
import java.util.List;

public class EllipsizingTextView extends TextView {
    /**
     * Kept for launching ChallengeActivity from the click spans.
     */
    private Context context;
    /**
     * Plain text last set from outside; each rebuild starts again from it.
     */
    private String mTopic;
    private int mTopic_id;
    private boolean mNoPitch;
    /**
     * End of the clickable leading range, exclusive; it must not exceed the length of the rebuilt
     * text, or setSpan throws.
     */
    private int mSubmit;

    public String getmPitch_name() {
        return mPitch_name;
    }

    public void setmPitch_name(String mPitch_name) {
        this.mPitch_name = mPitch_name;
    }

    private String mPitch_name;

    public void setIsnoPitch(boolean noPitch) {
        this.mNoPitch = noPitch;
    }

    public int getmSubmit() {
        return mSubmit;
    }

    public int getmTopic_id() {
        return mTopic_id;
    }

    public void setmTopic_id(int topic_id) {
        mTopic_id = topic_id;
    }

    public void setmSubmit(int submit) {
        mSubmit = submit;
    }

    private static final String ELLIPSIS = "...";

    public static interface EllipsizeListener {
        void onEllipsizeChanged(boolean ellipsized);
    }

    private final List<EllipsizeListener> ellipsizeListeners = new ArrayList<EllipsizeListener>();
    private boolean isEllipsized;
    /**
     * Set when the text or maxLines changes; onDraw rebuilds the text only while it is true.
     */
    private boolean isStale;
    /**
     * Raised while resetText writes its own result, so that write is not taken as new source text.
     */
    private boolean programmaticChange;

    private int maxLines;
    private boolean maxLinesSet;
    private float lineSpacingMultiplier;
    private float lineSpacingExtra;
    private boolean lineSpacingSet;

    public EllipsizingTextView(Context context) {
        super(context);
        this.context = context;
    }

    public EllipsizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    /**
     * Records the limit because resetText reads it through getMaxLines, and marks the text stale
     * so the next draw truncates again.
     */
    @Override
    public void setMaxLines(int maxlines) {
        super.setMaxLines(maxlines);
        maxLines = maxlines;
        maxLinesSet = true;
        isStale = true;
    }

    @Override
    public int getMaxLines() {
        // -1 means no limit was ever set, and resetText then skips truncation.
        return maxLinesSet ? maxLines : -1;
    }

    /**
     * Stored so createWorkingLayout measures lines with the same spacing the view displays.
     */
    @Override
    public void setLineSpacing(float add, float mult) {
        this.lineSpacingMultiplier = mult;
        this.lineSpacingExtra = add;
        this.lineSpacingSet = true;
        super.setLineSpacing(add, mult);
    }

    /**
     * Set the text. If the text is truncated, the ellipsize callback will happen in the next onDraw round
     */
    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        if (!programmaticChange) {
            mTopic = text.toString();
            isStale = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //If the text has changed, we have to clear out ellipsize
        //Ellipsize has to be null to get correct line calculation.
        if(isStale) {
            // Calls super directly because this class's own setEllipsize ignores every call.
            super.setEllipsize(null);
            resetText();
        }
        super.onDraw(canvas);
    }

    /**
     * A no-op, so the platform's ellipsizing never shortens the text before resetText measures it.
     */
    @Override
    public void setEllipsize(TextUtils.TruncateAt where) {
        // Ellipsize NOT supported
    }

    // Truncate the text to 'maxLines' lines and append "...全文".
    private void resetText() {
        int maxLines = getMaxLines();
        SpannableStringBuilder text = TextHelper.linkifyText(this.getContext(),mTopic);
        String workingText = text.toString();
        boolean ellipsized = false;
        if (maxLines != -1) {
            Layout layout = createWorkingLayout(workingText);
            if (layout.getLineCount() > maxLines) {
                // getLineEnd(maxLines - 1) is the character offset just past the last allowed
                // line. With maxLines 2 and a second line ending at 40, the first 40 characters
                // are kept and then trimmed.
                workingText = text.subSequence(0, layout.getLineEnd(maxLines - 1)).toString().trim();
                // The cast holds because subSequence on a SpannableStringBuilder returns another
                // SpannableStringBuilder.
                text = (SpannableStringBuilder) text.subSequence(0, workingText.length());
                // Drops one character per round until the text plus "...全文" fits in maxLines; each
                // round builds a new StaticLayout.
                do {
                    layout = createWorkingLayout(workingText + ELLIPSIS+"全文");
                    if (layout.getLineCount() > maxLines) {
                        workingText = workingText.substring(0, workingText.length() - 1);
                        text = (SpannableStringBuilder) text.subSequence(0, workingText.length());
                    } else {
                        break;
                    }
                } while (true);
                workingText = workingText + ELLIPSIS+"全文";
                // add "...全文"
                text.append(ELLIPSIS+"全文");
                // The color and underline cover only the two characters of "全文"; the "..." keeps
                // the normal text color.
                text.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.color_5a5a5a)), text.length()-"全文".length(), text.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                
                text.setSpan(new UnderlineSpan(), text.length()-"全文".length(), text.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (mNoPitch) {
                    // Clickable span over 0 to mSubmit that opens ChallengeActivity for a result
                    // with the topic id and pitch name.
                    text.setSpan(new NoUnderlineSpan() {
                        @Override
                        public void onClick(View widget) {
                            ActivityLauncher.startActivityWithTwoSerializablesForResult(context,
                                    ChallengeActivity.class, "topic_id", mTopic_id, "pitch_name", mPitch_name, 0);
                        }
                    }, 0, mSubmit, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    text.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_d19b33)), 0, mSubmit, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                }
                ellipsized = true;
            } else {
                if (mNoPitch) {
                    text.setSpan(new NoUnderlineSpan() {
                        @Override
                        public void onClick(View widget) {
                            ActivityLauncher.startActivityWithTwoSerializablesForResult(context,
                                    ChallengeActivity.class, "topic_id", mTopic_id, "pitch_name", mPitch_name, 0);
                        }
                    }, 0, mSubmit, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    text.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_d19b33)), 0, mSubmit, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    setMovementMethod(LinkMovementMethod.getInstance());
                    setText(text);
                }
                ellipsized = false;
            }
        }
        if (!workingText.equals(getText())) {
            programmaticChange = true;
            try {
                // LinkMovementMethod is what lets taps reach the ClickableSpans in the text.
                setMovementMethod(LinkMovementMethod.getInstance());
                setText(text);
            } finally {
                programmaticChange = false;
            }
        }
        isStale = false;
        // Listeners hear only about changes in truncation state, not about every rebuild.
        if (ellipsized != isEllipsized) {
            isEllipsized = ellipsized;
            for (EllipsizeListener listener : ellipsizeListeners) {
                listener.onEllipsizeChanged(ellipsized);
            }
        }

    }

    /**
     * Uses the view's width minus horizontal padding, no extra font padding, and the stored line
     * spacing, or 1.0 and 0 when none was set, so line counts match what is drawn.
     */
    private Layout createWorkingLayout(String workingTxt) {
        return new StaticLayout(workingTxt, getPaint(), getWidth() - getPaddingLeft() - getPaddingRight(),
                Layout.Alignment.ALIGN_NORMAL, lineSpacingSet ? lineSpacingMultiplier : 1.0f,
                lineSpacingSet ? lineSpacingExtra : 0.0f, false);
    }
}
