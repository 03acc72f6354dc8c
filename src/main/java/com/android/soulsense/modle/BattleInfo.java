/*
 * Holds one battle entry for a multi-type list. It has two sides, each with an id, name, avatar
 * and vote list, plus counters, lists of media URLs, extra info and a list of VodInfo clips. Every
 * nested type is serializable, so the whole entry can go through Java serialization. selected is a
 * UI flag stored with the data.
 */
package com.android.soulsense.modle;

import java.io.Serializable;
import java.util.List;

/**
 * itemType is separate from status and page_type; only setItemType changes what getItemType
 * returns.
 */
public class BattleInfo implements Serializable, MultiItemEntity {
	private static final long serialVersionUID = 1L;
	private String b_id;
	private String title;
	private int status;
	private int page_type;
	/**
	 * A long, so large values such as epoch milliseconds fit; this class fixes no unit.
	 */
	private long start_time;
	private String poster_url;
	private String share_photo_url;
	private int play_cnt;
	private int subscribe_cnt;
	private int user_cnt;
	/**
	 * An int rather than a boolean; setSubscribed stores any value it is given.
	 */
	private int subscribed;
	private int who_first;
	private String user1_id;
	private String user2_id;
	private String user1_name;
	private String user2_name;
	private String user1_avatar_url;
	private String user2_avatar_url;
	/**
	 * The two vote lists are independent, and nothing here keeps them the same length; either
	 * stays null until filled.
	 */
	private List<String> user1_vote;
	private List<String> user2_vote;
	/**
	 * Of the three URL lists only play_url has a setter; beat_url and push_url are set only when
	 * the object is filled.
	 */
	private List<String> beat_url;
	private List<String> push_url;
	private List<String> play_url;
	/**
	 * Serializing the battle also serializes this ExtraInfo, including whatever object its next
	 * field holds.
	 */
	private ExtraInfo extra;
	private List<VodInfo> vods;
	private ShareBean share;
	/**
	 * A UI flag that is not transient, so it is serialized along with the server data.
	 */
	private boolean selected;
	private int itemType;

	public String getB_id() {
		return b_id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public int getPage_type() {
		return page_type;
	}
	public long getStart_time() {
		return start_time;
	}
	public String getPoster_url() {
		return poster_url;
	}
	public void setPoster_url(String poster_url) {
		this.poster_url = poster_url;
	}
	public String getShare_photo_url() {
		return share_photo_url;
	}
	public int getPlay_cnt() {
		return play_cnt;
	}
	public int getSubscribe_cnt() {
		return subscribe_cnt;
	}
	public int getUser_cnt() {
		return user_cnt;
	}
	public void setUser_cnt(int user_cnt) {
		this.user_cnt = user_cnt;
	}
	public int getSubscribed() {
		return subscribed;
	}
	public void setSubscribed(int subscribed) {
		this.subscribed = subscribed;
	}
	public int getWho_first() {
		return who_first;
	}
	public String getUser1_id() {
		return user1_id;
	}
	public String getUser2_id() {
		return user2_id;
	}
	public String getUser1_name() {
		return user1_name;
	}
	public String getUser2_name() {
		return user2_name;
	}
	public String getUser1_avatar_url() {
		return user1_avatar_url;
	}
	public String getUser2_avatar_url() {
		return user2_avatar_url;
	}
	public List<String> getUser1_vote() {
		return user1_vote;
	}
	public List<String> getUser2_vote() {
		return user2_vote;
	}
	public List<String> getBeat_url() {
		return beat_url;
	}
	public List<String> getPush_url() {
		return push_url;
	}
	public List<String> getPlay_url() {
		return play_url;
	}
	public void setPlay_url(List<String> play_url) {
		this.play_url = play_url;
	}
	public ExtraInfo getExtra() {
		return extra;
	}
	public void setExtra(ExtraInfo extra) {
		this.extra = extra;
	}
	public List<VodInfo> getVods() {
		return vods;
	}
	public ShareBean getShare() {
		return share;
	}
	public void setShare(ShareBean share) {
		this.share = share;
	}
	public boolean isSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	public int getItemType() {
		return itemType;
	}
	public void setItemType(int itemType) {
		this.itemType = itemType;
	}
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
	/**
	 * next is typed as Object, so callers must cast what getNext returns, and the stored value
	 * must be serializable for the battle to serialize.
	 */
	public static class ExtraInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		private String desc;
		private int islast;
		private Object next;

		public String getDesc() {
			return desc;
		}
		public void setDesc(String desc) {
			this.desc = desc;
		}
		public int getIslast() {
			return islast;
		}
		public Object getNext() {
			return next;
		}
		public void setNext(Object next) {
			this.next = next;
		}
	}
	/**
	 * One clip of the battle: an int duration whose unit is not fixed here, and the clip's URL.
	 */
	public static class VodInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		private int duration;
		private String video_url;

		public int getDuration() {
			return duration;
		}
		public void setDuration(int duration) {
			this.duration = duration;
		}
		public String getVideo_url() {
			return video_url;
		}
		public void setVideo_url(String video_url) {
			this.video_url = video_url;
		}
	}
}
