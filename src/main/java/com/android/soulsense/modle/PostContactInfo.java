/*
 * Mutable record of a checked flag, a selection count and a topic id, all set through the
 * constructor. Its accessors keep the m prefix, as in setmTopicId. It matches PostContact2Info
 * field for field but is a distinct type.
 */
package com.android.soulsense.modle;

public class PostContactInfo {
	private boolean isChecked;
	private int mSelectNum;
	private int mTopicId;
	
	public boolean isChecked() {
		return isChecked;
	}
	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}
	public int getmSelectNum() {
		return mSelectNum;
	}
	public void setmSelectNum(int mSelectNum) {
		this.mSelectNum = mSelectNum;
	}
	public int getmTopicId() {
		return mTopicId;
	}
	public void setmTopicId(int mTopicId) {
		this.mTopicId = mTopicId;
	}
	public PostContactInfo(boolean isChecked, int selectNum, int topicId) {
		this.isChecked = isChecked;
		this.mSelectNum = selectNum;
		this.mTopicId = topicId;
	}
	
	
}
