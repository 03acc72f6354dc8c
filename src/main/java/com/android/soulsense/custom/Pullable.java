package com.android.soulsense.custom;

/**
 * A content view of PullToRefreshLayout: says when a pull down (refresh) or up (load more) may start.
 */
public interface Pullable {
    boolean canPullDown();

    boolean canPullUp();
}
