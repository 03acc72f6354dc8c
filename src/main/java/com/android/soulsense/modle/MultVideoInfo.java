package com.android.soulsense.modle;

/**
 * One clip of a multi-video post, sent as JSON in the post param "videos"; the same keys
 * are read back as CardInfo.MultVideoInfo.
 */
public class MultVideoInfo {
	private String width;
	private String height;
	private String poster_url;
	private String video_url;
	private String duration;

	public MultVideoInfo(String width, String height, String poster_url, String video_url, String duration) {
		this.width = width;
		this.height = height;
		this.poster_url = poster_url;
		this.video_url = video_url;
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
	public String getPoster_url() {
		return poster_url;
	}
	public void setPoster_url(String poster_url) {
		this.poster_url = poster_url;
	}
	public String getVideo_url() {
		return video_url;
	}
	public void setVideo_url(String video_url) {
		this.video_url = video_url;
	}
	public String getDuration() {
		return duration;
	}
	public void setDuration(String duration) {
		this.duration = duration;
	}
}
