/*
 * A generic paged-list envelope: a list of items of type T plus next_page_url, time and a next
 * flag, each with a getter and setter.
 */
package com.android.soulsense.modle;

import java.io.Serializable;
import java.util.List;

/**
 * List envelope of the paged endpoints: {"data":[...],"next_page_url":"...","time":"...","next":true}.
 */
public class CommentResult<T> implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * T has no bound, so serializing the envelope works only when every element in data is
	 * Serializable.
	 */
	private List<T> data;
	private String next_page_url;
	private String time;
	/**
	 * A primitive boolean, so it reads false when it is never set.
	 */
	private boolean next;

	public List<T> getData() {
		return data;
	}
	public void setData(List<T> data) {
		this.data = data;
	}
	public String getNext_page_url() {
		return next_page_url;
	}
	public void setNext_page_url(String next_page_url) {
		this.next_page_url = next_page_url;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public boolean isNext() {
		return next;
	}
	public void setNext(boolean next) {
		this.next = next;
	}
}
