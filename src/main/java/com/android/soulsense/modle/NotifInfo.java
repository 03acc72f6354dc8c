/*
 * A notification record: an int type, text content, a datetime string, the sender's id and
 * UserInfo, and a linked post (CardInfo) and comment. It and its nested Comment are Serializable,
 * but serializing it also requires any non-null UserInfo and CardInfo to be Serializable, or Java
 * serialization throws NotSerializableException.
 */
package com.android.soulsense.modle;

import java.io.Serializable;

public class NotifInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private int type;
	private String content;
	private String datetime;
	private String from_user_id;
	private UserInfo from_user;
	private CardInfo post;
	private Comment comment;

	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getDatetime() {
		return datetime;
	}
	public void setDatetime(String datetime) {
		this.datetime = datetime;
	}
	/**
	 * from_user_id and from_user have getters only, so they are filled solely on the fields
	 * themselves.
	 */
	public String getFrom_user_id() {
		return from_user_id;
	}
	public UserInfo getFrom_user() {
		return from_user;
	}
	public CardInfo getPost() {
		return post;
	}
	public void setPost(CardInfo post) {
		this.post = post;
	}
	public Comment getComment() {
		return comment;
	}
	public void setComment(Comment comment) {
		this.comment = comment;
	}
	/**
	 * Nested Comment carries just the comment text.
	 */
	public static class Comment implements Serializable {
		private static final long serialVersionUID = 1L;
		private String content;

		public String getContent() {
			return content;
		}
		public void setContent(String content) {
			this.content = content;
		}
	}
}
