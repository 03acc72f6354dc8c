/*
 * Immutable holder of a current page number, fixed once in the constructor.
 */
package com.android.soulsense.modle;

public class PostCurrentInfo {
	private int currentPage;

	public PostCurrentInfo(int currentPage) {
		this.currentPage = currentPage;
	}

	public int getCurrentPage() {
		return currentPage;
	}
}
