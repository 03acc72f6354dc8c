// Stand-in for Tencent IM SDK (com.tencent.imsdk.ext.message): locator of a message and comparison with one.
package com.tencent.imsdk.ext.message;

import com.tencent.imsdk.TIMMessage;

/**
 * Compares messages by a locator made of the unique id and the conversation peer, which is empty
 * when there is no conversation.
 */
public class TIMMessageExt {
    private final TIMMessage message;

    public TIMMessageExt(TIMMessage message) {
        this.message = message;
    }

    public TIMMessageLocator getMessageLocator() {
        String peer = message.getConversation() == null ? "" : message.getConversation().getPeer();
        return new TIMMessageLocator(message.getMsgUniqueId(), peer);
    }

    public boolean checkEquals(TIMMessageLocator locator) {
        if (locator == null) {
            return false;
        }
        TIMMessageLocator own = getMessageLocator();
        return own.msgUniqueId == locator.msgUniqueId && own.conversationPeer.equals(locator.conversationPeer);
    }
}
