/*
 * Handles Xiaomi push callbacks. Tapping a notification posts its content on RxBus as a
 * HuaweiNotify when ActivityCollector reports the app running; otherwise it launches HomeActivity
 * with the content under the extra "mi_push_msg". A successful "register" command result stores
 * the registration id as the device token in AppPreferences. Notification topic or alias values
 * are kept in instance fields.
 */
package com.android.soulsense.abs;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.android.soulsense.activity.HomeActivity;
import com.android.soulsense.modle.HuaweiNotify;
import com.android.soulsense.net.RxBus;
import com.android.soulsense.util.ActivityCollector;
import com.android.soulsense.util.AppPreferences;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

/**
 * description:接收小米推送消息相关回调
 */

public class MiMessageReceiver extends PushMessageReceiver {

    private String mRegId;
    private AppPreferences prefs;
    private String mTopic;
    private String mAlias;

    // 通知消息被点击的回调
    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        Log.e("mimimiclick",message.toString());
        // Both routes carry message.getContent(), as an RxBus event or as an Intent extra.
        if(ActivityCollector.isAppRunning()){
            RxBus.getInstance().post(new HuaweiNotify(message.getContent()));
        }else{
            Intent intent = new Intent(context,HomeActivity.class);
            // NEW_TASK is required because the receiver's Context is not an Activity, and Android
            // refuses to start an activity from such a context without it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("mi_push_msg",message.getContent());
            context.startActivity(intent);
        }
        String log = "onNotificationMessageClicked is called. " + message.toString();
        Log.v("MiMessageReceiver",log);

        // Topic takes precedence: the alias is recorded only when the topic is null or empty.
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
            Log.e("MiMessageReceiver",mTopic);
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
            Log.e("MiMessageReceiver",mAlias);
        }
    }
    // 用来接收消息到达的回调
    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        // Arrival only logs and records the topic or alias; nothing is posted or started here.
        Log.e("mimimi",message.toString());

        String log = "onNotificationMessageArrived is called. " + message.toString();
        Log.v("MiMessageReceiver",log);
        String log2 = "Arrived a notification message. Content is " + message.getContent();

        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        }
    }

    // 用来接收客户端向服务器发送命令消息后返回的响应
    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        prefs = AppPreferences.getInstance(context);
        String log = "onCommandResult is called. " + message.toString();
        Log.e("MiMessageReceiver",log);
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // Each argument falls back to null when the list is missing or too short, so a register
        // result with no arguments stores null.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        if ("register".equals(command)) {
            // Result code 0 means success; only then is the first argument taken as the
            // registration id and persisted.
            if (message.getResultCode() == 0) {
                mRegId = cmdArg1;
                prefs.setDeviceToken(mRegId);
                Log.e("MiMessageReceiver","Register push success.");
                Log.e("MiMessageReceiver",mRegId);
            } else {
                Log.e("MiMessageReceiver","Register push fail.");
            }
        } else {
            message.getReason();
        }
    }

    // 用来接收客户端向服务器发送注册命令消息后返回的响应
    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        String log = "onReceiveRegisterResult is called. " + message.toString();
        Log.v("MiMessageReceiver",log);
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        // Unlike onCommandResult, this path keeps the registration id only in the field and does
        // not write AppPreferences.
        if ("register".equals(command)) {
            if (message.getResultCode() == 0) {
                mRegId = cmdArg;
                Log.e("MiMessageReceiver","Register push success.");
            } else {
                Log.e("MiMessageReceiver","Register push fail.");
            }
        }
    }
}
