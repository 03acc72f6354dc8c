/*
 * Menu screen that offers two ways to create content: the image-and-text option opens PostActivity
 * and the voice option opens RecordActivity. Each option finishes this screen right after
 * launching, so pressing back on the new screen does not return here. The close button only
 * finishes.
 */
package com.android.soulsense.activity;

import android.view.View;

import com.android.soulsense.R;
import com.android.soulsense.base.BaseAnalyActivity;
import com.android.soulsense.util.ActivityLauncher;

public class AddActivity extends BaseAnalyActivity implements View.OnClickListener {
    @Override
    protected int getLayoutId() {
        return R.layout.activity_add;
    }

    @Override
    protected void initViews() {
        findViewById(R.id.tv_image_and_text).setOnClickListener(this);
        findViewById(R.id.tv_voice).setOnClickListener(this);
        findViewById(R.id.iv_add_and_close).setOnClickListener(this);
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_image_and_text:
                ActivityLauncher.startActivity(this, PostActivity.class);
                finish();
                break;
            case R.id.tv_voice:
                ActivityLauncher.startActivity(this, RecordActivity.class);
                finish();
                break;
            case R.id.iv_add_and_close:
                finish();
                break;
        }
    }
}
