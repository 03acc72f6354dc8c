// Stand-in for Huawei HMS push 2.x (com.huawei.hms.support.api.push.HuaweiPush): no HMS server; getToken answers the
// app's PushReceiver (by a broadcast to the package) with a token made on this device.
package com.huawei.hms.support.api.push;

import android.content.Context;
import android.content.Intent;

import com.huawei.hms.api.HuaweiApiClient;

import java.util.UUID;

public class HuaweiPush {
    public static final Object PUSH_API = new Object();
    public static final HuaweiPushApi HuaweiPushApi = new HuaweiPushApi();

    public static class HuaweiPushApi {
        public void getToken(HuaweiApiClient client) {
            Context context = client.getContext();
            Intent intent = new Intent(PushReceiver.ACTION_REGISTRATION).setPackage(context.getPackageName());
            intent.putExtra("device_token", UUID.nameUUIDFromBytes(context.getPackageName().getBytes()).toString());
            intent.putExtra("belongId", "");
            context.sendBroadcast(intent);
        }
    }
}
