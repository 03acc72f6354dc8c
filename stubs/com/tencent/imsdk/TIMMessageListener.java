// Stand-in for Tencent IM SDK (com.tencent.imsdk): listener of messages that arrive from others (relayed by the backend stand-in).
package com.tencent.imsdk;

import java.util.List;

public interface TIMMessageListener {
    boolean onNewMessages(List<TIMMessage> msgs);
}
