/*
 * Holds a login result: an id, a token with its expiry time and a room. The fixed serialVersionUID
 * keeps serialized copies compatible across recompiles.
 */
package com.android.soulsense.modle;

import java.io.Serializable;

public class LoginInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String token;
	/**
	 * expired_at has no setter, so its value comes only from filling the field directly.
	 */
	private long expired_at;
	private String room;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public long getExpired_at() {
		return expired_at;
	}
	public String getRoom() {
		return room;
	}
	public void setRoom(String room) {
		this.room = room;
	}
}
