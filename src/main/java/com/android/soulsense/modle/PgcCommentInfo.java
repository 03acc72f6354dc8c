/*
 * A comment with its id, its text, the commenting user as a UserBean and the user replied to as a
 * ReplyerBean. Both nested classes are static and Serializable, so the whole graph serializes with
 * the comment.
 */
package com.android.soulsense.modle;

import java.io.Serializable;

public class PgcCommentInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String comm_id;
	private String content;
	private UserBean user;
	private ReplyerBean replyer;

	public String getComm_id() {
		return comm_id;
	}
	public void setComm_id(String comm_id) {
		this.comm_id = comm_id;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public UserBean getUser() {
		return user;
	}
	public void setUser(UserBean user) {
		this.user = user;
	}
	/**
	 * replyer has no setter, so it stays null unless its field is filled directly.
	 */
	public ReplyerBean getReplyer() {
		return replyer;
	}
	/**
	 * UserBean holds an id, a nickname, a large avatar url and two int values, shield and vip,
	 * each with getter and setter.
	 */
	public static class UserBean implements Serializable {
		private static final long serialVersionUID = 1L;
		private String user_id;
		private String nickname;
		private String avatar_large;
		/**
		 * shield and vip are ints, not booleans, and read as 0 until set.
		 */
		private int shield;
		private int vip;

		public String getUser_id() {
			return user_id;
		}
		public void setUser_id(String user_id) {
			this.user_id = user_id;
		}
		public String getNickname() {
			return nickname;
		}
		public void setNickname(String nickname) {
			this.nickname = nickname;
		}
		public String getAvatar_large() {
			return avatar_large;
		}
		public void setAvatar_large(String avatar_large) {
			this.avatar_large = avatar_large;
		}
		public int getShield() {
			return shield;
		}
		public void setShield(int shield) {
			this.shield = shield;
		}
		public int getVip() {
			return vip;
		}
		public void setVip(int vip) {
			this.vip = vip;
		}
	}
	/**
	 * ReplyerBean keeps only the nickname of the user being replied to.
	 */
	public static class ReplyerBean implements Serializable {
		private static final long serialVersionUID = 1L;
		private String nickname;

		public String getNickname() {
			return nickname;
		}
		public void setNickname(String nickname) {
			this.nickname = nickname;
		}
	}
}
