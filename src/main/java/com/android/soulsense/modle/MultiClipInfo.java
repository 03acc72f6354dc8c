/*
 * Mutable record of one clip: a local path, a long duration and a url. There is no constructor, so
 * fields start null or 0 until set.
 */
package com.android.soulsense.modle;

public class MultiClipInfo {
	private String path;
	private long duration;
	private String url;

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
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
}
