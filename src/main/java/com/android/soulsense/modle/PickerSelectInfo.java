/*
 * Holds one integer selection fixed at construction, with no getter or setter declared.
 */
package com.android.soulsense.modle;

public class PickerSelectInfo {
	private int mSelect;
	public PickerSelectInfo(int select){
		this.mSelect = select;
	}
}
