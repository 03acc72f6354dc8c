package com.android.soulsense.custom.giftlayout;

/**
 * The icon of a gift shown by GiftAnimLayout. Callers implement one of the two names;
 * GiftAnimLayout reads getIconRes, which falls back to getIconResId.
 */
public interface GiftIconProvider {
    default int getIconRes() {
        return getIconResId();
    }

    default int getIconResId() {
        return 0;
    }
}
