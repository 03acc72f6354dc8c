package com.android.soulsense.im.message;

import com.tencent.imsdk.TIMElemType;
import com.tencent.imsdk.TIMMessage;

/**
 * Wraps a TIMMessage by its content element (element 0). A message without elements gives null.
 */
public class MessageFactory {

    public static MessageItem getMessage(TIMMessage message) {
        if (message == null || message.getElementCount() == 0) {
            return null;
        }
        TIMElemType type = message.getElement(0).getType();
        if (type == TIMElemType.Text || type == TIMElemType.Face || type == TIMElemType.Image) {
            return new MessageItem(message);
        }
        return new StatusMessageItem(message);
    }
}
