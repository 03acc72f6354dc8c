/*
 * Serializable wrapper that exposes one CardInfo, msg, through a getter only.
 */
package com.android.soulsense.modle;

import java.io.Serializable;

public class CardDetailInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private CardInfo msg;

	public CardInfo getMsg() {
		return msg;
	}
}
