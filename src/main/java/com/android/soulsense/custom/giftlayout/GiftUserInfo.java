package com.android.soulsense.custom.giftlayout;

/**
 * The sender of a gift shown by GiftAnimLayout.
 */
public interface GiftUserInfo {
    String getNickname();

    String getUserId();

    String getAvatarUrl();

    String getGiftName();
}
