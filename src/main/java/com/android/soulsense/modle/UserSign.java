/*
 * Serializable, read-only holder of one usersig string, with no setter.
 */
package com.android.soulsense.modle;

import java.io.Serializable;

public class UserSign implements Serializable {
	private static final long serialVersionUID = 1L;
	private String usersig;

	public String getUsersig() {
		return usersig;
	}
}
