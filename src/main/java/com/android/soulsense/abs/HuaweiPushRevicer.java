/*
 * Receives Huawei push callbacks. A new push token is saved as the device token in AppPreferences
 * and broadcast on RxBus as a TokenInfo. Pass-through messages, notification events and connection
 * state are only logged, and event extras under "pushMsg" are kept in a field.
 */
package com.android.soulsense.abs;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.android.soulsense.modle.TokenInfo;
import com.android.soulsense.net.RxBus;
import com.android.soulsense.util.ActivityCollector;
import com.android.soulsense.util.AppPreferences;
import com.huawei.hms.support.api.push.PushReceiver;

/**
 * description:华为推送消息接收处理类
 */

public class HuaweiPushRevicer extends PushReceiver {

    private AppPreferences prefs;
    private String pushMessage;

    @Override
    public void onToken(Context context, String token, Bundle extras) {
        prefs = AppPreferences.getInstance(context);
        // This is the same setDeviceToken call the Xiaomi receiver makes after a successful
        // registration.
        prefs.setDeviceToken(token);
        String belongId = extras.getString("belongId");
        String content = "token = " + token + ",belongId = " + belongId;
        Log.e("token",token);
        TokenInfo tokenInfo = new TokenInfo();
        tokenInfo.setToken(token);
        // RxBus subscribers receive the new token wrapped in a TokenInfo event.
        RxBus.getInstance().post(tokenInfo);
    }


    //华为透传消息处理
    @Override
    public boolean onPushMsg(Context context, final byte[] msg, Bundle bundle) {
        Log.e("ttt","收到消息");
        try {
            // Payload bytes are decoded as UTF-8; if decoding throws, the trace is printed and the
            // method still returns false.
            String content = new String(msg, "UTF-8");
            Log.d("Huawei PushReceiver","-------" + "Receive a Push pass-by message： " + content);
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    @Override
    public void onEvent(Context context, Event event, Bundle extras) {
        Log.e("ttt","收到消息");
        pushMessage = extras.getString("pushMsg");
        Log.e("ttt", ActivityCollector.isAppRunning()+"   "+pushMessage);
        // Delegating to the parent keeps PushReceiver's default event handling after the message
        // is recorded.
        super.onEvent(context, event, extras);
    }

    @Override
    public void onPushState(Context context, boolean pushState) {
        try {
            Log.d("Huawei PushReceiver","---------" + "The current push status： " + (pushState ? "Connected" : "Disconnected"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
