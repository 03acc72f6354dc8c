/*
 * Settings screen for a logged-in user; it is opened with a UserInfo extra and closes right away
 * without one. It shows the avatar and disk cache size, links to the profile, push reminder, about
 * pages and agreement, clears the cache, downloads an update APK and logs out. An RxBus
 * subscription keeps the avatar current when another screen posts a UserInfo, and a local
 * broadcast receiver writes download progress into proText. Logout clears the stored session,
 * signs out of IM, resets the API client, calls ActivityCollector.finishAll and opens the login
 * screen. onDestroy releases the subscriptions and the receiver.
 */
package com.android.soulsense.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.RequiresApi;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import rx.functions.Action1;
import rx.Subscriber;
import rx.Subscription;

import com.android.soulsense.R;
import com.android.soulsense.SSApplication;
import com.android.soulsense.base.BaseActivity;
import com.android.soulsense.base.BaseAnalyActivity;
import com.android.soulsense.im.login.ImLoginHelper;
import com.android.soulsense.im.event.AppStateSubject;
import com.android.soulsense.custom.DeleteDialog;
import com.android.soulsense.modle.Download;
import com.android.soulsense.modle.PushRemindInfo;
import com.android.soulsense.modle.UserInfo;
import com.android.soulsense.net.ApiClient;
import com.android.soulsense.net.ApiService;
import com.android.soulsense.net.HttpResult;
import com.android.soulsense.net.RxBus;
import com.android.soulsense.service.DownloadService;
import com.android.soulsense.util.ActivityCollector;
import com.android.soulsense.util.ActivityLauncher;
import com.android.soulsense.util.AppPreferences;
import com.android.soulsense.util.CacheManager;
import com.android.soulsense.util.DeviceInfo;
import com.android.soulsense.util.DeviceUtils;
import com.android.soulsense.util.GlideUtils;
import com.android.soulsense.util.ListUtil;
import com.android.soulsense.util.StoragePaths;
import com.android.soulsense.util.ToastUtils;
import com.tencent.imsdk.TIMCallBack;

import java.io.File;

public class SetupActivity extends BaseAnalyActivity implements View.OnClickListener {
    /**
     * The download progress label. While it is empty, the version row can start an update; once
     * progress text is set, further taps on that row do nothing.
     */
    private TextView cacheText;
    private TextView proText;
    private ImageView headImage;
    private ImageView remindImage;
    private ImageView versionRemindImage;
    private UserInfo userInfo;
    private AppPreferences prefs;
    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver downloadReceiver;
    private Subscription userInfoSubscription;
    private Subscription logoutSubscription;

    @Override protected int getLayoutId() {
        return R.layout.activity_setup;
    }

