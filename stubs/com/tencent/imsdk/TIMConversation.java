// Stand-in for Tencent IM SDK (com.tencent.imsdk): a conversation (C2C peer or group) whose messages are relayed
// through the backend stand-in; its local history, unread mark and draft are kept by IMRelay.
package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.List;

public class TIMConversation {
    final TIMConversationType type;
    final String peer;
    final List<TIMMessage> msgs = new ArrayList<>();
    Object draft;
    long readSeq;
    long deletedSeq;

    TIMConversation(TIMConversationType type, String peer) {
        this.type = type;
        this.peer = peer;
    }

    public TIMConversationType getType() {
        return type;
    }

    public String getPeer() {
        return peer;
    }

    public void sendMessage(TIMMessage msg, TIMValueCallBack<TIMMessage> cb) {
        IMRelay.send(this, msg, cb);
    }
}
