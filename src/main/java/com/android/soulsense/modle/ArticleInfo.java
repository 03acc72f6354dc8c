/*
 * Holds one article entry for a multi-type list: text fields, an image list, a comment count and a
 * share link. The nested share type is serializable too, so the whole entry can go through Java
 * serialization.
 */
package com.android.soulsense.modle;

import java.io.Serializable;
import java.util.List;

/**
 * getItemType returns the stored itemType, which setItemType sets; type and ctype do not affect
 * it.
 */
public class ArticleInfo implements Serializable, MultiItemEntity {
	private static final long serialVersionUID = 1L;
	private String article_id;
	private String title;
	private String content;
	private String tag;
	private String url;
	private int comm_cnt;
	private int ctype;
	private int type;
	private List<String> image_list;
	/**
	 * ShareBean must stay Serializable, or serializing the article throws
	 * NotSerializableException.
	 */
	private ShareBean share;
	private int itemType;

	/**
	 * article_id, ctype and image_list have getters only, so this class never changes them after
	 * the object is filled.
	 */
	public String getArticle_id() {
		return article_id;
	}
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
	public String getTag() {
		return tag;
	}
	public void setTag(String tag) {
		this.tag = tag;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public int getComm_cnt() {
		return comm_cnt;
	}
	public void setComm_cnt(int comm_cnt) {
		this.comm_cnt = comm_cnt;
	}
	public int getCtype() {
		return ctype;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public List<String> getImage_list() {
		return image_list;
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
