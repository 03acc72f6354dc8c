package com.android.soulsense.modle;

import java.io.Serializable;

/**
 * Sent as JSON in the IM custom element; the peer reads it back as LetterInfo, so the
 * field names match those of LetterInfo.
 */
public class ImUserInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private int conversitionType;
	private String userId;
	private String nickName;
	private String headPic;

	public void setConversitionType(int conversitionType) {
		this.conversitionType = conversitionType;
	}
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
}
