package com.android.soulsense.modle;

import java.io.Serializable;
import java.util.List;

/**
 * The app config (api/config), loaded by HomeActivity and stored in AppPreferences. The share
 * values of the swiper entries are kept there as JSON and read back as
 * ConfigInfo.OperationBean.SwiperBean.AllBean.ShareInfo.
 */
public class ConfigInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private OperationBean operation;
	/** "photo" or "voice": the page PostActivity opens on. */
	private String default_tab;
	private String default_photo_tag;
	private String default_voice_tag;
	/** The tags offered on the post pages. */
	private List<String> search_tab;
	/** The names offered on the search page. */
	private List<String> search_user;
	private boolean music_show;
	/** Seconds between two Yo sends. */
	private int yo_click_interval;
	/** The longest video, in ms. */
	private long max_video_size;
	private String battle_op_url;
	/** The images shown for a card without its own. */
	private String larger_url;
	private String small_url;
	/** "video", "all" or "follow": the first page of the home feed. */
	private String ugc_default_show;
	/** 0 shows the video page of the home feed. */
	private int ugc_video_is_hide;

	public String getDefault_tab() {
		return default_tab;
	}
	public String getDefault_photo_tag() {
		return default_photo_tag;
	}
	public String getDefault_voice_tag() {
		return default_voice_tag;
	}
	public List<String> getSearch_tab() {
		return search_tab;
	}
	public List<String> getSearch_user() {
		return search_user;
	}
	public boolean isMusic_show() {
		return music_show;
	}
	public int getYo_click_interval() {
		return yo_click_interval;
	}
	public long getMax_video_size() {
		return max_video_size;
	}
	public String getBattle_op_url() {
		return battle_op_url;
	}
	public String getLarger_url() {
		return larger_url;
	}
	public String getSmall_url() {
		return small_url;
	}
	public String getUgc_default_show() {
		return ugc_default_show;
	}
	public int getUgc_video_is_hide() {
		return ugc_video_is_hide;
	}

	public OperationBean getOperation() {
		return operation;
	}
	public static class OperationBean implements Serializable {
		private static final long serialVersionUID = 1L;
		private SwiperBean swiper;

		public SwiperBean getSwiper() {
			return swiper;
		}
		public static class SwiperBean implements Serializable {
			private static final long serialVersionUID = 1L;
			private AllBean all;
			private AllBean follow;
			private AllBean video;
			private AllBean article;
			private AllBean battle;

			public AllBean getAll() {
				return all;
			}
			public AllBean getFollow() {
				return follow;
			}
			public AllBean getVideo() {
				return video;
			}
			public AllBean getArticle() {
				return article;
			}
			public AllBean getBattle() {
				return battle;
			}
			public static class AllBean implements Serializable {
				private static final long serialVersionUID = 1L;
				/** The banner of the page: its link and image. */
				private String url;
				private String img;
				private int can_share;
				/** 0 shows the banner row at the top of the page's list. */
				private int is_hide;
				private ShareInfo share;

				public String getUrl() {
					return url;
				}
				public String getImg() {
					return img;
				}
				public int getCan_share() {
					return can_share;
				}
				public int getIs_hide() {
					return is_hide;
				}
				public ShareInfo getShare() {
					return share;
				}
				public void setShare(ShareInfo share) {
					this.share = share;
				}
				public static class ShareInfo implements Serializable {
					private static final long serialVersionUID = 1L;
					private String title;
					private String url;
					private String img;
					private String descript;

					public String getTitle() {
						return title;
					}
					public void setTitle(String title) {
						this.title = title;
					}
					public String getUrl() {
						return url;
					}
					public void setUrl(String url) {
						this.url = url;
					}
					public String getImg() {
						return img;
					}
					public void setImg(String img) {
						this.img = img;
					}
					public String getDescript() {
						return descript;
					}
					public void setDescript(String descript) {
						this.descript = descript;
					}
				}
			}
		}
	}
}
