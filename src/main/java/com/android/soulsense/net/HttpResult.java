/*
 * Wraps one API response: a string code and message kept in public fields, and a typed data
 * payload behind getter and setter.
 */
package com.android.soulsense.net;

import java.io.Serializable;

/**
 * Envelope of the API responses: {"code":"0","message":"...","data":{...}}; code "0" is success.
 */
public class HttpResult<T> implements Serializable {
	private static final long serialVersionUID = 1L;
	public String code;
	public String message;
	private T data;

	public T getData() {
		return data;
	}
	public void setData(T data) {
		this.data = data;
	}
	public String getcCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isOk() {
		// Calling equals on the literal keeps a null code from throwing; it simply yields false.
		return "0".equals(code);
	}

}
