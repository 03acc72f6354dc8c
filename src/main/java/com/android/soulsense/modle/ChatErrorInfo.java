/*
 * Holds a chat error as a string type and an int code, each with its own setter. Both values are
 * kept serializable together.
 */
package com.android.soulsense.modle;

import java.io.Serializable;

public class ChatErrorInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String type;
	private int code;

	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public int getCode() {
		return code;
	}
	public void setCode(int code) {
		this.code = code;
	}
}
