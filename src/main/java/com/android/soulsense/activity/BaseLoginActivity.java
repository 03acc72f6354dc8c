/*
 * Base for screens that sign in through QQ, WeChat or Weibo. Each SDK yields credentials that are
 * posted to a login endpoint through the backup Retrofit client. A successful reply stores the
 * token, expiry, user id and room in AppPreferences, reports the device, finishes this screen and
 * opens HomeActivity. QQ and Weibo results arrive through onActivityResult, which forwards to
 * Tencent and ssoHandler. The WeChat code is read from AppPreferences when an RxBus Integer event
 * equal to R.string.login_success arrives. initData creates every client the login methods use and
 * then calls the subclass's initLoginData; onDestroy unsubscribes all four subscription fields.
 */
package com.android.soulsense.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import rx.Subscriber;
import rx.Subscription;

import com.android.soulsense.R;
import com.android.soulsense.base.BaseAnalyActivity;
import com.android.soulsense.modle.LoginInfo;
import com.android.soulsense.modle.QQInfo;
import com.android.soulsense.net.ApiClient;
import com.android.soulsense.net.ApiService;
import com.android.soulsense.net.HttpResult;
import com.android.soulsense.net.RxBus;
import com.android.soulsense.util.ActivityLauncher;
import com.android.soulsense.util.AppPreferences;
import com.android.soulsense.util.DeviceInfo;
import com.android.soulsense.util.ListUtil;
import com.android.soulsense.util.ToastUtils;
import com.google.gson.Gson;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

public abstract class BaseLoginActivity extends BaseAnalyActivity {

    /**
     * Created in initData. loginWithQQ uses it to start the login.
     */
    protected Tencent tencent;
    /**
     * Kept in a field because onActivityResult hands it to Tencent.onActivityResultData, which
     * delivers the QQ result to it.
     */
    protected IUiListener qqListener;
    /**
     * Not assigned in this class. onDestroy unsubscribes it if a subclass sets it.
     */
    protected Subscription loginSubscription;
    protected Subscription eventSubscription;
    protected Subscription requestSubscription;
    /**
     * Not assigned in this class either; reportDevice does not store its request here.
     */
    protected Subscription reportSubscription;
    protected ApiService apiService;
    /**
     * Last Weibo token, set on the UI thread inside WeiboAuthListener.onSuccess.
     */
    private Oauth2AccessToken accessToken;
    private SsoHandler ssoHandler;
    private AppPreferences userPrefs;

    @Override
    protected void initData() {
        userPrefs = AppPreferences.getInstance(getApplicationContext());
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
        // Login requests use the backup Retrofit client. reportDevice builds its own service from
        // ApiClient.getRetrofit instead.
        apiService = ApiClient.getBackupRetrofit(getApplicationContext()).create(ApiService.class);
        // Needs the activity itself; loginWithWeibo and onActivityResult both check it for null
        // before use.
        ssoHandler = new SsoHandler(this);
        observeLoginEvent();
        initLoginData();
    }

    private void observeLoginEvent() {
        // The Integer cast in call relies on observe(Integer.class) emitting only Integer values.
        // Any value other than R.string.login_success falls through the switch and does nothing.
        eventSubscription = RxBus.getInstance().observe(Integer.class)
                .subscribe(new rx.functions.Action1() {
                    @Override
                    public void call(Object o) {
                        handleEvent((Integer) o);
                    }

                    public void handleEvent(Integer event) {
                        switch (event) {
                            case R.string.login_success:
                                postWeChatCode();
                                break;
                        }
                    }
                });
    }

    protected void loginWithQQ() {
        // Without the QQ app installed, a toast is shown and no login is attempted.
        boolean qqInstalled = ListUtil.isQqInstalled(this);
        if (!qqInstalled) {
            ToastUtils.showShortToast(this, R.string.qq_empty);
        } else {
            qqListener = new IUiListener() {

                @Override
                public void onComplete(Object o) {
                    // The result object's toString is parsed as JSON into QQInfo. postQQLogin does
                    // nothing if that yields null.
                    Gson gson = new Gson();
                    QQInfo qqInfo = gson.fromJson(o.toString(), QQInfo.class);
                    postQQLogin(qqInfo);
                }

                @Override
                public void onError(UiError uiError) {
                    ToastUtils.showShortToast(BaseLoginActivity.this, R.string.qq_login_error);
                }

                @Override
                public void onCancel() {
                    ToastUtils.showShortToast(BaseLoginActivity.this, R.string.qq_login_cancle);
                }
            };
            tencent.login(this, "all", qqListener);
        }
    }

    protected void loginWithWeChat() {
        boolean weixinInstalled = ListUtil.isWeixinInstalled(this);
        if (!weixinInstalled) {
            ToastUtils.showShortToast(getApplicationContext(), R.string.weixin_uninstall);
        } else {
            // The request carries no callback of its own. In this class the outcome is picked up
            // only through the RxBus event in observeLoginEvent, which then reads the code from
            // AppPreferences.
            IWXAPI wxapi = WXAPIFactory.createWXAPI(getApplicationContext(), "YOUR_WECHAT_APP_ID", true);
            wxapi.registerApp("YOUR_WECHAT_APP_ID");
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "wechat_sdk_soulsense";
            wxapi.sendReq(req);
        }
    }

