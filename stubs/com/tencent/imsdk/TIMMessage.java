// Stand-in for Tencent IM SDK (com.tencent.imsdk): a message: ordered elements, sender, time, send status.
// Filled in by IMRelay when sent or received through the IM relay of the backend stand-in.
package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.List;

public class TIMMessage {
    final List<TIMElem> elems = new ArrayList<>();
    String id;
    long uniqueId;
    long seq;
    String sender;
    long time;
    TIMMessageStatus status = TIMMessageStatus.Sending;
    TIMConversation conversation;

    public TIMMessage() {
        uniqueId = IMRelay.newUniqueId();
        id = String.valueOf(uniqueId);
        time = System.currentTimeMillis() / 1000;
    }

    /** Returns 0 when the element was added. */
    public int addElement(TIMElem elem) {
        if (elem == null) {
            return 1;
        }
        elems.add(elem);
        return 0;
    }

    public TIMElem getElement(int i) {
        if (i < 0 || i >= elems.size()) {
            return null;
        }
        return elems.get(i);
    }

    public long getElementCount() {
        return elems.size();
    }

    public TIMMessageStatus status() {
        return status;
    }

    public boolean isSelf() {
        return sender == null || sender.equals(IMRelay.loginUser());
    }

    /** Seconds. */
    public long timestamp() {
        return time;
    }

    public long getMsgUniqueId() {
        return uniqueId;
    }

    public String getSender() {
        return sender == null ? IMRelay.loginUser() : sender;
    }

    public TIMConversation getConversation() {
        return conversation;
    }
}
