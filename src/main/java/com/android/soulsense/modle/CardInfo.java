/*
 * Holds one card for a multi-type list. It has author fields, text, tag and topic, and a date
 * string. It also has image and thumb lists, size, voice and video fields, three count strings
 * with their flags, a list of MultVideoInfo clips and a share link. Every nested type is
 * serializable, so the whole card can go through Java serialization.
 */
package com.android.soulsense.modle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * getItemType returns only the stored itemType; no card field sets or changes it.
 */
public class CardInfo implements Serializable, MultiItemEntity {
	private static final long serialVersionUID = 1L;
	private String msg_id;
	private String user_id;
	private String user_name;
	/**
	 * user_id and user_name sit beside the nested user, and setUser_id and setUser change them
	 * separately, so nothing here keeps them in step.
	 */
	private UserInfo user;
	private String content;
	private String tag;
	private String topic;
	private int topic_id;
	private String datetime;
	/**
	 * Declared as ArrayList, not List, so whatever fills or reads these deals with that concrete
	 * type; ArrayList is Serializable.
	 */
	private ArrayList<String> imageurls;
	private ArrayList<String> thumbList;
	/**
	 * Width and height are plain ints with setters; they stay 0 until set.
	 */
	private int width;
	private int height;
	private String voiceurl;
	/**
	 * voice_duration and video_duration have getters only, and this class fixes no unit for them.
	 */
	private int voice_duration;
	private String video_url;
	private int video_duration;
	/**
	 * The three counts are Strings, so callers must parse them before any arithmetic;
	 * Integer.parseInt throws on null or non-numeric text.
	 */
	private String comm_cnt;
	private String comm_cool_cnt;
	private String comm_sexy_cnt;
	/**
	 * coolable and sexyable are int flags stored as given, not booleans.
	 */
	private int coolable;
	private int sexyable;
	/**
	 * multVideo has only a getter, so the list is null until the card is filled.
	 */
	private List<MultVideoInfo> multVideo;
	private ShareBean share;
	private int itemType;

	public String getMsg_id() {
		return msg_id;
	}
	public String getUser_id() {
		return user_id;
	}
	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}
	public String getUser_name() {
		return user_name;
	}
	public UserInfo getUser() {
		return user;
	}
	public void setUser(UserInfo user) {
		this.user = user;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getTag() {
		return tag;
	}
	public void setTag(String tag) {
		this.tag = tag;
	}
	public String getTopic() {
		return topic;
	}
	public int getTopic_id() {
		return topic_id;
	}
	public String getDatetime() {
		return datetime;
	}
	public void setDatetime(String datetime) {
		this.datetime = datetime;
	}
	public ArrayList<String> getImageurls() {
		return imageurls;
	}
	public ArrayList<String> getThumbList() {
		return thumbList;
	}
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public String getVoiceurl() {
		return voiceurl;
	}
	public int getVoice_duration() {
		return voice_duration;
	}
	public String getVideo_url() {
		return video_url;
	}
	public void setVideo_url(String video_url) {
		this.video_url = video_url;
	}
	public int getVideo_duration() {
		return video_duration;
	}
	public String getComm_cnt() {
		return comm_cnt;
	}
	public void setComm_cnt(String comm_cnt) {
		this.comm_cnt = comm_cnt;
	}
	public String getComm_cool_cnt() {
		return comm_cool_cnt;
	}
	public void setComm_cool_cnt(String comm_cool_cnt) {
		this.comm_cool_cnt = comm_cool_cnt;
	}
	public String getComm_sexy_cnt() {
		return comm_sexy_cnt;
	}
	public void setComm_sexy_cnt(String comm_sexy_cnt) {
		this.comm_sexy_cnt = comm_sexy_cnt;
	}
	public int getCoolable() {
		return coolable;
	}
	public void setCoolable(int coolable) {
		this.coolable = coolable;
	}
	public int getSexyable() {
		return sexyable;
	}
	public void setSexyable(int sexyable) {
		this.sexyable = sexyable;
	}
	public List<MultVideoInfo> getMultVideo() {
		return multVideo;
	}
	public ShareBean getShare() {
		return share;
	}
	public void setShare(ShareBean share) {
		this.share = share;
	}
	public int getItemType() {
		return itemType;
	}
	public void setItemType(int itemType) {
		this.itemType = itemType;
	}
	/**
	 * ShareBean must stay Serializable, or serializing the card throws NotSerializableException.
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
	/**
	 * One clip of a card: its poster image URL, video URL and an int duration with no unit fixed
	 * here.
	 */
	public static class MultVideoInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		private String poster_url;
		private String video_url;
		private int duration;

		public String getPoster_url() {
			return poster_url;
		}
		public void setPoster_url(String poster_url) {
			this.poster_url = poster_url;
		}
		public String getVideo_url() {
			return video_url;
		}
		public void setVideo_url(String video_url) {
			this.video_url = video_url;
		}
		public int getDuration() {
			return duration;
		}
		public void setDuration(int duration) {
			this.duration = duration;
		}
	}
}
