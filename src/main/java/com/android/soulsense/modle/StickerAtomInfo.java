/*
 * Serializable holder of a single img string with getter and setter.
 */
package com.android.soulsense.modle;

import java.io.Serializable;

public class StickerAtomInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String img;

	public String getImg() {
		return img;
	}
	public void setImg(String img) {
		this.img = img;
	}
}
