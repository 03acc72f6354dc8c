/*
 * A video entry: name, size, path, duration, width, height and a checked flag, each with getter
 * and setter.
 */
package com.android.soulsense.modle;

public class VideoInfo {
	private String name;
	private long size;
	private String path;
	private long duration;
	/**
	 * width and height are Strings while size and duration are longs, so aspect or dimension math
	 * needs parsing first.
	 */
	private String width;
	private String height;
	/**
	 * checked starts false and changes through setChecked.
	 */
	private boolean checked;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public long getSize() {
		return size;
	}
	public void setSize(long size) {
		this.size = size;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public long getDuration() {
		return duration;
	}
	public void setDuration(long duration) {
		this.duration = duration;
	}
	public String getWidth() {
		return width;
	}
	public void setWidth(String width) {
		this.width = width;
	}
	public String getHeight() {
		return height;
	}
	public void setHeight(String height) {
		this.height = height;
	}
	public boolean isChecked() {
		return checked;
	}
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
