package com.android.soulsense.im.message;

import android.content.Context;
import android.util.Log;

import com.android.soulsense.util.AppPreferences;
import com.google.gson.Gson;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMGroupManager;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageListener;
import com.tencent.imsdk.TIMValueCallBack;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * IM of a battle room: the IM group named after the battle id (b_id). Every battle message is a
 * group message holding one custom element whose data is the JSON
 * {"type":N,"content":"...","to":"&lt;user id, only for messages to one player&gt;","nickname":"...","avatarUrl":"..."}
 * (nickname and avatar of the sender, from the local preferences).
 * Types used by the battle screens: 6 push handshake, 7 play handshake, 8 battle state "round,event",
 * 9 gift, 10 vote percent "round,percent", 11 heartbeat of a player.
 * Messages of the joined group reach the listener as onReceiveMsg(type, sender, content); a message
 * with a "to" reaches only that user.
 */
public class BattleMessenger implements TIMMessageListener {

    private static final String TAG = "BattleMessenger";

    public static final int TYPE_EVENT = 8;
    public static final int TYPE_GIFT = 9;
    public static final int TYPE_VOTE = 10;
    public static final int TYPE_HEARTBEAT = 11;

    private static BattleMessenger instance;

    private Context context;
    private ImMessageListener messageListener;
    private String groupId;
    private Gson gson = new Gson();

    /**
     * Callbacks of the battle room, on the main thread.
     */
    public interface ImMessageListener {
        /** Result of joinGroup: code 0 when joined, else the IM error code and text. */
        void onJoinGroupCallback(int code, String desc);

        /** Result of a send: code 0 and the sent message, else the IM error code and null. */
        void onSendMsgCallback(int code, TIMMessage timMessage);

        /** A battle message of another member of the joined group. */
        void onReceiveMsg(int type, ChatSender sender, String content);

        /** The group was dismissed. */
        void onGroupDelete();
    }

    /**
     * The JSON of a battle message's custom element.
     */
    static class BattleMessage {
        int type;
        String content;
        String to;
        String nickname;
        String avatarUrl;
    }

    private BattleMessenger(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        TIMManager.getInstance().addMessageListener(this);
    }

    public static synchronized BattleMessenger getInstance(Context context) {
        if (instance == null) {
            instance = new BattleMessenger(context);
        }
        return instance;
    }

    public void setMessageListener(ImMessageListener listener) {
        this.messageListener = listener;
    }

