// Stand-in for Xiaomi push (com.xiaomi.mipush.sdk.MiPushClient): no Xiaomi server; registerPush answers the app's
// PushMessageReceiver (by a broadcast to the package) with a registration id made on this device.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class MiPushClient {
    public static final String COMMAND_REGISTER = "register";

    public static void registerPush(Context context, String appId, String appKey) {
        Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE).setPackage(context.getPackageName());
        intent.putExtra("command", COMMAND_REGISTER);
        intent.putExtra("arg", UUID.nameUUIDFromBytes((appId + context.getPackageName()).getBytes()).toString());
        context.sendBroadcast(intent);
    }
}
