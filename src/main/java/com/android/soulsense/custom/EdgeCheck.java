/*
 * Contract for asking whether something sits at its start or its end.
 */
package com.android.soulsense.custom;

public interface EdgeCheck {
	public boolean isAtStart();

	public boolean isAtEnd();
}
