/*
 * A device song: public id, title, singer, path, duration, size and album id, plus a private album
 * path and play and checked flags.
 */
package com.android.soulsense.modle;

/**
 * A song of the device's media store (filled by MediaUtils through the public fields).
 */
public class SongInfo {
	public long song_id;
	public String song;
	public String singer;
	public String path;
	public int duration;
	public long size;
	public String album_id;
	/**
	 * album_path, isPlay and isChecked are private and reached only through their accessors.
	 */
	private String album_path;
	private boolean isPlay;
	private boolean isChecked;

	public String getSong() {
		return song;
	}
	public String getSinger() {
		return singer;
	}
	public String getPath() {
		return path;
	}
	/**
	 * Returns the int duration autoboxed as an Integer, so the result is never null.
	 */
	public Integer getDuration() {
		return duration;
	}
	public long getSize() {
		return size;
	}
	public String getAlbum_id() {
		return album_id;
	}
	public String getAlbum_path() {
		return album_path;
	}
	public void setAlbum_path(String album_path) {
		this.album_path = album_path;
	}
	public boolean isPlay() {
		return isPlay;
	}
	public void setPlay(boolean isPlay) {
		this.isPlay = isPlay;
	}
	public boolean isChecked() {
		return isChecked;
	}
	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}
}
