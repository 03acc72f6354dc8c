/*
 * Holds one comment: an id, its text, the writing user and a second user for a reply. It is
 * serializable along with both UserInfo values.
 */
package com.android.soulsense.modle;

import java.io.Serializable;

public class CommentInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String comm_id;
	private String content;
	private UserInfo user;
	/**
	 * reply_user has a getter only, so it stays null unless the comment is filled from parsed or
	 * serialized data.
	 */
	private UserInfo reply_user;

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
	public UserInfo getUser() {
		return user;
	}
	public void setUser(UserInfo user) {
		this.user = user;
	}
	public UserInfo getReply_user() {
		return reply_user;
	}
}
