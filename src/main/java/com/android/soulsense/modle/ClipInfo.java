/*
 * Carries one video clip's file path and duration with its size, rotation and bitrate. Those four
 * are kept as Strings just as they were given.
 */
package com.android.soulsense.modle;

/**
 * RxBus event: a picked or recorded video clip. url is the cover image path.
 */
public class ClipInfo {
	private String path;
	/**
	 * A long with no unit fixed in this class.
	 */
	private long duration;
	/**
	 * Width, height, rotation and bitrate are Strings, so callers parse them before use;
	 * Integer.parseInt throws on null or non-numeric text.
	 */
	private String width;
	private String height;
	private String url;
	private String rotation;
	private String bitrate;
	/**
	 * Set only through the constructor, so it stays fixed for the clip's life.
	 */
	private boolean isCamera;

	public ClipInfo(String path, long duration, String width, String height, String url, String rotation, String bitrate) {
		// The shorter form is for non-camera clips: it passes isCamera false to the full
		// constructor.
		this(path, duration, width, height, url, rotation, bitrate, false);
	}

	public ClipInfo(String path, long duration, String width, String height, String url, String rotation, String bitrate, boolean isCamera) {
		this.path = path;
		this.duration = duration;
		this.width = width;
		this.height = height;
		this.url = url;
		this.rotation = rotation;
		this.bitrate = bitrate;
		this.isCamera = isCamera;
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
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getRotation() {
		return rotation;
	}
	public void setRotation(String rotation) {
		this.rotation = rotation;
	}
	public String getBitrate() {
		return bitrate;
	}
	public void setBitrate(String bitrate) {
		this.bitrate = bitrate;
	}
	public boolean isCamera() {
		return isCamera;
	}
}
