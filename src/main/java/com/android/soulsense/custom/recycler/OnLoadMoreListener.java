package com.android.soulsense.custom.recycler;

/**
 * Called by {@link LRecyclerView} when the user scrolls to the end of the list and more can be
 * loaded.
 */
public interface OnLoadMoreListener {
    void onLoadMore();
}