    protected void loginWithWeibo() {
        boolean weiboInstalled = ListUtil.isWeiboInstalled(this);
        if (!weiboInstalled) {
            ToastUtils.showShortToast(getApplicationContext(), R.string.weibo_empty);
        } else {
            // Without the Weibo app, a toast is shown instead.
            if (ssoHandler != null) {
                ssoHandler.authorizeClientSso(new WeiboAuthListener());
            }
        }
    }

    /**
     * onSuccess moves to the UI thread before storing the token and starting the request. Only a
     * session-valid token is posted, with getExpiresTime sent as a decimal string, e.g. 3600
     * becomes "3600". An invalid session does nothing and shows no toast.
     */
    private class WeiboAuthListener implements WbAuthListener {
        @Override
        public void onSuccess(final Oauth2AccessToken token) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BaseLoginActivity.this.accessToken = token;
                    if (BaseLoginActivity.this.accessToken.isSessionValid()) {
                        postWeiboToken(BaseLoginActivity.this.accessToken.getToken(), String.valueOf(BaseLoginActivity.this.accessToken.getExpiresTime()));
                        ToastUtils.showShortToast(BaseLoginActivity.this, R.string.weibosdk_demo_toast_auth_success);
                    }
                }
            });
        }

        @Override
        public void cancel() {
            ToastUtils.showShortToast(BaseLoginActivity.this, R.string.weibosdk_demo_toast_auth_canceled);
        }

        @Override
        public void onFailure(WbConnectErrorMessage errorMessage) {
            // Shows the SDK's own error text, not a string resource.
            ToastUtils.showToast(BaseLoginActivity.this, errorMessage.getErrorMessage());
        }
    }

    /**
     * Returns without a request when the stored WeChat code is null or empty. Otherwise it posts
     * the code as "code" to api/wxlogin.
     */
    protected void postWeChatCode() {
        String wxCode = userPrefs.getWxCode();
        if (!TextUtils.isEmpty(wxCode)) {
            Map<String, String> params = new HashMap<>(1);
            params.put("code", wxCode);
            releaseRequest();
            requestSubscription = apiService.postLogin("api/wxlogin", params)
                    .compose(this.getRxTransformer())
                    .subscribe(new Subscriber() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            // Network or parsing failures show a fixed failure message and leave
                            // the screen open.
                            ToastUtils.showToast(getApplicationContext(), "获取登录信息失败");
                        }

                        @Override
                        public void onNext(Object o) {
                            handleLoginResult((HttpResult) o);
                        }

                        // A null result or null data does nothing, and isOk false shows the
                        // server's message. On success, the token, expiry, user id and room are
                        // written before reportDevice and navigation, so HomeActivity starts with
                        // them stored. finish() comes first, but startActivity still runs because
                        // finish only schedules the close.
                        public void handleLoginResult(HttpResult<LoginInfo> result) {
                            if (result != null) {
                                if (!result.isOk()) {
                                    ToastUtils.showToast(getApplicationContext(), result.getMessage());
                                } else {
                                    LoginInfo loginInfo = result.getData();
                                    if (loginInfo != null) {
                                        // Device token and platform come from earlier-stored
                                        // preferences, not from the login reply.
                                        String deviceToken = userPrefs.getDeviceToken();
                                        String system = userPrefs.getSystem();
                                        String oldToken = loginInfo.getToken();
                                        userPrefs.setWxAccessToken(oldToken);
                                        userPrefs.setWxExpiresIn(loginInfo.getExpired_at());
                                        String userId = loginInfo.getId();
                                        userPrefs.setUserId(userId);
                                        userPrefs.setRoom(loginInfo.getRoom());
                                        reportDevice(deviceToken, userId, system);
                                        finish();
                                        ActivityLauncher.startActivity(BaseLoginActivity.this, HomeActivity.class);
                                    }
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Sends the Weibo token and expiry to api/wblogin. The reply is handled the same way as in
     * postWeChatCode.
     */
    protected void postWeiboToken(String accessToken, String expiresIn) {
        Map<String, String> params = new HashMap<>(2);
        params.put("access_token", accessToken);
        params.put("expires_in", expiresIn);
        // All three login requests share requestSubscription. A new request releases the
        // previous one before replacing the reference.
        releaseRequest();
        requestSubscription = apiService.postLogin("api/wblogin", params)
                .compose(this.getRxTransformer())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.showToast(getApplicationContext(), "获取登录信息失败");
                    }

                    @Override
                    public void onNext(Object o) {
                        handleLoginResult((HttpResult) o);
                    }

                    public void handleLoginResult(HttpResult<LoginInfo> result) {
                        if (result != null) {
                            if (!result.isOk()) {
                                ToastUtils.showToast(getApplicationContext(), result.getMessage());
                            } else {
                                LoginInfo loginInfo = result.getData();
                                if (loginInfo != null) {
                                    Log.e("BaseActivity", "id  " + loginInfo.getId());
                                    String deviceToken = userPrefs.getDeviceToken();
                                    String system = userPrefs.getSystem();
                                    String oldToken = loginInfo.getToken();
                                    // Weibo and QQ logins also store the backend token through
                                    // setWxAccessToken and setWxExpiresIn, so those preferences
                                    // hold it whichever provider was used.
                                    userPrefs.setWxAccessToken(oldToken);
                                    userPrefs.setWxExpiresIn(loginInfo.getExpired_at());
                                    String userId = loginInfo.getId();
                                    userPrefs.setUserId(userId);
                                    userPrefs.setRoom(loginInfo.getRoom());
                                    reportDevice(deviceToken, userId, system);
                                    finish();
                                    ActivityLauncher.startActivity(BaseLoginActivity.this, HomeActivity.class);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Ignores a null QQInfo. Otherwise it sends token, expiry and openid to api/qqlogin, and the
     * reply is handled as in postWeChatCode.
     */
    protected void postQQLogin(QQInfo qqInfo) {
        if(qqInfo != null) {
            Map<String, String> params = new HashMap<>(1);
            params.put("access_token", qqInfo.getAccess_token());
            // Concatenation with "" turns whatever getExpires_in returns into text, e.g. 3600
            // becomes "3600".
            params.put("expires_in", qqInfo.getExpires_in()+"");
            params.put("openid", qqInfo.getOpenid());
            releaseRequest();
            requestSubscription = apiService.postLogin("api/qqlogin", params)
                    .compose(this.getRxTransformer())
                    .subscribe(new Subscriber() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            ToastUtils.showToast(getApplicationContext(), "获取登录信息失败");
                        }

                        @Override
                        public void onNext(Object o) {
                            handleLoginResult((HttpResult) o);
                        }

                        public void handleLoginResult(HttpResult<LoginInfo> result) {
                            if (result != null) {
                                if (!result.isOk()) {
                                    ToastUtils.showToast(getApplicationContext(), result.getMessage());
                                } else {
                                    LoginInfo loginInfo = result.getData();
                                    if (loginInfo != null) {
                                        String deviceToken = userPrefs.getDeviceToken();
                                        String system = userPrefs.getSystem();
                                        String oldToken = loginInfo.getToken();
                                        userPrefs.setWxAccessToken(oldToken);
                                        userPrefs.setWxExpiresIn(loginInfo.getExpired_at());
                                        String userId = loginInfo.getId();
                                        userPrefs.setUserId(userId);
                                        userPrefs.setRoom(loginInfo.getRoom());
                                        reportDevice(deviceToken, userId, system);
                                        finish();
                                        ActivityLauncher.startActivity(BaseLoginActivity.this, HomeActivity.class);
                                    }
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Skipped entirely when the stored platform is "huawei". Otherwise it posts platform, app
     * version name, device token and user id to v2/api/report/device. The work runs on the io
     * scheduler, and callbacks come back on the main thread.
     */
    private void reportDevice(String deviceToken, String userId, String system) {
        if (!"huawei".equals(system)) {
            Map<String, String> params = new HashMap<>(4);
            params.put("platform", system);
            params.put("version", DeviceInfo.getVersionName(this));
            params.put("token", deviceToken);
            params.put("user_id", userId);
            // The result and any error are ignored, so the report is best effort. It is not kept
            // in reportSubscription, so it outlives this activity, which finishes right after.
            ApiClient.getRetrofit(this).create(ApiService.class)
                    .postRaw("v2/api/report/device", params)
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber() {

                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onNext(Object o) {
                            handleReportResult((ResponseBody) o);
                        }

                        public void handleReportResult(ResponseBody response) {

                        }
                    });
        }
    }

    /**
     * An already-ended subscription is left alone. The field keeps pointing at it until the next
     * login request replaces it.
     */
    private void releaseRequest() {
        if (requestSubscription != null && !requestSubscription.isUnsubscribed()) {
            requestSubscription.unsubscribe();
        }
    }

    @Override
    protected void onDestroy() {
        // Each field is null-checked, since loginSubscription and reportSubscription are never set
        // here and requestSubscription exists only after a login request.
        super.onDestroy();
        if (loginSubscription != null && !loginSubscription.isUnsubscribed()) {
            loginSubscription.unsubscribe();
        }
        if (eventSubscription != null && !eventSubscription.isUnsubscribed()) {
            eventSubscription.unsubscribe();
        }
        if (requestSubscription != null && !requestSubscription.isUnsubscribed()) {
            requestSubscription.unsubscribe();
        }
        if (reportSubscription != null && !reportSubscription.isUnsubscribed()) {
            reportSubscription.unsubscribe();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
        if (ssoHandler != null) {
            try {
                ssoHandler.authorizeCallBack(requestCode, resultCode, data);
            } catch (Exception e) {
            }
        }
    }

    /** Called at the end of {@link #initData()} once the login clients are set up. */
    protected abstract void initLoginData();

}
