/*
 * Holds an integer progress value and a post flag. The one-argument constructor leaves isPost
 * false, so only the two-argument form can mark an instance as posted when it is created.
 */
package com.android.soulsense.modle;

public class UpVideoProInfo {
	private int pro;
	private boolean isPost;

	public UpVideoProInfo(int pro, boolean isPost) {
		super();
		this.pro = pro;
		this.isPost = isPost;
	}
	public boolean isPost() {
		return isPost;
	}

	public void setPost(boolean isPost) {
		this.isPost = isPost;
	}
	public int getPro() {
		return pro;
	}
	public void setPro(int pro) {
		this.pro = pro;
	}
	public UpVideoProInfo(int pro) {
		super();
		this.pro = pro;
	}
}