    @Override protected void initViews() {
        headImage =  findViewById(R.id.iv_head);
        cacheText =  findViewById(R.id.tv_cache);
        proText =  findViewById(R.id.tv_pro);
        remindImage =  findViewById(R.id.iv_remind);
        versionRemindImage =  findViewById(R.id.iv_version_remind);

        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.ll_personal_info).setOnClickListener(this);
        findViewById(R.id.tv_push_remind).setOnClickListener(this);
        findViewById(R.id.tv_about_us).setOnClickListener(this);
        findViewById(R.id.tv_wechat_number).setOnClickListener(this);
        findViewById(R.id.tv_logout).setOnClickListener(this);
        findViewById(R.id.tv_agreement).setOnClickListener(this);
        findViewById(R.id.ll_cache).setOnClickListener(this);
        findViewById(R.id.tv_version_update).setOnClickListener(this);
    }

    @Override protected void initData() {
        prefs = AppPreferences.getInstance(SSApplication.getAppContext());
        // The red dot stays visible until the push reminder row has been tapped once and the flag
        // stored as true.
        if(!prefs.isPushRemind()) remindImage.setVisibility(View.VISIBLE);
        // The update dot follows the stored version-update flag on every entry.
        if(prefs.isVersionUpdate()) versionRemindImage.setVisibility(View.VISIBLE);
        else versionRemindImage.setVisibility(View.INVISIBLE);

        userInfo = (UserInfo) getIntent().getSerializableExtra("user_info");
        // Without the extra there is nothing to show, so the screen closes before any subscription
        // or receiver is created. This is why onDestroy checks each of them for null.
        if (userInfo == null) {
            finish();
        } else {
            String cacheSize = CacheManager.getInstance().getCacheSize();
            cacheText.setText(cacheSize);
            GlideUtils.loadRoundedImage(this, userInfo.getAvatar_large(), headImage, R.mipmap.ic_default_circle_head);
            // When a UserInfo is posted on RxBus, userInfo is replaced and the avatar reloaded.
            // The profile row then passes on the newest object.
            userInfoSubscription = RxBus.getInstance().observe(UserInfo.class)
                    .subscribe(new Action1<UserInfo>() {
                        @Override public void call(UserInfo userInfo) {
                            updateUserInfo(userInfo);
                        }
                        public void updateUserInfo(UserInfo userInfo) {
                            SetupActivity.this.userInfo = userInfo;
                            if (SetupActivity.this.userInfo != null) {
                                GlideUtils.loadRoundedImage(SetupActivity.this, SetupActivity.this.userInfo.getAvatar_large(),
                                        headImage, R.mipmap.ic_default_circle_head);
                            }
                        }
                    });
            proText.setVisibility(View.VISIBLE);
            registerDownloadReceiver();
        }
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.ll_personal_info:
                ActivityLauncher.startActivityWithSerializable(this, UserInfoActivity.class, "user_info", userInfo);
                break;
            case R.id.tv_push_remind:
                // The first tap clears the dot, stores the flag and posts PushRemindInfo(true) on
                // RxBus; later taps only open the reminder screen.
                if (remindImage.getVisibility() == View.VISIBLE) {
                    prefs.setPushRemind(true);
                    remindImage.setVisibility(View.INVISIBLE);
                    RxBus.getInstance().post(new PushRemindInfo(true));
                }
                ActivityLauncher.startActivity(this, PushRemindActivity.class);
                break;
            case R.id.tv_about_us:
                // Both about rows open the same activity; the boolean about_us extra is the only
                // difference.
                ActivityLauncher.startActivityWithSerializable(this, AboutUsActivity.class, "about_us", true);
                break;
            case R.id.tv_wechat_number:
                ActivityLauncher.startActivityWithSerializable(this, AboutUsActivity.class, "about_us", false);
                break;
            case R.id.ll_cache:
                // The size is read again after clearing, so the label shows what remains.
                CacheManager.getInstance().clearDiskCache();
                String cacheSize = CacheManager.getInstance().getCacheSize();
                cacheText.setText(cacheSize);
                break;
            case R.id.tv_logout:
                logout();
                break;
            case R.id.tv_agreement:
                ActivityLauncher.startActivityWithSerializable(this, WebActivity.class, "url", "https://app.example/protocol");
                break;
            case R.id.tv_version_update:
                // Reacts only while no progress text is set, so a download already started from
                // here cannot be started twice.
                if (TextUtils.isEmpty(proText.getText().toString())) {
                    if (prefs.isVersionUpdate()) {
                        //非wifi环境
                        if (!DeviceUtils.isWifiConnected(SSApplication.getAppContext())) {
                            // Off Wi-Fi, the download starts only from the dialog's CancelListener
                            // callback; on Wi-Fi it starts at once.
                            DeleteDialog dialog = new DeleteDialog(this, new DeleteDialog.CancelListener() {
                                @Override public void onCancel() {
                                    downloadApk(prefs.getVersionUpdateUrl());
                                }
                            });
                            dialog.setTexts(R.string.not_wifi_update, R.string.no_play_update, R.string.continue_play_update);
                        } else {
                            downloadApk(prefs.getVersionUpdateUrl());
                        }
                    } else {
                        // When no update is flagged, a toast reports that the installed version
                        // name is the latest.
                        ToastUtils.showToast(SSApplication.getAppContext(),
                                String.format(getResources().getString(R.string.it_is_the_latest), DeviceInfo.getVersionName(this)));
                    }
                }
                break;
            default:
                break;
        }
    }

    private void downloadApk(final String url) {
        // The target is the public Downloads folder, named from ListUtil.fileName of the URL plus
        // ".apk", so the same URL always maps to the same file.
        final String fileName = ListUtil.fileName(url) + ".apk";
        final String filePath = Environment.getExternalStoragePublicDirectory(Environment
                .DIRECTORY_DOWNLOADS) + "/" + fileName;
        // From API 23 the write permission is requested at runtime; below that, the same steps run
        // directly.
        if (Build.VERSION.SDK_INT >= 23) {
            checkPermissions(StoragePaths.writePermissions, new BaseActivity.PermissionCallback() {
                @Override public void onGranted() {
                    // A file that is already downloaded is opened instead of being fetched again.
                    if (ListUtil.fileExists(SetupActivity.this, filePath)) {
                        ActivityCollector.openFile(SetupActivity.this, new File(filePath));
                    } else {
                        // Shows 0 at once. DownloadService receives the URL and target path, and
                        // later values arrive through the message_progress receiver.
                        proText.setText(String.format(getResources().getString(R.string.video_download_progress), 0));
                        Intent intent = new Intent(SetupActivity.this, DownloadService.class);
                        intent.putExtra("url", url);
                        intent.putExtra("file_path", filePath);
                        startService(intent);
                    }
                }

                @RequiresApi(api = Build.VERSION_CODES.M) @Override public void onDenied() {
                    // On denial, a dialog offers the app management settings; its other button
                    // only closes it.
                    showPermissionDialog(getResources().getString(R.string.request_storge_permission), new DialogInterface
                                    .OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    ActivityLauncher.openManageApplications(SetupActivity.this);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                }
                            }
                    );
                }
            });
        } else {
            if (ListUtil.fileExists(this, filePath)) {
                ActivityCollector.openFile(this, new File(filePath));
                return;
            }

            proText.setText(String.format(getResources().getString(R.string.video_download_progress), 0));
            Intent intent = new Intent(this, DownloadService.class);
            intent.putExtra("url", url);
            intent.putExtra("file_path", filePath);
            startService(intent);
        }
        // The update dot is hidden as soon as a download is attempted, even before the permission
        // answer arrives on API 23 and up.
        versionRemindImage.setVisibility(View.INVISIBLE);
    }

    private void registerDownloadReceiver() {
        // The receiver is built once and reused; onDestroy unregisters it and sets it back to
        // null.
        if (downloadReceiver == null) {
            downloadReceiver = new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent intent) {
                    // Only message_progress broadcasts that carry a Download parcel update the
                    // label.
                    if ("message_progress".equals(intent.getAction())) {
                        Download download = intent.getParcelableExtra("download");
                        if (download != null) {
                            int progress = download.getProgress();
                            proText.setText(String.format(getResources().getString(R.string.video_download_progress),
                                    progress));
                        }
                    }
                }
            };
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("message_progress");
        // Registered with LocalBroadcastManager, so only broadcasts sent through it within this
        // app reach the receiver.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.registerReceiver(downloadReceiver, intentFilter);
    }

    private void logout() {
        ApiService apiService = ApiClient.getRetrofit(this).create(ApiService.class);
        // Success is code "0" only. A null result or any other code leaves the user logged in and
        // shows nothing.
        logoutSubscription = apiService.postEmpty("api/logout")
                .compose(this.<HttpResult>getRxTransformer())
                .subscribe(new Subscriber<HttpResult>() {

                    @Override public void onCompleted() {
                    }

                    // A network or parsing failure shows a logout error and changes nothing.
                    @Override public void onError(Throwable throwable) {
                        ToastUtils.showShortToast(SetupActivity.this, R.string.logout_failed);
                    }

                    @Override public void onNext(HttpResult httpResult) {
                        handleLogout(httpResult);
                    }

                    public void handleLogout(HttpResult httpResult) {
                        if (httpResult != null) {
                            if ("0".equals(httpResult.getcCode())) {
                                AppPreferences preferences = AppPreferences.getInstance(getApplicationContext());
                                // Blanks the stored token, expiry, user id and room, so later
                                // reads see no session.
                                preferences.setWxAccessToken("");
                                preferences.setWxExpiresIn(0);
                                preferences.setUserId("");
                                preferences.setRoom("");
                                clearLoginState();
                                // The API client is reset after the session is cleared and before
                                // other activities are finished; the login screen is started last.
                                ApiClient.resetRetrofit();
                                ActivityCollector.finishAll();
                                ActivityLauncher.startActivity(SetupActivity.this, WXLoginActivity.class);
                            }
                        }
                    }
                });
    }

    public void clearLoginState() {
        // The IM sign-out is asynchronous and its outcome is only logged. AppStateSubject is reset
        // immediately, without waiting for the callback.
        ImLoginHelper.logout(new TIMCallBack() {
            @Override
            public void onError(int i, String s) {
                Log.e("BaseActivity", "logout onError i " + i + " s " + s);
            }

            @Override
            public void onSuccess() {
                Log.e("BaseActivity", "logout onSuccess");
            }
        });
        AppStateSubject.getInstance().reset();
    }

    @Override public void onDestroy() {
        // Each release is guarded because initData may have closed the screen early without
        // creating these objects.
        super.onDestroy();
        if (userInfoSubscription != null && !userInfoSubscription.isUnsubscribed())
            userInfoSubscription.unsubscribe();
        if (logoutSubscription != null && !logoutSubscription.isUnsubscribed())
            logoutSubscription.unsubscribe();
        if (downloadReceiver != null && broadcastManager != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
    }
}