    /**
     * Joins the IM group of the battle; its messages are received from now on.
     */
    public void joinGroup(final String groupId) {
        this.groupId = groupId;
        TIMGroupManager.getInstance().applyJoinGroup(groupId, "", new TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
                Log.e(TAG, "applyJoinGroup " + groupId + " failed: " + code + " " + desc);
                if (messageListener != null) {
                    messageListener.onJoinGroupCallback(code, desc);
                }
            }

            @Override
            public void onSuccess() {
                if (messageListener != null) {
                    messageListener.onJoinGroupCallback(0, "");
                }
            }
        });
    }

    /**
     * Leaves the IM group; its messages are no longer received.
     */
    public void quitGroup(final String groupId) {
        if (groupId != null && groupId.equals(this.groupId)) {
            this.groupId = null;
        }
        TIMGroupManager.getInstance().quitGroup(groupId, new TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
                Log.e(TAG, "quitGroup " + groupId + " failed: " + code + " " + desc);
            }

            @Override
            public void onSuccess() {
                Log.i(TAG, "quitGroup " + groupId);
            }
        });
    }

    /** joinGroup under the name BattleMicActivity uses. */
    public void joinRoom(String roomId) {
        joinGroup(roomId);
    }

    /** quitGroup under the name BattleMicActivity uses. */
    public void leave(String roomId) {
        quitGroup(roomId);
    }

    /**
     * Sends a battle message through the joined group, addressed to one user only.
     */
    public void sendToUser(String userId, int type, String content) {
        send(groupId, type, content, userId);
    }

    /** Battle state ("round,event", type 8) to the joined group. */
    public void sendEvent(String content) {
        send(groupId, TYPE_EVENT, content, null);
    }

    /** Vote percent ("round,percent", type 10) to the joined group. */
    public void sendVoteStatus(String content) {
        send(groupId, TYPE_VOTE, content, null);
    }

    /** A gift (type 9, content the gift id) to the joined group. */
    public void sendGift(String giftId) {
        send(groupId, TYPE_GIFT, giftId, null);
    }

    /** A player's heartbeat (type 11) to the joined group. */
    public void sendHeartbeat(String content) {
        send(groupId, TYPE_HEARTBEAT, content, null);
    }

    /** sendToUser under the name BattleControlActivity uses. */
    public void sendCommand(String userId, int type, String content) {
        sendToUser(userId, type, content);
    }

    /**
     * sendToUser under the names BattleMicActivity uses (to its opponentId).
     */
    public void sendStatus(String userId, int type, String content) {
        sendToUser(userId, type, content);
    }

    public void sendGroupMessage(String userId, int type, String content) {
        sendToUser(userId, type, content);
    }

    /** sendEvent under the name BattleControlActivity uses. */
    public void sendText(String content) {
        sendEvent(content);
    }

    /** sendEvent under the name BattleMicActivity2 uses. */
    public void sendMicStatus(String content) {
        sendEvent(content);
    }

    /** sendEvent under the name BattleMicActivity uses. */
    public void sendRoomMessage(String content) {
        sendEvent(content);
    }

    /** sendEvent under the name BattleMicActivity uses. */
    public void send(String content) {
        sendEvent(content);
    }

    /** sendEvent under the name BattleMicActivity uses. */
    public void report(String content) {
        sendEvent(content);
    }

    private void send(String groupId, int type, String content, String to) {
        BattleMessage body = new BattleMessage();
        body.type = type;
        body.content = content;
        body.to = to;
        AppPreferences preferences = AppPreferences.getInstance(context);
        body.nickname = preferences.getNicName();
        body.avatarUrl = preferences.getHeadUrl();
        TIMCustomElem elem = new TIMCustomElem();
        try {
            elem.setData(gson.toJson(body).getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return;
        }
        TIMMessage message = new TIMMessage();
        message.addElement(elem);
        TIMConversation conversation = TIMManager.getInstance().getConversation(TIMConversationType.Group, groupId);
        conversation.sendMessage(message, new TIMValueCallBack<TIMMessage>() {
            @Override
            public void onError(int code, String desc) {
                Log.e(TAG, "send type " + type + " failed: " + code + " " + desc);
                if (messageListener != null) {
                    messageListener.onSendMsgCallback(code, null);
                }
            }

            @Override
            public void onSuccess(TIMMessage timMessage) {
                if (messageListener != null) {
                    messageListener.onSendMsgCallback(0, timMessage);
                }
            }
        });
    }

    /**
     * Hands the battle messages of the joined group to the listener; other messages are left to
     * the other IM listeners.
     */
    @Override
    public boolean onNewMessages(List<TIMMessage> list) {
        String me = TIMManager.getInstance().getLoginUser();
        for (TIMMessage message : list) {
            TIMConversation conversation = message.getConversation();
            if (conversation == null || conversation.getType() != TIMConversationType.Group
                    || groupId == null || !groupId.equals(conversation.getPeer())) {
                continue;
            }
            TIMElem elem = message.getElement(0);
            if (!(elem instanceof TIMCustomElem)) {
                continue;
            }
            BattleMessage body;
            try {
                body = gson.fromJson(new String(((TIMCustomElem) elem).getData(), "UTF-8"), BattleMessage.class);
            } catch (Exception e) {
                Log.e(TAG, "not a battle message: " + e.getMessage());
                continue;
            }
            if (body == null || (body.to != null && !body.to.equals(me))) {
                continue;
            }
            ChatSender sender = new ChatSender();
            sender.userId = message.getSender();
            sender.nickname = body.nickname;
            sender.avatarUrl = body.avatarUrl;
            if (messageListener != null) {
                messageListener.onReceiveMsg(body.type, sender, body.content);
            }
        }
        return false;
    }
}
