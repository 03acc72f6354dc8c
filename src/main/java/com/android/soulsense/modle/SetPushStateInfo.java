/*
 * Serializable holder of one integer code, exposed through a plain getter and setter.
 */
package com.android.soulsense.modle;

import java.io.Serializable;

public class SetPushStateInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private int code;

	public int getCode() {
		return code;
	}
	public void setCode(int code) {
		this.code = code;
	}
}
