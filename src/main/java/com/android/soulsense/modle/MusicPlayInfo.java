/*
 * Bundles a MusicInfo with playback numbers: duration, progress and item position, plain ints that
 * stay 0 until set.
 */
package com.android.soulsense.modle;

public class MusicPlayInfo {
	private int duration;
	private int progress;
	/**
	 * itemPosition defaults to 0, which cannot be told apart from the first item when it was never
	 * set.
	 */
	private int itemPosition;
	private MusicInfo musicInfo;

	public int getDuration() {
		return duration;
	}
	public void setDuration(int duration) {
		this.duration = duration;
	}
	public int getProgress() {
		return progress;
	}
	public void setProgress(int progress) {
		this.progress = progress;
	}
	public int getItemPosition() {
		return itemPosition;
	}
	public void setItemPosition(int itemPosition) {
		this.itemPosition = itemPosition;
	}
	public MusicInfo getMusicInfo() {
		return musicInfo;
	}
	public void setMusicInfo(MusicInfo musicInfo) {
		this.musicInfo = musicInfo;
	}
}
