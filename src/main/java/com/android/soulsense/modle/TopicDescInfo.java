/*
 * Describes a topic through a nested DataBean: title, content, descript, a message count, a
 * poster, three minapp values and a ShareBean holding a url. All three levels are static nested
 * Serializable classes, so the whole description serializes as one graph.
 */
package com.android.soulsense.modle;

import java.io.Serializable;

public class TopicDescInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private DataBean data;

	public DataBean getData() {
		return data;
	}
	public void setData(DataBean data) {
		this.data = data;
	}
	public static class DataBean implements Serializable {
		private static final long serialVersionUID = 1L;
		private String title;
		private String content;
		private String descript;
		/**
		 * msg_cnt is an int and reads 0 until set.
		 */
		private int msg_cnt;
		private String poster;
		/**
		 * poster and the three minapp fields have getters but no setters, so they are filled
		 * solely on the fields.
		 */
		private String minapp_id;
		private String minapp_image;
		private String minapp_path;
		private ShareBean share;

		public String getTitle() {
			return title;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public String getContent() {
			return content;
		}
		public void setContent(String content) {
			this.content = content;
		}
		public String getDescript() {
			return descript;
		}
		public void setDescript(String descript) {
			this.descript = descript;
		}
		public int getMsg_cnt() {
			return msg_cnt;
		}
		public void setMsg_cnt(int msg_cnt) {
			this.msg_cnt = msg_cnt;
		}
		public String getPoster() {
			return poster;
		}
		public String getMinapp_id() {
			return minapp_id;
		}
		public String getMinapp_image() {
			return minapp_image;
		}
		public String getMinapp_path() {
			return minapp_path;
		}
		public ShareBean getShare() {
			return share;
		}
		public void setShare(ShareBean share) {
			this.share = share;
		}
		/**
		 * ShareBean carries only the share url.
		 */
		public static class ShareBean implements Serializable {
			private static final long serialVersionUID = 1L;
			private String url;

			public String getUrl() {
				return url;
			}
			public void setUrl(String url) {
				this.url = url;
			}
		}
	}
}
