/*
 * Holds one image path and a checked flag that starts false; both can be changed after
 * construction.
 */
package com.android.soulsense.modle;

import java.io.Serializable;

public class ImageInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String path;
	private boolean checked;

	public ImageInfo(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public boolean isChecked() {
		return checked;
	}
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
