/*
 * Status snapshot of is_finish, round and status ints plus a rapper_id; only status has a setter.
 */
package com.android.soulsense.modle;

import java.io.Serializable;

public class StatusInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * is_finish is an int, not a boolean, and reads 0 until filled.
	 */
	private int is_finish;
	private int round;
	private int status;
	private String rapper_id;

	public int getIs_finish() {
		return is_finish;
	}
	public int getRound() {
		return round;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getRapper_id() {
		return rapper_id;
	}
}
