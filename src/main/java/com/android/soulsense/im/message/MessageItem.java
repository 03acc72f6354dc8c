package com.android.soulsense.im.message;

import com.tencent.imsdk.TIMMessage;

/**
 * One IM message shown as a chat row: the message, the message before it and a note shown with
 * it (e.g. why the send failed).
 */
public class MessageItem {
    protected TIMMessage message;
    private TIMMessage previousMessage;
    private String desc;

    public MessageItem(TIMMessage message) {
        this.message = message;
    }

    public TIMMessage getMessage() {
        return message;
    }

    public void setPreviousMessage(TIMMessage previousMessage) {
        this.previousMessage = previousMessage;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
