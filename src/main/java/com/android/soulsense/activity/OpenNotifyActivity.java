/*
 * Shows a full-window prompt asking the user to turn on notifications. onCreate reads two extras:
 * a from value other than 1 swaps in a different image, and is_gone hides the checkbox. Tapping
 * the go-to-open view opens the system notification settings through ListUtil, saves the checkbox
 * state as the not-prompt preference and closes the prompt.
 */
package com.android.soulsense.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.soulsense.R;
import com.android.soulsense.SSApplication;
import com.android.soulsense.util.AppPreferences;
import com.android.soulsense.util.ListUtil;

public class OpenNotifyActivity extends Activity implements View.OnClickListener {

    private TextView gotoOpenView;
    private CheckBox openCheckBox;
    private AppPreferences settings;
    private ImageView notifyImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_open_notify_dialog);
        // Forces the window to full width and height regardless of the layout's own size.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        settings = AppPreferences.getInstance(SSApplication.getAppContext());
        gotoOpenView = findViewById(R.id.tv_goto_open);
        openCheckBox = findViewById(R.id.cb_open);
        notifyImage = findViewById(R.id.iv_notify);
        gotoOpenView.setOnClickListener(this);

        int from = getIntent().getIntExtra("from", 0);
        boolean isGone = getIntent().getBooleanExtra("is_gone", false);
        if (1 != from) {
            notifyImage.setImageResource(R.mipmap.ic_check_notice);
        }
        if (isGone) {
            openCheckBox.setVisibility(View.GONE);
        }
    }

    /**
     * Only gotoOpenView has this listener, so no view id check is needed.
     */
    @Override
    public void onClick(View view) {
        ListUtil.gotoNotificationSettings(this);
        Log.e("OpenNotifyActivity", "mCbOpen.isChecked() " + openCheckBox.isChecked());
        // When is_gone hid the checkbox, the value saved is whatever state the hidden box holds,
        // which the user cannot change.
        settings.setNotPrompt(openCheckBox.isChecked());
        finish();
    }

}
