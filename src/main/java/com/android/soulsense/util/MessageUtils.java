package com.android.soulsense.util;

import com.tencent.imsdk.TIMElemType;
import com.tencent.imsdk.TIMMessage;

/**
 * 消息工具类
 */
public class MessageUtils {

    /**
     * 判断是否为自定义消息
     */
    public static boolean isCustomMessage(TIMMessage msg) {
        // Returns true only for a non-null message that has more than one element and whose element
        // at index 1 is Custom, as buildMessage places it after the content. A null message gives
        // false.
        boolean ret = false;
        if (null != msg) {
            ret = msg.getElementCount() > 1;
            ret = ret && msg.getElement(1).getType() == TIMElemType.Custom;
        }
        return ret;
    }

}
