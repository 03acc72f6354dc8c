/*
 * A wallet list of WalletBean entries plus a show_tb_code flag, whose boolean getter is named
 * getShow_tb_code.
 */
package com.android.soulsense.modle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WalletInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private List<WalletBean> wallet;
	private boolean show_tb_code;

	public List<WalletBean> getWallet() {
		return wallet;
	}
	public boolean getShow_tb_code() {
		return show_tb_code;
	}
	public static class WalletBean implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * photos is typed ArrayList, not List, and its getter returns the stored list itself.
		 */
		private ArrayList<String> photos;
		/**
		 * tb_code has no setter, unlike tb_url.
		 */
		private String tb_code;
		private String tb_url;

		public ArrayList<String> getPhotos() {
			return photos;
		}
		public void setPhotos(ArrayList<String> photos) {
			this.photos = photos;
		}
		public String getTb_code() {
			return tb_code;
		}
		public String getTb_url() {
			return tb_url;
		}
		public void setTb_url(String tb_url) {
			this.tb_url = tb_url;
		}
	}
}
