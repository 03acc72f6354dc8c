/*
 * Holds key, obj and token strings; only token has a setter, so key and obj are filled solely on
 * the fields.
 */
package com.android.soulsense.modle;

import java.io.Serializable;

public class QiniuInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String key;
	private String obj;
	private String token;

	public String getKey() {
		return key;
	}
	public String getObj() {
		return obj;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
}
