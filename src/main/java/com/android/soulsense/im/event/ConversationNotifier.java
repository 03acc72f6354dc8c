/*
 * Holds the single ConversationNotifier that screens observe. init only creates it early, so later
 * getInstance calls return that same object.
 */
package com.android.soulsense.im.event;

import java.util.Observable;

/**
 * Conversation list changes; observers (ChatActivity) reload the conversation when notified.
 */
public class ConversationNotifier extends Observable {
    private static ConversationNotifier instance;

    private ConversationNotifier() {
    }

    public static synchronized ConversationNotifier getInstance() {
        if (instance == null) {
            instance = new ConversationNotifier();
        }
        return instance;
    }

    /**
     * Forces creation and discards the result.
     */
    public static void init() {
        getInstance();
    }
}
