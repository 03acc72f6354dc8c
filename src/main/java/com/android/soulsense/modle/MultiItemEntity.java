/*
 * Declares one method, getItemType, through which implementers report an integer item type.
 */
package com.android.soulsense.modle;

public interface MultiItemEntity {
    int getItemType();
}
