/*
 * Holds a user name, an int id and a list of strings. The setter stores the list reference, so
 * later changes to that list show through the getter.
 */
package com.android.soulsense.modle;

import java.util.List;

public class ChatInfo {
	/**
	 * cotentId and cotentList are named as spelled; their getters and setters use the same
	 * spelling.
	 */
	private int cotentId;
	private List<String> cotentList;
	private String userName;

	public int getCotentId() {
		return cotentId;
	}
	public void setCotentId(int cotentId) {
		this.cotentId = cotentId;
	}
	public List<String> getCotentList() {
		return cotentList;
	}
	public void setCotentList(List<String> cotentList) {
		this.cotentList = cotentList;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
}
