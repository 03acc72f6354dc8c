package com.android.soulsense.modle;

import java.io.Serializable;

public class UnReadInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	/** Messages (comments, likes, follows) and system notices newer than the list was last read. */
	private int num;
	private int sys_num;

	public int getNum() {
		return num;
	}
	public int getSys_num() {
		return sys_num;
	}
}
