// Stand-in for Tencent IM SDK (com.tencent.imsdk, 5.1.62 signatures): entry point. Messages are relayed through the
// backend stand-in at the app's host setting (prefs "soulSense_shared", key "host"), see /work/tools/im-relay.md.
package com.tencent.imsdk;

import android.content.Context;

public class TIMManager {
    private static final TIMManager INSTANCE = new TIMManager();

    public static TIMManager getInstance() {
        return INSTANCE;
    }

    /** Overrides the host setting for the relay base URL when non-null (e.g. "http://127.0.0.1:8080"). */
    public static void setRelayHost(String host) {
        IMRelay.hostOverride = host;
    }

    public boolean init(Context context, TIMSdkConfig config) {
        IMRelay.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return true;
    }

    public void login(String identifier, String userSig, TIMCallBack cb) {
        IMRelay.login(identifier, userSig, cb);
    }

    public void logout(TIMCallBack cb) {
        IMRelay.logout(cb);
    }

    public String getLoginUser() {
        return IMRelay.loginUser();
    }

    public void addMessageListener(TIMMessageListener listener) {
        IMRelay.addListener(listener);
    }

    public TIMConversation getConversation(TIMConversationType type, String peer) {
        return IMRelay.conversation(type, peer);
    }
}
