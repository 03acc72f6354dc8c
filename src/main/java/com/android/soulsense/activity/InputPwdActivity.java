/*
 * Password step of phone login. The phone number arrives as the "phone" extra. The entered
 * password is trimmed, checked locally with TextHelper, and posted with the phone to the login
 * endpoint through the backup Retrofit client. A successful reply saves the token, expiry, user id
 * and room in AppPreferences, reports the push device token, opens HomeActivity and finishes with
 * result 204. The forgotten-password link and server code "1201" both open SetPwdActivity with
 * request code 205, and coming back from it finishes this screen.
 */
package com.android.soulsense.activity;

import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import rx.Subscription;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import com.android.soulsense.R;
import com.android.soulsense.base.BaseAnalyActivity;
import com.android.soulsense.modle.LoginInfo;
import com.android.soulsense.net.ApiClient;
import com.android.soulsense.net.ApiService;
import com.android.soulsense.net.HttpResult;
import com.android.soulsense.util.ActivityLauncher;
import com.android.soulsense.util.AppPreferences;
import com.android.soulsense.util.DeviceInfo;
import com.android.soulsense.util.DeviceUtils;
import com.android.soulsense.util.TextHelper;
import com.android.soulsense.util.ToastUtils;

import java.util.HashMap;

import okhttp3.ResponseBody;

/**
 * Describe:输入密码登录页面
 */
public class InputPwdActivity extends BaseAnalyActivity implements View.OnClickListener {
    private EditText pwdEdit;
    private TextView forgetPwdView;
    private AppPreferences prefs;
    /**
     * Phone number from the launching intent; it is sent with the password and passed on to
     * SetPwdActivity.
     */
    private String phone;

