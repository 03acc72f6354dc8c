/*
 * Finishes account setup for a phone number: sends an SMS verification code, blocks re-sending
 * with a countdown, and submits the code with a new password either to register or to reset. The
 * phone number and the mode arrive as intent extras. initData resolves both, resumes or starts the
 * countdown, and attaches text watchers that only restyle the next button. Registration stores the
 * returned login data directly, while a reset is followed by a login with the same parameter map;
 * both success paths report the device, open the home screen, set result 204 and finish. onDestroy
 * releases the timer and most request subscriptions.
 */
package com.android.soulsense.activity;

import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import rx.Subscriber;
import rx.Subscription;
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

public class SetPwdActivity extends BaseAnalyActivity implements View.OnClickListener {
    private EditText verifyInput;
    private EditText pwdInput;
    private TextView countDownView;
    private ImageView nextButton;
    private ApiService api;
    private AppPreferences prefs;
    private String phone;
    private Subscription smsSubscription;
    /**
     * Set by the text watchers: verifyValid when the code field holds exactly 6 characters,
     * pwdValid when the password holds 6 to 18. Together they only choose the next button image.
     */
    private boolean verifyValid;
    private boolean pwdValid;
    /**
     * The single running countdown. A tap on the countdown label cancels it and replaces it with a
     * fresh 61 s timer, and onDestroy cancels whichever one is current.
     */
    private CountDownTimer countDownTimer;
    private Subscription registerSubscription;
    private Subscription loginSubscription;
    private Subscription resetSubscription;
    private Subscription reportSubscription;
    /**
     * 1 means register and is also the default when the extra is missing; any other value means
     * reset the password.
     */
    private int setPwdType;

    @Override protected int getLayoutId() {
        return R.layout.activity_set_pwd;
    }

    @Override protected void initViews() {
        verifyInput =  findViewById(R.id.et_verify);
        pwdInput =  findViewById(R.id.et_pwd);
        countDownView =  findViewById(R.id.tv_count_down);
        nextButton =  findViewById(R.id.iv_next);
        findViewById(R.id.iv_close).setOnClickListener(this);
        nextButton.setOnClickListener(this);
        countDownView.setOnClickListener(this);
    }

    @Override protected void initData() {
        // The full 61 s lockout, shortened below when a recent send time is stored.
        long countDownTime = 61000;
        verifyInput.setTypeface(Typeface.createFromAsset(getAssets(), "roboto.ttf"));
        pwdInput.setTypeface(Typeface.createFromAsset(getAssets(), "roboto.ttf"));
        countDownView.setTypeface(Typeface.createFromAsset(getAssets(), "roboto.ttf"));

        // Requests on this screen use the backup Retrofit client; only the device report uses
        // ApiClient.getRetrofit.
        api = ApiClient.getBackupRetrofit(this).create(ApiService.class);
        prefs = AppPreferences.getInstance(getApplicationContext());
        phone = getIntent().getStringExtra("phone");
        setPwdType = getIntent().getIntExtra("set_pwd_type", 1);

        // resume the running countdown if a code was sent less than 61 s ago, otherwise send a new one
        long cacheTime = prefs.getVerfyExpires();
        // The stored value is the time of the last successful send (see sendVerifyCode). Example:
        // a code sent 20 s ago gives duration 20000, so the timer runs 41000 ms and first shows
        // about 41. After more than 61 s, a new code is requested and the full 61 s is used.
        long duration = System.currentTimeMillis() - cacheTime;
        if (duration <= 61000) {
            countDownTime = 61000 - duration;
        } else {
            sendVerifyCode();
        }

        // While ticking, the label is unclickable and shows whole seconds left. onFinish restores
        // the get-code text and re-enables it; the only other place that re-enables it is a failed
        // send.
        countDownTimer = new CountDownTimer(countDownTime, 1000) {

            @Override public void onTick(long millisUntilFinished) {
                countDownView.setClickable(false);
                countDownView.setText(String.format(getResources().getString(R.string.count_down), millisUntilFinished / 1000));
            }

            @Override public void onFinish() {
                countDownView.setText(R.string.get_verify);
                countDownView.setClickable(true);
            }
        }.start();

        // Starts with the inactive image because both fields are empty on entry.
        nextButton.setImageResource(R.mipmap.ic_login_next_pressed);

        bindTextWatchers();
    }

