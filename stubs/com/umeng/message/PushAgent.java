// Stand-in for Umeng push (com.umeng.message.PushAgent): push, not rebuilt; no Umeng server and nothing is received.
// register answers at once with a device token made on this device.
package com.umeng.message;

import android.content.Context;

import java.util.UUID;

public class PushAgent {
    private static PushAgent instance;
    private final String packageName;

    private PushAgent(Context context) {
        packageName = context.getPackageName();
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent(context);
        }
        return instance;
    }

    public void register(IUmengRegisterCallback callback) {
        callback.onSuccess(UUID.nameUUIDFromBytes(("umeng" + packageName).getBytes()).toString());
    }

    public void onAppStart() {
    }
}
