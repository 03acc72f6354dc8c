/*
 * Holds an id, a show flag and a list of strings. It has setters only and no getters.
 */
package com.android.soulsense.modle;

import java.util.List;

public class ImageListInfo {
	private int id;
	private boolean show;
	private List<String> imageList;

	public void setId(int id) {
		this.id = id;
	}
	public void setShow(boolean show) {
		this.show = show;
	}
	public void setImageList(List<String> imageList) {
		this.imageList = imageList;
	}
}
