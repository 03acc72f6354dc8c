/*
 * Keeps identity, display and timing fields for a chat row or message, next to live IM objects.
 * Ordering goes by last message time and equality goes by user, so rows can be sorted and
 * deduplicated.
 */
package com.android.soulsense.modle;

import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMMessage;

/**
 * A row of the letter (private chat) list, and one message of a chat. Parsed with Gson from the
 * JSON that ImUserInfo writes into the IM custom element; the IM objects are transient so Gson
 * skips them. Rows sort newest lastMessageTime first; two rows are equal when they are for the
 * same userId.
 */
public class LetterInfo implements Comparable<LetterInfo> {
	private String userId;
	private String nickName;
	private String headPic;
	private String lastMessage;
	/**
	 * vip and shield are int values stored as given, not booleans.
	 */
	private int vip;
	private int shield;
	private boolean isSelf;
	/**
	 * hasTime has a setter but no getter in this class.
	 */
	private boolean hasTime;
	private long lastMessageTime;
	private long unreadNum;
	private long timestamp;
	/**
	 * Neither IM object takes part in compareTo, equals or hashCode.
	 */
	private transient TIMMessage message;
	private transient TIMConversation conversation;

	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getNickName() {
		return nickName;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	public String getHeadPic() {
		return headPic;
	}
	public void setHeadPic(String headPic) {
		this.headPic = headPic;
	}
	public String getLastMessage() {
		return lastMessage;
	}
	public void setLastMessage(String lastMessage) {
		this.lastMessage = lastMessage;
	}
	public int getVip() {
		return vip;
	}
	public void setVip(int vip) {
		this.vip = vip;
	}
	public int getShield() {
		return shield;
	}
	public void setShield(int shield) {
		this.shield = shield;
	}
	public boolean isSelf() {
		return isSelf;
	}
	public void setSelf(boolean isSelf) {
		this.isSelf = isSelf;
	}
	public void setHasTime(boolean hasTime) {
		this.hasTime = hasTime;
	}
	public long getLastMessageTime() {
		return lastMessageTime;
	}
	public void setLastMessageTime(long lastMessageTime) {
		this.lastMessageTime = lastMessageTime;
	}
	public long getUnreadNum() {
		return unreadNum;
	}
	/**
	 * The int overload widens to long, so callers with either type set the same field.
	 */
	public void setUnreadNum(int unreadNum) {
		this.unreadNum = unreadNum;
	}
	public void setUnreadNum(long unreadNum) {
		this.unreadNum = unreadNum;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public TIMMessage getMessage() {
		return message;
	}
	public void setMessage(TIMMessage message) {
		this.message = message;
	}
	public TIMConversation getConversation() {
		return conversation;
	}
	public void setConversation(TIMConversation conversation) {
		this.conversation = conversation;
	}

	@Override
	public int compareTo(LetterInfo another) {
		// Equal times give 0. Otherwise, for example, 200 against 100 gives -1, so the row at 200
		// sorts first; comparing with > instead of subtracting avoids long overflow.
		if (lastMessageTime == another.lastMessageTime) {
			return 0;
		}
		return lastMessageTime > another.lastMessageTime ? -1 : 1;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof LetterInfo)) {
			return false;
		}
		LetterInfo other = (LetterInfo) o;
		// Only userId counts: rows with the same id but different messages are equal, and two rows
		// with null ids are equal too.
		return userId == null ? other.userId == null : userId.equals(other.userId);
	}

	@Override
	public int hashCode() {
		// Hashes only userId to match equals, so a HashSet keeps one row per user; a null id
		// hashes to 0.
		return userId == null ? 0 : userId.hashCode();
	}
}
