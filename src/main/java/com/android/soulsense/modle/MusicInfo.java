/*
 * Serializable track entry with title, artist, album, cover and play urls, plus two flags,
 * selected and clicked, that setters change in place.
 */
package com.android.soulsense.modle;

import java.io.Serializable;

public class MusicInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String title;
	/**
	 * artist, album and cover_url have only getters; title, play_url and the two flags are the
	 * only values changeable through methods.
	 */
	private String artist;
	private String album;
	private String cover_url;
	private String play_url;
	private boolean selected;
	private boolean clicked;

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getArtist() {
		return artist;
	}
	public String getAlbum() {
		return album;
	}
	public String getCover_url() {
		return cover_url;
	}
	public String getPlay_url() {
		return play_url;
	}
	public void setPlay_url(String play_url) {
		this.play_url = play_url;
	}
	public boolean isSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	public boolean isClicked() {
		return clicked;
	}
	public void setClicked(boolean clicked) {
		this.clicked = clicked;
	}
}
