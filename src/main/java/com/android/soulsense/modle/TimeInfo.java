/*
 * Read-only holder of a long ts value, with no setter.
 */
package com.android.soulsense.modle;

import java.io.Serializable;

public class TimeInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private long ts;

	public long getTs() {
		return ts;
	}
}
