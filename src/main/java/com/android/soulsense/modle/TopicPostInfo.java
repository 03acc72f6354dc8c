/*
 * Mutable holder of one isPost flag, given in the constructor and changeable later.
 */
package com.android.soulsense.modle;

public class TopicPostInfo {
	private boolean isPost;

	public TopicPostInfo(boolean isPost) {
		this.isPost = isPost;
	}

	public boolean isPost() {
		return isPost;
	}
	public void setPost(boolean isPost) {
		this.isPost = isPost;
	}
}
