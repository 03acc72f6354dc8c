/*
 * Mutable holder of a single integer volume, with getter and setter.
 */
package com.android.soulsense.modle;

public class VoiceInfo {
	private int volume;

	public int getVolume() {
		return volume;
	}
	public void setVolume(int volume) {
		this.volume = volume;
	}
}
