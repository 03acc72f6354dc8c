/*
 * Serializable bean with one int state, which stays 0 until setState is called.
 */
package com.android.soulsense.modle;

import java.io.Serializable;

public class BlackStateInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private int state;

	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
}
