/*
 * Read-only holder of access_token, openid and expires_in; expires_in is a String, so any
 * arithmetic on it needs parsing first.
 */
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
	public String getOpenid() {
		return openid;
	}
	public String getExpires_in() {
		return expires_in;
	}
}
