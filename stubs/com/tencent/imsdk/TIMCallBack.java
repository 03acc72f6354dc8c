// Stand-in for Tencent IM SDK (com.tencent.imsdk, 5.1.62 signatures): callback of an IM call without a value.
package com.tencent.imsdk;

public interface TIMCallBack {
    void onError(int code, String desc);

    void onSuccess();
}
