/*
 * Callback delivering a received Tencent IM TIMMessage with an integer type code.
 */
package com.android.soulsense.abs;

import com.tencent.imsdk.TIMMessage;

/**
 * description:接收消息监听
 */

public interface MessageListener {
    void onMessageReceived(TIMMessage timMessage, int type);
}
