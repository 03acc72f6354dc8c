/*
 * Presents a bottom-anchored voting panel for two sides, main and sub, each with an avatar, a name
 * and a vote button, plus a score bar, a dice image and a canvassing button. Views are looked up
 * in onCreate, which runs on the first show, so setup calls show before touching any view and the
 * other setters should follow setup. setVoteState switches between an unvoted look and a voted
 * look for either side. setScore, setDiceBackground and setCanvassingVisibility each update one
 * part and do nothing before onCreate has run.
 */
package com.android.soulsense.custom;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.soulsense.R;
import com.android.soulsense.util.GlideUtils;

public class VoteDialog extends AlertDialog {

    private ImageView mainVoteIcon;
    private ImageView subVoteIcon;
    private ImageView mainHeadIcon;
    private ImageView subHeadIcon;
    private ImageView mainFinishIcon;
    private ImageView subFinishIcon;
    private ScoreBarView scoreBar;
    private ImageView diceIcon;
    private TextView mainName;
    private TextView subName;
    private TextView mainNameFinish;
    private TextView subNameFinish;
    private ImageView canvassingIcon;

    public VoteDialog(Context context) {
        super(context, R.style.select_dialog_style);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        setContentView(R.layout.layout_battle_vote);
        mainVoteIcon = (ImageView) window.findViewById(R.id.iv_vote_main);
        subVoteIcon = (ImageView) window.findViewById(R.id.iv_vote_sub);
        mainHeadIcon = (ImageView) window.findViewById(R.id.iv_head_main);
        subHeadIcon = (ImageView) window.findViewById(R.id.iv_head_sub);
        diceIcon = (ImageView) window.findViewById(R.id.iv_dice);
        mainFinishIcon = (ImageView) window.findViewById(R.id.iv_main_finish);
        subFinishIcon = (ImageView) window.findViewById(R.id.iv_sub_finish);
        canvassingIcon = (ImageView) window.findViewById(R.id.iv_canvassing);
        mainName = (TextView) window.findViewById(R.id.tv_main_name);
        subName = (TextView) window.findViewById(R.id.tv_sub_name);
        mainNameFinish = (TextView) window.findViewById(R.id.tv_main_name_finish);
        subNameFinish = (TextView) window.findViewById(R.id.tv_sub_name_finish);
        scoreBar = (ScoreBarView) window.findViewById(R.id.sbv);
    }

    @Override
    public void show() {
        super.show();
        Window window = getWindow();
        // These attributes are changed after super.show on the live window, and the
        // onWindowAttributesChanged call below pushes them to it.
        window.getAttributes().alpha = 1f;
        window.getAttributes().dimAmount = 0f;
        window.setWindowAnimations(R.style.select_dialog_animation_style);
        // This assignment replaces all window flags with FLAG_DIM_BEHIND alone; with dimAmount 0,
        // the content behind stays undimmed.
        window.getAttributes().flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.getAttributes().x = 0;
        window.getAttributes().y = getScreenHeight(getContext());
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Full width with wrapped height makes the panel span the screen and stand only as tall as
        // its layout.
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        onWindowAttributesChanged(params);
        // As a non-cancelable dialog, it ignores back presses and outside touches and stays until
        // dismissed in code.
        setCancelable(false);
    }

    /**
     * Shows the dialog, attaches the three click listeners and fills in names and avatars; each
     * side's name goes to both its normal label and its finished label. A null name leaves both
     * labels untouched, and each avatar URL goes to GlideUtils as given, with the default circle
     * head resource.
     */
    public void setup(View.OnClickListener mainVoteListener, View.OnClickListener subVoteListener, View.OnClickListener canvassingListener, String mainHeadUrl, String mainName, String subHeadUrl, String subName) {
        show();
        mainVoteIcon.setOnClickListener(mainVoteListener);
        subVoteIcon.setOnClickListener(subVoteListener);
        canvassingIcon.setOnClickListener(canvassingListener);
        if (mainName != null) {
            // Names longer than eight characters keep their first seven plus an ellipsis, so
            // "Christopher" becomes "Christo...", while an eight-character name is shown whole.
            if (mainName.length() > 8) {
                this.mainName.setText(mainName.substring(0, 7) + "...");
                this.mainNameFinish.setText(mainName.substring(0, 7) + "...");
            } else {
                this.mainName.setText(mainName);
                this.mainNameFinish.setText(mainName);
            }
        }
        if (subName != null) {
            if (subName.length() > 8) {
                this.subName.setText(subName.substring(0, 7) + "...");
                this.subNameFinish.setText(subName.substring(0, 7) + "...");
            } else {
                this.subName.setText(subName);
                this.subNameFinish.setText(subName);
            }
        }
        GlideUtils.loadCircleImage(getContext(), mainHeadUrl, mainHeadIcon, R.mipmap.ic_default_circle_head);
        GlideUtils.loadCircleImage(getContext(), subHeadUrl, subHeadIcon, R.mipmap.ic_default_circle_head);
    }

    /**
     * Returns the default display's height in pixels, which show uses as the window's y offset.
     */
    private int getScreenHeight(Context context) {
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }

    public void setScore(float p1, float p2) {
        if (scoreBar != null) {
            scoreBar.setScores(p1, p2);
        }
    }

    /**
     * State 0 gives the main vote icon the voted image, hides the sub vote button and sub name,
     * and shows the sub finish icon and finished sub name; state 1 does the same with the sides
     * swapped. Any other value resets both icons to the unvoted image, shows both plain names and
     * hides both finish icons and finished names. There are no null checks here, so onCreate must
     * have run.
     */
    public void setVoteState(int state) {
        if (state == 0) {
            subFinishIcon.setVisibility(View.VISIBLE);
            mainVoteIcon.setVisibility(View.VISIBLE);
            mainVoteIcon.setImageResource(R.mipmap.ic_battle_vote);
            subVoteIcon.setVisibility(View.GONE);
            subName.setVisibility(View.GONE);
            subNameFinish.setVisibility(View.VISIBLE);
        } else if (state == 1) {
            mainFinishIcon.setVisibility(View.VISIBLE);
            subVoteIcon.setVisibility(View.VISIBLE);
            subVoteIcon.setImageResource(R.mipmap.ic_battle_vote);
            mainVoteIcon.setVisibility(View.GONE);
            mainName.setVisibility(View.GONE);
            mainNameFinish.setVisibility(View.VISIBLE);
        } else {
            subFinishIcon.setVisibility(View.GONE);
            mainFinishIcon.setVisibility(View.GONE);
            mainVoteIcon.setImageResource(R.mipmap.ic_battle_unvote);
            subVoteIcon.setImageResource(R.mipmap.ic_battle_unvote);
            subVoteIcon.setVisibility(View.VISIBLE);
            mainVoteIcon.setVisibility(View.VISIBLE);
            subName.setVisibility(View.VISIBLE);
            mainName.setVisibility(View.VISIBLE);
            subNameFinish.setVisibility(View.GONE);
            mainNameFinish.setVisibility(View.GONE);
        }
    }

    public void setDiceBackground(int resId) {
        if (diceIcon != null) {
            diceIcon.setBackgroundResource(resId);
        }
    }

    public void setCanvassingVisibility(int visibility) {
        if (canvassingIcon != null) {
            canvassingIcon.setVisibility(visibility);
        }
    }
}
