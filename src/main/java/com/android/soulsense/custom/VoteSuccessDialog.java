/*
 * Shows a full-screen confirmation after a vote, with a share button and a close button over an 80
 * percent dim. Unlike the voting panel, it can be cancelled by a back press or an outside touch.
 * onCreate makes close dismiss the dialog by default. setListeners calls show first, so the
 * buttons exist, and then replaces both handlers.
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
import android.widget.RelativeLayout;

import com.android.soulsense.R;

public class VoteSuccessDialog extends AlertDialog {
    private RelativeLayout shareButton;
    private RelativeLayout closeButton;
    public VoteSuccessDialog(Context context) {
        super(context, R.style.select_dialog_style);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        setContentView(R.layout.layout_battle_vote_success);
        shareButton = (RelativeLayout) window.findViewById(R.id.rl_vote_share);
        closeButton = (RelativeLayout) window.findViewById(R.id.rl_vote_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    @Override
    public void show() {
        super.show();
        Window window = getWindow();
        window.getAttributes().alpha = 1f;
        // A dimAmount of 0.8 darkens the content behind, which FLAG_DIM_BEHIND below switches on;
        // that flags assignment also clears every other window flag.
        window.getAttributes().dimAmount = 0.8f;
        window.setWindowAnimations(R.style.select_dialog_animation_style);
        window.getAttributes().flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.getAttributes().x = 0;
        window.getAttributes().y = getScreenHeight(getContext());
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        onWindowAttributesChanged(params);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    /**
     * The closeListener passed here replaces the dismissing listener set in onCreate, so the close
     * button dismisses the dialog only if closeListener does so itself.
     */
    public void setListeners(View.OnClickListener closeListener, View.OnClickListener shareListener){
        show();
        closeButton.setOnClickListener(closeListener);
        shareButton.setOnClickListener(shareListener);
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
}