    private void bindTextWatchers() {
        verifyInput.addTextChangedListener(new TextWatcher() {

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the length is checked here, so any 6 characters count.
                if (s != null && s.length() == 6) verifyValid = true;
                else verifyValid = false;
                // Both watchers recompute the look from both flags, so editing either field
                // updates it. The button stays clickable either way, and submit runs its own
                // checks.
                if (verifyValid && pwdValid) {
                    nextButton.setImageResource(R.drawable.ic_login_next);
                } else {
                    nextButton.setImageResource(R.mipmap.ic_login_next_pressed);
                }
            }

            @Override public void afterTextChanged(Editable s) {}
        });

        pwdInput.addTextChangedListener(new TextWatcher() {

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example: 5 or 19 characters clear pwdValid; 6 to 18 set it.
                if (s != null && s.length() >= 6 && s.length() <= 18) pwdValid = true;
                else pwdValid = false;
                if (verifyValid && pwdValid) {
                    nextButton.setImageResource(R.drawable.ic_login_next);
                } else {
                    nextButton.setImageResource(R.mipmap.ic_login_next_pressed);
                }
            }

            @Override public void afterTextChanged(Editable s) {}
        });
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                finish();
                break;
            case R.id.iv_next:
                submit();
                break;
            case R.id.tv_count_down:
                // Restarts the 61 s lockout before requesting, so repeated taps are blocked while
                // the request runs. A failed request resets the label in onError.
                countDownTimer.cancel();
                countDownTimer = new CountDownTimer(61000, 1000) {

                    @Override public void onTick(long millisUntilFinished) {
                        countDownView.setClickable(false);
                        countDownView.setText(String.format(getResources().getString(R.string.count_down), millisUntilFinished / 1000));
                    }

                    @Override public void onFinish() {
                        countDownView.setText(R.string.get_verify);
                        countDownView.setClickable(true);
                    }
                }.start();
                sendVerifyCode();
                break;
            default:
                break;
        }
    }

    private void sendVerifyCode() {
        // With no network, nothing is sent and no send time is stored, so the next entry to this
        // screen requests a code again.
        if (!DeviceUtils.isNetworkAvailable(this)) {
            ToastUtils.showShortToast(this, R.string.network_not_available);
            return;
        }

        // Builds its own service instance from the backup client instead of reusing the api field.
        ApiService verifyApi = ApiClient.getBackupRetrofit(this).create(ApiService.class);
        HashMap<String, String> phoneMap = new HashMap<>(1);
        phoneMap.put("phone", phone);

        // Posts the phone number as a form; threading and lifecycle come from the base activity's
        // getRxTransformer.
        smsSubscription = verifyApi.postForm("api/sms/reset", phoneMap)
                .compose(this.<HttpResult>getRxTransformer())
                .subscribe(new Subscriber<HttpResult>() {

                    @Override public void onCompleted() {
                    }

                    @Override public void onError(Throwable throwable) {
                        // Drops the countdown so the user can retry at once.
                        if (countDownTimer != null) countDownTimer.cancel();
                        countDownView.setText(R.string.get_verify);
                        countDownView.setClickable(true);
                        ToastUtils.showShortToast(SetPwdActivity.this, R.string.action_failed);
                    }

                    @Override public void onNext(HttpResult httpResult) {
                        handleResult(httpResult);
                    }

                    public void handleResult(HttpResult httpResult) {
                        if (httpResult != null) {
                            // Only code "0" records the send time that initData uses to resume the
                            // countdown. "1203" gets a too-frequent message, other codes show the
                            // server message, and a null result is ignored.
                            if ("0".equals(httpResult.getcCode())) {
                                prefs.setVerfyExpires(System.currentTimeMillis());
                            } else if ("1203".equals(httpResult.getcCode())) {
                                ToastUtils.showShortToast(SetPwdActivity.this, R.string.verify_frequently);
                            } else {
                                ToastUtils.showToast(SetPwdActivity.this, httpResult.getMessage());
                            }
                        }
                    }
                });
    }

    private void submit() {
        if (!DeviceUtils.isNetworkAvailable(this)) {
            ToastUtils.showShortToast(this, R.string.network_not_available);
            return;
        }
        // Each trimmed field is checked with TextHelper.isValidPassword. A failure shakes that
        // field, shows a toast and stops before any request.
        String verify = verifyInput.getText().toString().trim();
        if (!TextHelper.isValidPassword(verify)) {
            Animation shake = AnimationUtils.loadAnimation(this, R.anim.pwd_shake);
            verifyInput.startAnimation(shake);
            ToastUtils.showShortToast(this, R.string.verify_error);
            return;
        }
        String pwd = pwdInput.getText().toString().trim();
        if (!TextHelper.isValidPassword(pwd)) {
            Animation shake = AnimationUtils.loadAnimation(this, R.anim.pwd_shake);
            pwdInput.startAnimation(shake);
            ToastUtils.showShortToast(this, R.string.pwd_error);
            return;
        }

        // Holds phone, password and code. After a successful reset, this same map instance is
        // passed on to loginAccount.
        HashMap<String, String> params = new HashMap<>(3);
        params.put("phone", phone);
        params.put("password", pwd);
        params.put("code", verify);

        // setPwdType 1 registers; anything else resets.
        if (setPwdType == 1) registerAccount(params);
        else resetPassword(params);
    }

    private void resetPassword(final HashMap<String, String> params) {
        // A successful reset stores nothing itself; it logs in with the same map. "1204" means a
        // wrong verification code, and other codes show the server message.
        resetSubscription = api.postLogin("api/reset", params)
                .compose(this.<HttpResult<LoginInfo>>getRxTransformer())
                .subscribe(new Subscriber<HttpResult<LoginInfo>>() {

                    @Override public void onCompleted() {
                    }

                    @Override public void onError(Throwable throwable) {
                        ToastUtils.showShortToast(SetPwdActivity.this, R.string.action_failed);
                    }

                    @Override public void onNext(HttpResult<LoginInfo> httpResult) {
                        handleResult(httpResult);
                    }

                    public void handleResult(HttpResult<LoginInfo> httpResult) {
                        if (httpResult == null) {
                            ToastUtils.showShortToast(SetPwdActivity.this, R.string.action_failed);
                        } else {
                            if ("0".equals(httpResult.getcCode())) {
                                // params still holds the code at this point; loginAccount removes
                                // it before posting.
                                loginAccount(params);
                            } else if ("1204".equals(httpResult.getcCode())) {
                                ToastUtils.showShortToast(SetPwdActivity.this, R.string.verify_error);
                            } else {
                                ToastUtils.showToast(SetPwdActivity.this, httpResult.getMessage());
                            }
                        }
                    }
                });
    }

    private void registerAccount(final HashMap<String, String> params) {
        // Registration returns LoginInfo directly, so success is handled here without a separate
        // login call.
        registerSubscription = api.postLogin("api/register", params)
                .compose(this.<HttpResult<LoginInfo>>getRxTransformer())
                .subscribe(new Subscriber<HttpResult<LoginInfo>>() {

                    @Override public void onCompleted() {
                    }

                    @Override public void onError(Throwable throwable) {
                        ToastUtils.showShortToast(SetPwdActivity.this, R.string.action_failed);
                    }

                    @Override public void onNext(HttpResult<LoginInfo> httpResult) {
                        handleResult(httpResult);
                    }

                    public void handleResult(HttpResult<LoginInfo> httpResult) {
                        if (httpResult == null) {
                            ToastUtils.showShortToast(SetPwdActivity.this, R.string.action_failed);
                        } else {
                            if ("0".equals(httpResult.getcCode())) {
                                // Code "0" with null data shows the server message and keeps the
                                // user on this screen.
                                LoginInfo loginInfo = httpResult.getData();
                                if (loginInfo == null) {
                                    ToastUtils.showToast(SetPwdActivity.this, httpResult.getMessage());
                                    return;
                                }
                                String deviceToken = prefs.getDeviceToken();
                                String platform = prefs.getSystem();
                                String userId = loginInfo.getId();
                                // The session (token, expiry, user id, room) is written to
                                // preferences before the device report and navigation, so later
                                // screens can read it.
                                prefs.setWxAccessToken(loginInfo.getToken());
                                prefs.setWxExpiresIn(loginInfo.getExpired_at());
                                prefs.setUserId(loginInfo.getId());
                                prefs.setRoom(loginInfo.getRoom());
                                // Sent without waiting; its outcome never affects the navigation
                                // that follows.
                                reportDevice(deviceToken, userId, platform);
                                ActivityLauncher.startActivity(SetPwdActivity.this, HomeActivity.class);
                                // a new account has no sex and birthday yet: ask for them on top of the home tabs
                                ActivityLauncher.startActivity(SetPwdActivity.this, PerfectMsgActivity.class);
                                // Both success paths set result 204 and finish, so this screen is
                                // not left on the back stack.
                                setResult(204);
                                finish();
                            } else if ("1204".equals(httpResult.getcCode())) {
                                Animation verifyShake = AnimationUtils.loadAnimation(SetPwdActivity.this, R.anim.pwd_shake);
                                verifyInput.startAnimation(verifyShake);
                                ToastUtils.showShortToast(SetPwdActivity.this, R.string.verify_error);
                            } else {
                                ToastUtils.showShortToast(SetPwdActivity.this, R.string.regist_error);
                            }
                        }
                    }
                });
    }

    private void loginAccount(final HashMap<String, String> params) {
        // Mutates the shared map so the login request carries only phone and password.
        params.remove("code");
        loginSubscription = api.postLogin("api/login", params)
                .compose(this.<HttpResult<LoginInfo>>getRxTransformer())
                .subscribe(new Subscriber<HttpResult<LoginInfo>>() {

                    @Override public void onCompleted() {
                    }

                    @Override public void onError(Throwable throwable) {
                        ToastUtils.showShortToast(SetPwdActivity.this, R.string.login_failed);
                    }

                    @Override public void onNext(HttpResult<LoginInfo> httpResult) {
                        handleResult(httpResult);
                    }

                    public void handleResult(HttpResult<LoginInfo> httpResult) {
                        if (httpResult == null) {
                            ToastUtils.showShortToast(SetPwdActivity.this, R.string.login_failed);
                        } else {
                            // On success this stores the session the same way registration does,
                            // but opens only the home screen.
                            if ("0".equals(httpResult.getcCode())) {
                                LoginInfo loginInfo = httpResult.getData();
                                if (loginInfo == null) {
                                    ToastUtils.showShortToast(SetPwdActivity.this, R.string.login_failed);
                                    return;
                                }
                                String deviceToken = prefs.getDeviceToken();
                                String platform = prefs.getSystem();
                                String userId = loginInfo.getId();
                                prefs.setWxAccessToken(loginInfo.getToken());
                                prefs.setWxExpiresIn(loginInfo.getExpired_at());
                                prefs.setUserId(loginInfo.getId());
                                prefs.setRoom(loginInfo.getRoom());
                                reportDevice(deviceToken, userId, platform);
                                ActivityLauncher.startActivity(SetPwdActivity.this, HomeActivity.class);
                                setResult(204);
                                finish();
                            } else {
                                ToastUtils.showToast(SetPwdActivity.this, httpResult.getMessage());
                            }
                        }
                    }
                });
    }

    private void reportDevice(String deviceToken, String userId, String platform) {
        // Skipped when the stored platform equals the literal checked here; otherwise it sends
        // platform, app version name, device token and user id.
        if (!"huawei".equals(platform)) {
            HashMap<String, String> params = new HashMap<>(4);
            params.put("platform", platform);
            params.put("version", DeviceInfo.getVersionName(this));
            params.put("token", deviceToken);
            params.put("user_id", userId);
            ApiService apiService = ApiClient.getRetrofit(this).create(ApiService.class);
            // Errors and the response body are both ignored. The call runs on the io scheduler and
            // delivers on the main thread without the base transformer.
            reportSubscription = apiService.postRaw("v2/api/report/device", params)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<ResponseBody>() {

                        @Override public void onCompleted() {
                        }

                        @Override public void onError(Throwable throwable) {
                        }

                        @Override public void onNext(ResponseBody responseBody) {
                            handleReport(responseBody);
                        }

                        public void handleReport(ResponseBody responseBody) {
                        }
                    });
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // initData always creates the timer, so it is non-null here once the screen has been set
        // up.
        countDownTimer.cancel();
        if (smsSubscription != null && !smsSubscription.isUnsubscribed())
            smsSubscription.unsubscribe();
        if (registerSubscription != null && !registerSubscription.isUnsubscribed())
            registerSubscription.unsubscribe();
        if (resetSubscription != null && !resetSubscription.isUnsubscribed())
            resetSubscription.unsubscribe();
        if (loginSubscription != null && !loginSubscription.isUnsubscribed())
            loginSubscription.unsubscribe();
    }
}
