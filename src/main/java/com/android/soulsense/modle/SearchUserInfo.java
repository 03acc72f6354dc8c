/*
 * A user search hit: id, nickname, large avatar url, fan count and sex, each a String with getter
 * and setter.
 */
package com.android.soulsense.modle;

import java.io.Serializable;

public class SearchUserInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String user_id;
	private String nickname;
	private String avatar_large;
	/**
	 * fan_cnt is a String rather than a number, so sorting or summing counts needs it parsed
	 * first.
	 */
	private String fan_cnt;
	private String sex;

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
	public String getFan_cnt() {
		return fan_cnt;
	}
	public void setFan_cnt(String fan_cnt) {
		this.fan_cnt = fan_cnt;
	}
	public String getSex() {
		return sex;
	}
	public void setSex(String sex) {
		this.sex = sex;
	}
}
