/*
 * Phone-number entry screen. A text watcher formats input as "xxx xxxx xxxx" and swaps the
 * third-party login row for the next button and agreement link once anything is typed. Tapping
 * next checks the network and the number, then posts the number to api/sms/register. Depending on
 * the response code it opens SetPwdActivity (request 205) or InputPwdActivity (request 204), or
 * shows a toast. Any result code of 204 coming back closes this screen.
 */
package com.android.soulsense.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import rx.Subscriber;
import rx.Subscription;

import com.android.soulsense.R;
import com.android.soulsense.net.HttpResult;
import com.android.soulsense.util.ActivityLauncher;
import com.android.soulsense.util.DeviceUtils;
import com.android.soulsense.util.TextHelper;
import com.android.soulsense.util.ToastUtils;

import java.util.HashMap;

/**
 * 获取验证码界面
 */

public class LoginActivity extends BaseLoginActivity implements TextWatcher, View.OnClickListener {

    private EditText phoneInput;
    private ImageView nextButton;
    private RelativeLayout otherLoginLayout;
    private View agreeLayout;
    private TextView agreementText;
    /**
     * Kept so onDestroy can cancel a request still in flight.
     */
    private Subscription verifySubscription;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    protected void initViews() {
        phoneInput = findViewById(R.id.et_phone);
        nextButton = findViewById(R.id.iv_next);
        otherLoginLayout = findViewById(R.id.rl_other);
        agreeLayout = findViewById(R.id.ll_agree);
        agreementText = findViewById(R.id.tv_agreement);
        findViewById(R.id.iv_weixin).setOnClickListener(this);
        findViewById(R.id.iv_qq).setOnClickListener(this);
        findViewById(R.id.iv_weibo).setOnClickListener(this);
        nextButton.setOnClickListener(this);
        agreeLayout.setOnClickListener(this);
        agreementText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
    }

    @Override
    protected void initLoginData() {
        phoneInput.setTypeface(Typeface.createFromAsset(getAssets(), "roboto.ttf"));
        phoneInput.addTextChangedListener(this);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.iv_weixin:
                loginWithWeChat();
                break;
            case R.id.iv_qq:
                loginWithQQ();
                break;
            case R.id.iv_weibo:
                loginWithWeibo();
                break;
            case R.id.iv_next:
                observeLoginEvent();
                break;
            case R.id.ll_agree:
                ActivityLauncher.startActivityWithSerializable(this, WebActivity.class, "url", "https://app.example/protocol");
                break;
            default:
        }
    }

    /**
     * 请求下发的验证码
     */
    private void observeLoginEvent() {
        // The network is checked first, so when offline there is no validation shake and no
        // request.
        if (!DeviceUtils.isNetworkAvailable(this)) {
            ToastUtils.showShortToast(this, R.string.network_not_available);
            return;
        }
        // Spaces inserted by onTextChanged are removed before validation and sending; for example,
        // "138 1234 5678" becomes "13812345678".
        final String phone = phoneInput.getText().toString().trim().replace(" ", "");
        if (!TextHelper.isPhoneNumber(phone)) {
            Animation shake = AnimationUtils.loadAnimation(this, R.anim.pwd_shake);
            phoneInput.startAnimation(shake);
            ToastUtils.showShortToast(this, R.string.phone_error);
            return;
        }
        HashMap<String, String> map = new HashMap<>(1);
        map.put("phone", phone);
        verifySubscription = apiService.postForm("api/sms/register", map).compose(getRxTransformer()).subscribe(new Subscriber() {
            @Override
            public void onNext(Object object) {
                handleVerifyResponse((HttpResult) object);
            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                ToastUtils.showShortToast(LoginActivity.this, R.string.get_verify_failed);
            }

            public void handleVerifyResponse(HttpResult object) {
                if (null != object) {
                    // "0" opens SetPwdActivity with request 205 and "1202" opens InputPwdActivity
                    // with request 204. "1203" shows the too-frequent toast, and other codes show
                    // the failure toast. A null result does nothing.
                    if ("0".equals(object.getcCode())) {
                        ActivityLauncher.startActivityWithSerializableForResult(LoginActivity.this, SetPwdActivity.class, "phone", phone, 205);
                    } else if ("1202".equals(object.getcCode())) {
                        ActivityLauncher.startActivityWithSerializableForResult(LoginActivity.this, InputPwdActivity.class, "phone", phone, 204);
                    } else if ("1203".equals(object.getcCode())) {
                        ToastUtils.showShortToast(LoginActivity.this, R.string.verify_frequently);
                    } else {
                        ToastUtils.showShortToast(LoginActivity.this, R.string.get_verify_failed);
                    }
                }
            }
        });

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (null != s && s.length() > 0) {
            otherLoginLayout.setVisibility(View.INVISIBLE);
            nextButton.setVisibility(View.VISIBLE);
            agreeLayout.setVisibility(View.VISIBLE);
            // Length 13 is 11 digits plus the two separating spaces, so next stays unclickable
            // until the formatted number is complete.
            if (s.length() < 13) {
                nextButton.setImageResource(R.mipmap.ic_login_next_pressed);
                nextButton.setClickable(false);
            } else {
                nextButton.setImageResource(R.drawable.ic_login_next);
                nextButton.setClickable(true);
            }
        } else {
            otherLoginLayout.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.INVISIBLE);
            agreeLayout.setVisibility(View.INVISIBLE);
        }
        if (s == null || s.length() == 0) return;
        // Reformat the number as "xxx xxxx xxxx", keeping spaces only at positions 3 and 8
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (i != 3 && i != 8 && s.charAt(i) == ' ') {
                continue;
            } else {
                sb.append(s.charAt(i));
                // Example: typing a fourth digit after "138" gives "1381". When sb reaches length
                // 4 with a digit last, a space is inserted before that digit, giving "138 1".
                if ((sb.length() == 4 || sb.length() == 9) && sb.charAt(sb.length() - 1) != ' ') {
                    sb.insert(sb.length() - 1, ' ');
                }
            }
        }
        // The setText below fires onTextChanged again, but the text then already equals its
        // formatted form, so this check ends the recursion.
        if (!sb.toString().equals(s.toString())) {
            // Cursor example: for "1381" with start 3 and before 0, index starts at 4.
            // sb.charAt(3) is the new space, so index becomes 5, just after the typed digit in
            // "138 1". When before is 1 (a deletion), the cursor moves back one instead.
            int index = start + 1;
            if (start < sb.length() && sb.charAt(start) == ' ') {
                if (before == 0) {
                    index++;
                } else {
                    index--;
                }
            } else {
                if (before == 1) {
                    index--;
                }
            }
            phoneInput.setText(sb.toString());
            // Clamped so the cursor never passes the end of the rebuilt text.
            phoneInput.setSelection(Math.min(index, sb.length()));
        }
    }

    @Override
    public void afterTextChanged(Editable s) {


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != verifySubscription && !verifySubscription.isUnsubscribed()) {
            verifySubscription.unsubscribe();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Checks only the result code, so any started screen that returns 204 also closes this
        // one.
        if (resultCode == 204) {
            finish();
        }
    }
}
