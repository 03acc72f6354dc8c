/*
 * A list of topics in the data field, each a nested DataBean with an int id and a title.
 */
package com.android.soulsense.modle;

import java.io.Serializable;
import java.util.List;

public class TopicListInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private List<DataBean> data;

	/**
	 * Returns the stored list itself, so changes made through it alter this object.
	 */
	public List<DataBean> getData() {
		return data;
	}
	public void setData(List<DataBean> data) {
		this.data = data;
	}
	public static class DataBean implements Serializable {
		private static final long serialVersionUID = 1L;
		private int id;
		private String title;

		public int getId() {
			return id;
		}
		public void setId(int id) {
			this.id = id;
		}
		public String getTitle() {
			return title;
		}
		public void setTitle(String title) {
			this.title = title;
		}
	}
}
