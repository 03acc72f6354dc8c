package com.android.soulsense.modle;

import java.io.Serializable;

public class QQInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String access_token;
	private String openid;
	private String expires_in;

	public String getAccess_token() {
		return access_token;
	}
	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}
	public String getOpenid() {
		return openid;
	}
	public void setOpenid(String openid) {
		this.openid = openid;
	}
	public String getExpires_in() {
		return expires_in;
	}
	public void setExpires_in(String expires_in) {
		this.expires_in = expires_in;
	}
}
