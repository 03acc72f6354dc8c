/*
 * Mutable holder of one token string; it is not Serializable.
 */
package com.android.soulsense.modle;

public class TokenInfo {
	private String token;

	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
}
