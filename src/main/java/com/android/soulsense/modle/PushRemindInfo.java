/*
 * Holds one boolean reminder flag, set at construction and changeable through setRemind.
 */
package com.android.soulsense.modle;

public class PushRemindInfo {
	private boolean isRemind;

	public PushRemindInfo(boolean isRemind) {
		super();
		this.isRemind = isRemind;
	}

	public boolean isRemind() {
		return isRemind;
	}

	public void setRemind(boolean isRemind) {
		this.isRemind = isRemind;
	}
}
