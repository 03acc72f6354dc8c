package com.android.soulsense.im.message;

import com.tencent.imsdk.TIMMessage;

/**
 * A message whose content element is not one the chat rows show (text, face or image): a
 * status notice, not a letter.
 */
public class StatusMessageItem extends MessageItem {
    private MessageStatus status = MessageStatus.INVALID;

    public StatusMessageItem(TIMMessage message) {
        super(message);
    }

    public MessageStatus getStatus() {
        return status;
    }

    public enum MessageStatus {
        TYPING, INVALID
    }
}
