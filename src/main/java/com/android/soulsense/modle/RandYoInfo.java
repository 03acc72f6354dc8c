/*
 * Serializable wrapper around a single UserInfo, with getter and setter.
 */
package com.android.soulsense.modle;

import java.io.Serializable;

public class RandYoInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private UserInfo user;

	public UserInfo getUser() {
		return user;
	}
	public void setUser(UserInfo user) {
		this.user = user;
	}
}
