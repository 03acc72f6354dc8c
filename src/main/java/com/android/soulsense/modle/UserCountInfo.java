/*
 * Serializable holder of a single integer user count, with an underscore-named getter and setter.
 */
package com.android.soulsense.modle;

import java.io.Serializable;

public class UserCountInfo implements Serializable {
	private static final long serialVersionUID = -8716910838713947134L;
	private int user_cnt;

	public int getUser_cnt() {
		return user_cnt;
	}

	public void setUser_cnt(int user_cnt) {
		this.user_cnt = user_cnt;
	}
	
}
