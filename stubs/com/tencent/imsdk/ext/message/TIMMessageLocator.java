// Stand-in for Tencent IM SDK (com.tencent.imsdk.ext.message): identifies one message (e.g. in revoke notices).
package com.tencent.imsdk.ext.message;

public class TIMMessageLocator {
    final long msgUniqueId;
    final String conversationPeer;

    TIMMessageLocator(long msgUniqueId, String conversationPeer) {
        this.msgUniqueId = msgUniqueId;
        this.conversationPeer = conversationPeer;
    }
}
