/*
 * Login chooser in which each of four icons starts a login: WeChat, QQ and Weibo use inherited
 * BaseLoginActivity methods, while the phone icon opens LoginActivity and closes this screen.
 */
package com.android.soulsense.activity;

import android.view.View;

import com.android.soulsense.R;
import com.android.soulsense.util.ActivityLauncher;

public class WXLoginActivity extends BaseLoginActivity implements View.OnClickListener {

    /**
     * Nothing needs preparing before the views on this screen.
     */
    @Override
    protected void initLoginData() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_wx_login;
    }

    @Override
    protected void initViews() {
        findViewById(R.id.iv_weixin).setOnClickListener(this);
        findViewById(R.id.iv_qq).setOnClickListener(this);
        findViewById(R.id.iv_weibo).setOnClickListener(this);
        findViewById(R.id.iv_phone).setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_weixin:
                loginWithWeChat();
                break;
            case R.id.iv_qq:
                loginWithQQ();
                break;
            case R.id.iv_weibo:
                loginWithWeibo();
                break;
            case R.id.iv_phone:
                ActivityLauncher.startActivity(this, LoginActivity.class);
                // Finishing removes the chooser from the back stack, so going back from
                // LoginActivity does not return here.
                finish();
                break;

        }
    }
}
