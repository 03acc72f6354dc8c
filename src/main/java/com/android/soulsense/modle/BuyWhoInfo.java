/*
 * Serializable bean whose data list holds entries, each with a list of photo strings and a tb_url
 * string; both levels expose getters and setters.
 */
package com.android.soulsense.modle;

import java.io.Serializable;
import java.util.List;

public class BuyWhoInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private List<DataBean> data;

	public List<DataBean> getData() {
		return data;
	}
	public void setData(List<DataBean> data) {
		this.data = data;
	}
	/**
	 * Static nested, so entries hold no reference to an outer instance and are serialized with
	 * their own version id.
	 */
	public static class DataBean implements Serializable {
		private static final long serialVersionUID = 1L;
		private List<String> photos;
		private String tb_url;

		public List<String> getPhotos() {
			return photos;
		}
		public void setPhotos(List<String> photos) {
			this.photos = photos;
		}
		public String getTb_url() {
			return tb_url;
		}
		public void setTb_url(String tb_url) {
			this.tb_url = tb_url;
		}
	}
}
