/*
 * Empty Serializable class that carries only a serialVersionUID.
 */
package com.android.soulsense.modle;

import java.io.Serializable;

public class TabInfo implements Serializable {
	private static final long serialVersionUID = 1L;

}
