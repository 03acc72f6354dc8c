/*
 * Application start-up: after the base class setup it registers a foreground tracker, initializes
 * the video editing SDK under the app's files directory, then registers for push with the service
 * chosen by the device maker. getAppContext hands out the static instance field inherited from
 * BaseApplication, and inForeground is plain state that other code sets and reads through its two
 * accessors.
 */
package com.android.soulsense;

import android.content.Context;
import android.os.Build;

import com.android.soulsense.base.BaseApplication;
import com.android.soulsense.helpers.ForegroundTracker;
import com.android.soulsense.util.AppPreferences;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.push.HuaweiPush;
import com.rd.vecore.RdVECore;
import com.rd.vecore.exception.InitializeException;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.xiaomi.mipush.sdk.MiPushClient;

public class SSApplication extends BaseApplication {
    /** The user accepted playback on a mobile network (util/ActivityLauncher). */
    private boolean inForeground;

    /**
     * Static access to the inherited instance field, for code that has no Context of its own.
     */
    public static Context getAppContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ForegroundTracker.register(this);
        try {
            // The video SDK: its licence check decides what it may do.
            RdVECore.initialize(this, getFilesDir().getAbsolutePath(), "YOUR_RDVECORE_APP_KEY", "YOUR_RDVECORE_APP_SECRET", false);
        } catch (InitializeException e) {
            // A failed initialization is only logged, and onCreate goes on to register for push
            // anyway.
            e.printStackTrace();
        }
        registerPush();
    }

    /**
     * Registers with the device's push service: Xiaomi's and Huawei's answer their receivers
     * (MiMessageReceiver, HuaweiPushRevicer), Umeng's its callback; each stores the device token
     * that the logins report.
     */
    private void registerPush() {
        // Build.MANUFACTURER is compared case-insensitively; any maker other than Xiaomi or Huawei
        // falls through to Umeng.
        if ("Xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
            // The chosen push system is stored before registering, so it is recorded even if
            // registration later fails.
            AppPreferences.getInstance(this).setSystem("xiaomi");
            MiPushClient.registerPush(this, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
        } else if ("HUAWEI".equalsIgnoreCase(Build.MANUFACTURER)) {
            AppPreferences.getInstance(this).setSystem("huawei");
            HuaweiApiClient client = new HuaweiApiClient.Builder(this).addApi(HuaweiPush.PUSH_API).build();
            // The token is requested right after connect(), with no wait for a connection
            // callback.
            client.connect();
            HuaweiPush.HuaweiPushApi.getToken(client);
        } else {
            PushAgent.getInstance(this).register(new IUmengRegisterCallback() {
                @Override
                public void onSuccess(String deviceToken) {
                    AppPreferences.getInstance(SSApplication.this).setDeviceToken(deviceToken);
                }

                @Override
                public void onFailure(String code, String message) {
                }
            });
        }
    }

    public boolean getInForeground() {
        return inForeground;
    }

    public void setInForeground(boolean inForeground) {
        this.inForeground = inForeground;
    }
}