    /**
     * Kept so onDestroy can cancel a login request that is still running.
     */
    private Subscription loginSubscription;
    private Subscription reportSubscription;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_input_pwd;
    }

    @Override
    protected void initViews() {
        pwdEdit = (EditText) findViewById(R.id.et_pwd);
        forgetPwdView = (TextView) findViewById(R.id.tv_foget_pwd);
        findViewById(R.id.iv_next).setOnClickListener(this);
        findViewById(R.id.iv_close).setOnClickListener(this);
        forgetPwdView.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        prefs = AppPreferences.getInstance(getApplicationContext());
        phone = getIntent().getStringExtra("phone");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                finish();
                break;
            case R.id.iv_next:
                login();
                break;
            // Type 2 is sent here and type 1 on server code "1201"; both use request code 205,
            // which onActivityResult handles.
            case R.id.tv_foget_pwd:
                //进入设置密码界面
                ActivityLauncher.startActivityWithTwoSerializablesForResult(this, SetPwdActivity.class, "phone", phone, "set_pwd_type", 2
                        , 205);
                break;
        }
    }

    /**
     * A password that fails the local check never reaches the server: the field shakes and
     * pwd_error is shown. A missing network only shows a toast.
     */
    private void login() {
        if (!DeviceUtils.isNetworkAvailable(this)) {
            ToastUtils.showShortToast(InputPwdActivity.this, R.string.network_not_available);
        } else {
            String pwd = pwdEdit.getText().toString().trim();
            if (!TextHelper.isValidPassword(pwd)) {
                Animation shake = AnimationUtils.loadAnimation(this, R.anim.pwd_shake);
                pwdEdit.startAnimation(shake);
                ToastUtils.showShortToast(InputPwdActivity.this, R.string.pwd_error);
            } else {
                // Login goes through the backup Retrofit client, while reportDevice uses
                // getRetrofit.
                ApiService apiService = ApiClient.getBackupRetrofit(this).create(ApiService.class);
                // Capacity 2 matches the two entries put below.
                HashMap<String, String> parms = new HashMap<>(2);
                parms.put("phone", phone);
                parms.put("password", pwd);
                loginSubscription = apiService.postLogin("api/login", parms)
                        .compose(getRxTransformer())
                        .subscribe(new Subscriber() {
                            @Override
                            public void onNext(Object o) {
                                // The emitted value is cast without a check to
                                // HttpResult<LoginInfo>.
                                handleLoginResult((HttpResult<LoginInfo>) o);
                            }

                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                // Any request error shows login_failed and leaves the screen open
                                // so the user can retry.
                                ToastUtils.showShortToast(InputPwdActivity.this, R.string.login_failed);
                            }

                            // Branches on the result code string: "0" is success, "1002" shakes
                            // the field with no toast, "1201" opens SetPwdActivity, and any other
                            // code shows the server's own message. A null result, or a "0" reply
                            // without data, shows login_failed.
                            private void handleLoginResult(HttpResult<LoginInfo> result) {
                                if (result == null) {
                                    ToastUtils.showShortToast(InputPwdActivity.this, R.string.login_failed);
                                }else if ("0".equals(result.getcCode())) {
                                    LoginInfo info = result.getData();
                                    if (info == null) {
                                        ToastUtils.showShortToast(InputPwdActivity.this, R.string.login_failed);
                                    } else {
                                        // Device token and platform are read from prefs and are
                                        // not among the values saved below.
                                        String deviceToken = prefs.getDeviceToken();
                                        String platform = prefs.getSystem();
                                        String accessToken = info.getToken();
                                        prefs.setWxAccessToken(accessToken);
                                        prefs.setWxExpiresIn(info.getExpired_at());
                                        prefs.setUserId(info.getId());
                                        prefs.setRoom(info.getRoom());
                                        // reportDevice subscribes on the io scheduler and returns
                                        // at once, so HomeActivity opens without waiting for the
                                        // report.
                                        reportDevice(deviceToken, info.getId(), platform);
                                        ActivityLauncher.startActivity(InputPwdActivity.this, HomeActivity.class);
                                        // Result 204 is set only on this success path, and it is
                                        // set before finish so the caller receives it.
                                        setResult(204);
                                        finish();
                                    }
                                } else if ("1002".equals(result.getcCode())) {
                                    Animation shake = AnimationUtils.loadAnimation(InputPwdActivity.this, R.anim.pwd_shake);
                                    pwdEdit.startAnimation(shake);
                                } else if ("1201".equals(result.getcCode())) {
                                    //跳转设置密码页
                                    ActivityLauncher.startActivityWithTwoSerializablesForResult(InputPwdActivity.this, SetPwdActivity.class, "phone", phone, "set_pwd_type", 1, 205);
                                } else {
                                    ToastUtils.showToast(InputPwdActivity.this,result.getMessage());
                                }
                            }
                        });
            }
        }
    }

    /**
     * 上报device_token
     *
     * @param deviceToken 设备token
     * @param userId      id
     * @param platform    平台
     */
    private void reportDevice(String deviceToken, String userId, String platform) {
        // Nothing is sent when the stored platform is "huawei"; any other value, null included,
        // posts all four fields.
        if (!"huawei".equals(platform)) {
            HashMap<String, String> params = new HashMap<>(4);
            params.put("platform", platform);
            // The app's version name from DeviceInfo is sent with the token and user id.
            params.put("version", DeviceInfo.getVersionName(this));
            params.put("token", deviceToken);
            params.put("user_id", userId);
            ApiService apiService = ApiClient.getRetrofit(InputPwdActivity.this).create(ApiService.class);
            // The request is subscribed on Schedulers.io() and observed on the main thread. Both
            // its response and its errors are ignored.
            reportSubscription = apiService.postRaw("v2/api/report/device", params)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber() {
                        @Override
                        public void onNext(Object o) {
                            //不做处理
                            handleReportResponse((ResponseBody) o);
                        }

                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                        }

                        public void handleReportResponse(ResponseBody response) {

                        }
                    });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The login request is cancelled; it may be null if it was never made. The device report
        // is left to finish, since the screen finishes right after starting it.
        if (loginSubscription != null && !loginSubscription.isUnsubscribed()) {
            loginSubscription.unsubscribe();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //从设置密码页返回
        if (requestCode == 205) {
            // Any return from request 205 finishes this screen, whatever the result code or data.
            finish();
        }
    }
}
