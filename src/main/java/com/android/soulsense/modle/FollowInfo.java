/*
 * Holds one page of follow entries and the URL of the next page. Each FollowUser refers to two
 * users, each by id and by a nested UserInfo.
 */
package com.android.soulsense.modle;

import java.io.Serializable;
import java.util.List;

public class FollowInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private List<FollowUser> data;
	private String next_page_url;

	public List<FollowUser> getData() {
		return data;
	}
	public void setData(List<FollowUser> data) {
		this.data = data;
	}
	public String getNext_page_url() {
		return next_page_url;
	}
	public void setNext_page_url(String next_page_url) {
		this.next_page_url = next_page_url;
	}
	public static class FollowUser implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * flw_uid and flw_user have getters only, while user_id and user also have setters, so
		 * only that side can be changed here.
		 */
		private String flw_uid;
		private String user_id;
		private UserInfo flw_user;
		private UserInfo user;
		/**
		 * A String, not a boolean, so callers compare its text rather than testing it directly.
		 */
		private String isflw;

		public String getFlw_uid() {
			return flw_uid;
		}
		public String getUser_id() {
			return user_id;
		}
		public void setUser_id(String user_id) {
			this.user_id = user_id;
		}
		public UserInfo getFlw_user() {
			return flw_user;
		}
		public UserInfo getUser() {
			return user;
		}
		public void setUser(UserInfo user) {
			this.user = user;
		}
		public String getIsflw() {
			return isflw;
		}
		public void setIsflw(String isflw) {
			this.isflw = isflw;
		}
	}
}
