/*
 * Holds one message string, given at construction and replaceable through its setter.
 */
package com.android.soulsense.modle;

public class HuaweiNotify {
	private String message;

	public HuaweiNotify(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
}
