package com.android.soulsense.im.event;

import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageListener;

import java.util.List;
import java.util.Observable;

/**
 * IM message events of the private letters. New messages from the IM SDK and the messages the
 * app sends itself reach the observers (YoFragment, ChatActivity) as a TIMMessage; null asks them
 * to refresh their rows.
 */
public class AppStateSubject extends Observable implements TIMMessageListener {
    private static AppStateSubject instance;

    private AppStateSubject() {
        TIMManager.getInstance().addMessageListener(this);
    }

    public static synchronized AppStateSubject getInstance() {
        if (instance == null) {
            instance = new AppStateSubject();
        }
        return instance;
    }

    /**
     * Group (battle room) messages are left to the battle screens' own listener.
     */
    @Override
    public boolean onNewMessages(List<TIMMessage> list) {
        for (TIMMessage message : list) {
            if (message.getConversation().getType() == TIMConversationType.Group) {
                continue;
            }
            notifyMessage(message);
        }
        return false;
    }

    public void notifyMessage(TIMMessage message) {
        setChanged();
        notifyObservers(message);
    }

    /**
     * After logout the observers of the signed-out session are dropped.
     */
    public void reset() {
        deleteObservers();
    }
}
