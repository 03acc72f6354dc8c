/*
 * Mutable holder of one int num, which reads 0 until set.
 */
package com.android.soulsense.modle;

public class UnReadNumInfo {
	private int num;

	public int getNum() {
		return num;
	}
	public void setNum(int num) {
		this.num = num;
	}
}
