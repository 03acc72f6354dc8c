package com.android.soulsense.custom.recycler;

import android.view.View;

/**
 * Tap on a data row of an {@link LRecyclerViewAdapter}. The position is the index in the wrapped
 * adapter's data, not counting the refresh header or the header views.
 */
public interface OnItemClickListener {
    void onItemClick(View view, int position);
}
