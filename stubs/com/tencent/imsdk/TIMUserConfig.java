// Stand-in for Tencent IM SDK (com.tencent.imsdk): per-user settings; holds the status listener told when the relay
// refuses the user (6206 sig invalid, 6208 kicked).
package com.tencent.imsdk;

public class TIMUserConfig {
    TIMUserStatusListener statusListener;

    public TIMUserConfig setUserStatusListener(TIMUserStatusListener listener) {
        statusListener = listener;
        return this;
    }
}
