/*
 * Serializable wrapper of a post_id string, readable only since there is no setter.
 */
package com.android.soulsense.modle;

import java.io.Serializable;

public class PostInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String post_id;

	public String getPost_id() {
		return post_id;
	}
}
