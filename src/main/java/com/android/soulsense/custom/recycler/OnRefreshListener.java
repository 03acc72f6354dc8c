package com.android.soulsense.custom.recycler;

/**
 * Called by {@link LRecyclerView} when the user pulls the list down past the header and lets go,
 * or when the list is refreshed from code.
 */
public interface OnRefreshListener {
    void onRefresh();
}
