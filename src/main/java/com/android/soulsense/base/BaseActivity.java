/*
 * Base for the app's activities. onCreate installs an inflater factory that puts one shared asset
 * typeface on each TextView this activity inflates, then locks portrait, drops the title and
 * window background, registers with ActivityCollector, inflates the subclass layout from
 * getLayoutId, and calls initViews and then initData. onDestroy undoes the registration and
 * cancels the stats request. Runtime permissions flow from checkPermissions through the system
 * dialog to onRequestPermissionsResult, which reports to the stored PermissionCallback. The
 * remaining helpers cover settings dialogs, the soft keyboard, a shared Rx thread transformer and
 * posting one stats event.
 */
package com.android.soulsense.base;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.LayoutInflaterCompat;
import android.support.v4.view.LayoutInflaterFactory;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import com.android.soulsense.R;
import com.android.soulsense.net.ApiClient;
import com.android.soulsense.net.HttpResult;
import com.android.soulsense.net.ApiService;
import com.android.soulsense.util.ActivityCollector;
import com.android.soulsense.util.ToastUtils;
import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiClient;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseActivity extends AppCompatActivity implements HuaweiApiClient.ConnectionCallbacks, HuaweiApiClient.OnConnectionFailedListener {
    private View contentView;
    /**
     * Set by checkPermissions on API 23 and above and read by onRequestPermissionsResult. Only the
     * latest caller's callback is kept, so overlapping requests all report to the last one.
     */
    private PermissionCallback permissionCallback;
    /**
     * Holds only the most recent postStats request. Each call replaces the earlier one without
     * cancelling it, and onDestroy unsubscribes only this one.
     */
    private Subscription subscription;
    /**
     * The field is static, so the font is read from assets once per process and reused by every
     * activity's inflater factory.
     */
    public static Typeface typeface;
    /**
     * Outcome of checkPermissions: onGranted when everything asked for is held, onDenied when at
     * least one permission was refused.
     */
    public interface PermissionCallback {
        void onGranted();

        void onDenied();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(getAssets(), "new.ttf");
        }
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // The factory must be set before super.onCreate, because AppCompat installs its own
        // factory there and an inflater accepts only one. Delegating to getDelegate().createView
        // keeps AppCompat's widget substitution and adds the typeface on top.
        LayoutInflaterCompat.setFactory(layoutInflater, new LayoutInflaterFactory() {
            @Override
            public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
                AppCompatDelegate delegate = getDelegate();
                // createView may return null for tags AppCompat does not handle. The inflater then
                // builds the view itself, and no typeface is applied to it.
                View view = delegate.createView(parent, name, context, attrs);
                if (view != null && view instanceof TextView) {
                    ((TextView) view).setTypeface(typeface);
                }
                if (view != null && view instanceof EditText) {
                    ((EditText)view).setTypeface(typeface);
                }
                return view;
            }
        });
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // requestWindowFeature must run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ActivityCollector.addActivity(this);
        // With the window background cleared, the layout's own background is what paints the
        // screen.
        getWindow().setBackgroundDrawable(null);
        // Inflating with a null parent means the root element's layout_* attributes are not
        // applied.
        contentView = getLayoutInflater().inflate(getLayoutId(), null);
        setContentView(contentView);
        PushAgent.getInstance(this).onAppStart();
        // initViews runs after setContentView, so findViewById works. initData runs last, so it
        // can rely on the views being bound.
        initViews();
        initData();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here stops the stats callbacks from arriving after the activity is gone.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        ToastUtils.clearCurrentToast();
        // Pairs with addActivity in onCreate.
        ActivityCollector.removeActivity(this);
    }

    protected abstract int getLayoutId();

    protected abstract void initViews();

    protected abstract void initData();


    /**
     * 检查权限,传入到代码
     *
     * @param permissions
     * @param permissionCallback
     */
    public void checkPermissions(String[] permissions, PermissionCallback permissionCallback) {
        // Before API 23, permissions are granted at install time. onGranted therefore fires at
        // once, and the callback is not stored.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            this.permissionCallback = permissionCallback;
            // Only permissions not yet held are requested. For example, asking for camera and
            // storage while storage is already held requests camera alone, and if nothing is
            // missing onGranted fires without a dialog.
            List<String> names = new ArrayList<>();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    names.add(permission);
                }
            }
            if (names.isEmpty()) {
                this.permissionCallback.onGranted();
            } else {
                // Request code 1 is the only code onRequestPermissionsResult acts on.
                ActivityCompat.requestPermissions(this, names.toArray(new String[names.size()]), 1);
            }
        } else {
            permissionCallback.onGranted();
        }
    }

    /**
     * 权限申请结果回调
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                // An empty grantResults, as when the request is interrupted, fires neither
                // callback.
                if (grantResults.length > 0) {
                    // A single refusal among the results is enough for onDenied; onGranted needs
                    // every result granted.
                    List<String> deniedPermissions = new ArrayList<>();
                    for (int i = 0; i < grantResults.length; i++) {
                        int grantResult = grantResults[i];
                        String permission = permissions[i];
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            deniedPermissions.add(permission);
                        }
                    }
                    if (deniedPermissions.isEmpty()) {
                        if (permissionCallback != null) {
                            permissionCallback.onGranted();
                        }
                    } else {
                        if (permissionCallback != null) {
                            permissionCallback.onDenied();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }



    /**
     * 显示去设置权限的对话框
     *
     * @param msg
     * @param onClickListener
     * @param onClickListener2
     */
    public void showPermissionDialog(String msg,
                                     DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onClickListener2) {
        // The positive button uses the go_set label and the negative the cancle label. The
        // caller's listeners decide what each button does.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this).setMessage(msg).setTitle(R.string.permission)
                .setPositiveButton(getResources().getString(R.string.go_set), onClickListener)
                .setNegativeButton(getResources().getString(R.string.cancle), onClickListener2);
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
        // The buttons exist only once the dialog is shown, so their colours are set after show().
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
    }


    /**
     * Same dialog as showPermissionDialog, differing only in the title resource.
     */
    public void showNotifyPermissionDialog(String msg,
                                           DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onClickListener2) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this).setMessage(msg).setTitle(R.string.granted_notify_permission)
                .setPositiveButton(getResources().getString(R.string.go_set), onClickListener)
                .setNegativeButton(getResources().getString(R.string.cancle), onClickListener2);
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
    }


    /**
     * The HuaweiApiClient callbacks are left empty; a subclass that connects a client overrides
     * the ones it needs.
     */
    @Override
    public void onConnected() {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * 隐藏软键盘
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The decor view's window token makes the hide work whichever view in the window holds
            // focus.
            View view = getWindow().getDecorView();
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * 自动获取焦点并弹出键盘
     *
     * @param activity 当前Activity
     * @param input    要获取焦点的EditText
     */
    public static void focusInput(Activity activity, EditText input) {
        // Making the field focusable in touch mode lets requestFocus succeed. The ALWAYS_VISIBLE
        // input mode then asks the window to show the keyboard, and that mode stays on the window
        // afterwards.
        input.setFocusable(true);
        input.setFocusableInTouchMode(true);
        //请求获得焦点
        input.requestFocus();
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }


    /**
     * 切换软键盘
     */
    public void toggleKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Shows the keyboard if it is hidden and hides it if it is shown. With
            // HIDE_NOT_ALWAYS, the hide is skipped when the keyboard was forced open.
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 展示软键盘
     *
     * @param view 输入控件
     */
     public void showKeyBoard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Passed to compose so the upstream work runs on the IO scheduler and subscribers receive
     * results on the main thread, as postStats does.
     */
    public <T> Observable.Transformer<T, T> getRxTransformer() {
        return new Observable.Transformer<T, T>() {
            @Override
            public Observable<T> call(Observable<T> tObservable) {
                return tObservable.subscribeOn(rx.schedulers.Schedulers.io())
                        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // MobclickAgent onResume and onPause are paired so the timing covers only the span the
        // activity is in the foreground.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        getDelegate().onSaveInstanceState(outState);
    }

    /**
     * 上报统计
     *
     * @param id
     * @param action
     * @param type
     */
    public void postStats(String id, int action, int type) {
        // The server receives one form field, content, holding a JSON array with a single event.
        // For example, postStats("42", 1, 3) sends an array with one object whose type is 3, id is
        // "42" and action is 1.
        HashMap<String, Object> stats = new HashMap<>();
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", type);
            jsonObject.put("id", id);
            jsonObject.put("action", action);
            jsonArray.put(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        stats.put("content", jsonArray.toString());
        subscription =  ApiClient.getRetrofit(getApplicationContext()).create(ApiService.class)
                .postObjectForm("v2/api/stats", stats)
                .compose(getRxTransformer())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {

                    }
                    @Override
                    public void onError(Throwable e) {

                    }
                    @Override
                    public void onNext(Object o) {
                        // Each emitted item is cast to HttpResult and passed to an empty handler,
                        // so the response is effectively ignored.
                        HttpResult result = (HttpResult) o;
                        handleResult(result);
                    }
                    public void handleResult(HttpResult result) {
                    }
                });
    }
}
