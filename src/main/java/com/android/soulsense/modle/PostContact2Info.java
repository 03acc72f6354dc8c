/*
 * Mutable record of a checked flag, a selection count and a topic id, all set by the constructor.
 * Its accessor names keep the m prefix, as in getmSelectNum. It has the same fields as
 * PostContactInfo but is a separate type, so the two are not interchangeable.
 */
package com.android.soulsense.modle;

public class PostContact2Info {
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
	public PostContact2Info(boolean isChecked, int selectNum, int topicId) {
		this.isChecked = isChecked;
		this.mSelectNum = selectNum;
		this.mTopicId = topicId;
	}
	
	
}
