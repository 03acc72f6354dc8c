package com.android.soulsense.im.login;

import android.content.Context;

import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMSdkConfig;

/**
 * Starts the IM SDK before the login.
 */
public class ImInitHelper {
    /**
     * The app's IM app id is not in the code; the IM relay of this build needs none.
     */
    private static final int SDK_APP_ID = 0;

    public static void init(Context context, int logLevel) {
        TIMSdkConfig config = new TIMSdkConfig(SDK_APP_ID)
                .enableLogPrint(true)
                .setLogLevel(logLevel);
        TIMManager.getInstance().init(context, config);
    }
}
