/*
 * Groups local images under one folder, with a display name, a first image path and a checked
 * count. The images list is public and starts empty, so callers add to it directly.
 */
package com.android.soulsense.modle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A folder of local images. The name is the last segment of the folder path.
 */
public class ImageFolderInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public List<ImageInfo> images = new ArrayList<>();
	private String name;
	private String firstImagePath;
	/**
	 * Not derived from images; setCheckCounts must be called to keep it matching the checked
	 * entries.
	 */
	private int checkedCounts;

	public void setDir(String dir) {
		// If there is no slash, lastIndexOf returns -1 and the whole string becomes the name. For
		// example, "/sdcard/DCIM/Camera" gives "Camera", while a trailing slash gives an empty
		// name.
		int lastIndexOf = dir.lastIndexOf("/");
		this.name = dir.substring(lastIndexOf + 1);
	}
	public String getName() {
		return name;
	}
	public String getFirstImagePath() {
		return firstImagePath;
	}
	public void setFirstImagePath(String firstImagePath) {
		this.firstImagePath = firstImagePath;
	}
	public int getCheckedCounts() {
		return checkedCounts;
	}
	public void setCheckCounts(int checkedCounts) {
		this.checkedCounts = checkedCounts;
	}
}
