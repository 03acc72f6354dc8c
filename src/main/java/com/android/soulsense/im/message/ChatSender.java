package com.android.soulsense.im.message;

/**
 * Sender of a battle room message, as the battle screens read it.
 */
public class ChatSender {
    public String userId;
    public String nickname;
    public String avatarUrl;

    public String getUserId() {
        return userId;
    }
}
