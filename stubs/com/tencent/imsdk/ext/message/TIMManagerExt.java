// Stand-in for Tencent IM SDK (com.tencent.imsdk.ext.message): conversation list and deletion over the stand-in's
// local store (messages relayed through the backend stand-in).
package com.tencent.imsdk.ext.message;

import com.tencent.imsdk.IMRelay;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;

import java.util.List;

public class TIMManagerExt {
    private static final TIMManagerExt INSTANCE = new TIMManagerExt();

    public static TIMManagerExt getInstance() {
        return INSTANCE;
    }

    /** Conversations that hold messages or a draft, latest first. */
    public List<TIMConversation> getConversationList() {
        return IMRelay.conversations();
    }

    /** Drops the conversation and its local messages; relayed messages up to now do not come back. */
    public boolean deleteConversationAndLocalMsgs(TIMConversationType type, String peer) {
        return IMRelay.delete(type, peer);
    }
}
