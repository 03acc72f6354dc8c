// Stand-in for Tencent IM SDK (com.tencent.imsdk.ext.message): history (newest first), read marks, unread count and
// drafts of a conversation, over the stand-in's local store.
package com.tencent.imsdk.ext.message;

import com.tencent.imsdk.IMRelay;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMValueCallBack;

import java.util.List;

public class TIMConversationExt {
    private final TIMConversation conversation;

    public TIMConversationExt(TIMConversation conversation) {
        this.conversation = conversation;
    }

    /** Up to count messages older than lastMsg (or the newest when null), index i+1 older than i. */
    public void getMessage(int count, TIMMessage lastMsg, TIMValueCallBack<List<TIMMessage>> cb) {
        IMRelay.history(conversation, count, lastMsg, cb);
    }

    /** Marks every message of the conversation read (the arguments as the app passes them: null, null). */
    public void setReadMessage(TIMMessage readMsg, TIMCallBack cb) {
        IMRelay.markRead(conversation, cb);
    }

    public long getUnreadMessageNum() {
        return IMRelay.unread(conversation);
    }

    public boolean hasDraft() {
        return IMRelay.draft(conversation) != null;
    }

    public TIMMessageDraft getDraft() {
        return (TIMMessageDraft) IMRelay.draft(conversation);
    }

    /** null clears the draft. */
    public void setDraft(TIMMessageDraft draft) {
        if (draft != null) {
            draft.timestamp = System.currentTimeMillis() / 1000;
        }
        IMRelay.setDraft(conversation, draft);
    }
}
