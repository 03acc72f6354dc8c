/*
 * Pairs a resource id with a selected flag. The id is fixed when the object is built, while
 * setSelected can flip the flag later.
 */
package com.android.soulsense.modle;

public class GiftInfo {
	private int resId;
	private boolean selected;

	public GiftInfo(int resId, boolean selected) {
		this.resId = resId;
		this.selected = selected;
	}

	public int getResId() {
		return resId;
	}
	public boolean isSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
