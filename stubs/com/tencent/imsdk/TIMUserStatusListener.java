// Stand-in for Tencent IM SDK (com.tencent.imsdk): told when the relay refuses the logged-in user.
package com.tencent.imsdk;

public interface TIMUserStatusListener {
    void onForceOffline();

    void onUserSigExpired();
}
