/*
 * Argument-free callback invoked to request or signal a refresh.
 */
package com.android.soulsense.abs;

/**
 * description:刷新监听
 */

public interface RefreshListener {
    void onRefresh();
}
