/*
 * A picked media item: its path, a long duration, and three flags for whether it is a video,
 * whether loading is over, and mult.
 */
package com.android.soulsense.modle;

public class PhotoInfo {
	private String path;
	private long duration;
	private boolean video;
	/**
	 * loadOver and mult start false and change only through their setters.
	 */
	private boolean loadOver;
	private boolean mult;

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
	public boolean isVideo() {
		return video;
	}
	public void setVideo(boolean video) {
		this.video = video;
	}
	public boolean isLoadOver() {
		return loadOver;
	}
	public void setLoadOver(boolean loadOver) {
		this.loadOver = loadOver;
	}
	public boolean isMult() {
		return mult;
	}
	public void setMult(boolean mult) {
		this.mult = mult;
	}
}
