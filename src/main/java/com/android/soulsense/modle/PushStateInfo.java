/*
 * Wraps a DataBean of four int settings, comment, coolsexy, follow and im, inside a data field;
 * every level is Serializable.
 */
package com.android.soulsense.modle;

import java.io.Serializable;

public class PushStateInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private DataBean data;

	public DataBean getData() {
		return data;
	}
	public void setData(DataBean data) {
		this.data = data;
	}
	/**
	 * Only comment has a setter; coolsexy, follow and im can be read but not set through methods,
	 * and default to 0.
	 */
	public static class DataBean implements Serializable {
		private static final long serialVersionUID = 1L;
		private int comment;
		private int coolsexy;
		private int follow;
		private int im;

		public int getComment() {
			return comment;
		}
		public void setComment(int comment) {
			this.comment = comment;
		}
		public int getCoolsexy() {
			return coolsexy;
		}
		public int getFollow() {
			return follow;
		}
		public int getIm() {
			return im;
		}
	}
}
