/*
 * Shows a non-cancelable result dialog with a circular avatar, a name and one of two panels, then
 * passes the user's choice to a ToggleListener. The constructor only builds the dialog; nothing
 * appears until showResult fills the views and shows it. Tapping either image button calls the
 * listener and then dismisses the dialog, so another showResult call is needed to see it again.
 */
package com.android.soulsense.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.soulsense.R;
import com.android.soulsense.abs.ToggleListener;
import com.android.soulsense.modle.BattleInfo;
import com.android.soulsense.util.GlideUtils;

public class FinishDialog implements View.OnClickListener {
    private ToggleListener listener;
    private Context context;
    private RelativeLayout rootView;
    private ImageView knowButton;
    private ImageView seeButton;
    private TextView nameText;
    private ImageView headIcon;
    private Dialog dialog;
    private LinearLayout nextLayout;
    private LinearLayout overLayout;
    private TextView vsText;

    public FinishDialog(Context context, ToggleListener listener) {
        this.context = context;
        this.listener = listener;
        initViews();
    }

    public void initViews() {
        final LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialog = new Dialog(context, R.style.Dialog);
        rootView = (RelativeLayout) layoutInflater.inflate(R.layout.layout_finish_dialog, null);
        seeButton = (ImageView) rootView.findViewById(R.id.iv_see);
        nameText = (TextView) rootView.findViewById(R.id.tv_name);
        vsText = (TextView) rootView.findViewById(R.id.tv_vs);
        knowButton = (ImageView) rootView.findViewById(R.id.iv_know);
        headIcon = (ImageView) rootView.findViewById(R.id.iv_head);
        nextLayout = (LinearLayout) rootView.findViewById(R.id.ll_next);
        overLayout = (LinearLayout) rootView.findViewById(R.id.ll_over);
        knowButton.setOnClickListener(this);
        seeButton.setOnClickListener(this);
        dialog.setContentView(rootView);
        dialog.setCancelable(false);
    }

    /**
     * isNext picks the panel. True shows the next panel with both buttons and, when battleInfo is
     * given, a versus line. False shows the over panel and sets the see button to GONE, leaving
     * only the know button. An empty name leaves the name text as it was.
     */
    public void showResult(String name , boolean isNext, BattleInfo battleInfo, String headUrl){
        GlideUtils.loadCircleImage(context, headUrl, headIcon, R.mipmap.ic_default_circle_head);
        if (!TextUtils.isEmpty(name)){
            nameText.setText(name);
        }
        if (isNext){
            nextLayout.setVisibility(View.VISIBLE);
            overLayout.setVisibility(View.INVISIBLE);
            knowButton.setVisibility(View.VISIBLE);
            seeButton.setVisibility(View.VISIBLE);
            if (battleInfo != null){
                String user1 = battleInfo.getUser1_name();
                // Names longer than four characters keep their first three plus an ellipsis, so
                // "Marcus" becomes "Mar...", while a four-character name is kept whole.
                if (!TextUtils.isEmpty(user1) && user1.length() > 4){
                    user1 = user1.substring(0, 3) + "...";
                }
                String user2 = battleInfo.getUser2_name();
                if (!TextUtils.isEmpty(user2) && user2.length() > 4){
                    user2 = user2.substring(0, 3) + "...";
                }
                // The versus line is written only when both names are non-empty; otherwise vsText
                // keeps whatever it showed before.
                if (!TextUtils.isEmpty(user2) && !TextUtils.isEmpty(user1)){
                    vsText.setText(String.format(context.getResources().getString(R.string.rapper_vs), user1, user2));
                }
            }
        }else {
            nextLayout.setVisibility(View.INVISIBLE);
            overLayout.setVisibility(View.VISIBLE);
            knowButton.setVisibility(View.VISIBLE);
            seeButton.setVisibility(View.GONE);
        }
        // The cast requires context to be an Activity, and the dialog is not shown once that
        // Activity is finishing.
        if (context != null && !((Activity)context).isFinishing()) {
            dialog.show();
        }
    }

    @Override
    public void onClick(View view) {
        // The know button maps to onToggleOff and the see button to onToggleOn.
        switch (view.getId()) {
            case R.id.iv_know:
                if (listener != null) {
                    listener.onToggleOff();
                }
                dialog.dismiss();
                break;
            case R.id.iv_see:
                if (listener != null) {
                    listener.onToggleOn();
                }
                dialog.dismiss();
                break;
        }
    }
}
