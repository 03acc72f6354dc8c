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
        // Returns true only for a non-null message whose element count is not 1 and whose element
        // at index 1 is Custom. A null message gives false.
        boolean ret = false;
        if (null != msg) {
            ret = msg.getElementCount() != 1;
            ret = msg.getElement(1).getType() == TIMElemType.Custom && ret;
        }
        return ret;
    }

}
