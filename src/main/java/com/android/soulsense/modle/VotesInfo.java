/*
 * A list of votes in vote_list, each a nested Vote of a user_id and an int vote.
 */
package com.android.soulsense.modle;

import java.io.Serializable;
import java.util.List;

public class VotesInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private List<Vote> vote_list;

	public List<Vote> getVote_list() {
		return vote_list;
	}
	public static class Vote implements Serializable {
		private static final long serialVersionUID = 1L;
		private String user_id;
		/**
		 * vote has a getter but no setter, unlike user_id.
		 */
		private int vote;

		public String getUser_id() {
			return user_id;
		}
		public void setUser_id(String user_id) {
			this.user_id = user_id;
		}
		public int getVote() {
			return vote;
		}
	}
}
