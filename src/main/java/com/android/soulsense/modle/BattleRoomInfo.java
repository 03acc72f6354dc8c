/*
 * Bean holding a single room string, set and read through accessors.
 */
package com.android.soulsense.modle;

public class BattleRoomInfo {
	private String room;

	public String getRoom() {
		return room;
	}
	public void setRoom(String room) {
		this.room = room;
	}
}
