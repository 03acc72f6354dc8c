/*
 * Serializable holder of one integer state. The field comment lists 0, 1 and 2, but the setter
 * accepts any int.
 */
package com.android.soulsense.modle;

import java.io.Serializable;

public class YoStateInfo implements Serializable{
	private static final long serialVersionUID = 5066111633588988715L;
	//0: no yo,1 : first yo,2:not first yo
	private int yo;

	public int getYo() {
		return yo;
	}

	public void setYo(int yo) {
		this.yo = yo;
	}
	
}
