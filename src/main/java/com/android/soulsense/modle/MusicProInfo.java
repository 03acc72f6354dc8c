/*
 * Carries an integer progress value and a completion flag. Both are set by the constructor and can
 * be changed later through the setters.
 */
package com.android.soulsense.modle;

public class MusicProInfo {
	private int progress;
	private boolean isCompletion;

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}
	

	public boolean isCompletion() {
		return isCompletion;
	}

	public void setCompletion(boolean isCompletion) {
		this.isCompletion = isCompletion;
	}

	public MusicProInfo(int progress, boolean isCompletion) {
		this.progress = progress;
		this.isCompletion = isCompletion;
	}
}
