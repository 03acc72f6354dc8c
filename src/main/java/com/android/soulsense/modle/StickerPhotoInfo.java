/*
 * Describes a photo by its path, an editor flag and an integer position. The one-argument
 * constructor sets only the path, leaving isEditor false and position 0. The three-argument
 * constructor sets all three fields.
 */
package com.android.soulsense.modle;

public class StickerPhotoInfo {
	
	private String path;
	private boolean isEditor;
	public boolean isEditor() {
		return isEditor;
	}
	public void setEditor(boolean isEditor) {
		this.isEditor = isEditor;
	}
	public int getPosition() {
		return position;
	}
	public void setPosition(int position) {
		this.position = position;
	}
	private int position;
	
	public StickerPhotoInfo(String path, boolean isEditor, int position) {
		this.path = path;
		this.isEditor = isEditor;
		this.position = position;
	}
	
	public StickerPhotoInfo(String path) {
		this.path = path;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
}
