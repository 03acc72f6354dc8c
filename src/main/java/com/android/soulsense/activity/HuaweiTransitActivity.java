/*
 * Passes a push message from the Huawei channel into the app. When the "message" extra is present,
 * the path depends on ActivityCollector.isAppAlive. If the app is not alive, HomeActivity is
 * started in a new task with the message under "mi_push_msg". If it is alive, a HuaweiNotify
 * carrying the message is posted on RxBus. Both branches finish this activity right away.
 */
package com.android.soulsense.activity;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.android.soulsense.R;
import com.android.soulsense.base.BaseActivity;
import com.android.soulsense.modle.HuaweiNotify;
import com.android.soulsense.net.RxBus;
import com.android.soulsense.util.ActivityCollector;

/**
 * Describe:华为消息中转activity
 */
public class HuaweiTransitActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_news;
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initData() {
        Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse("sscommunity://com.android.soulsense/notify_detail?"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Log.e("ttt","action是:"+intent.toUri(Intent.URI_INTENT_SCHEME));

        String message = getIntent().getStringExtra("message");

        boolean isAlive = ActivityCollector.isAppAlive();
        if (message != null) {
            if (!isAlive) {
                Intent i = new Intent(this, HomeActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("mi_push_msg", message);
                startActivity(i);
                finish();
            } else {
                // The running app gets the message through RxBus rather than through a new
                // activity start.
                HuaweiNotify notify = new HuaweiNotify(message);
                RxBus.getInstance().post(notify);
                finish();
            }
        }

    }
}
