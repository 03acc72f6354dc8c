package com.android.soulsense.custom.indicator.base;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;

/**
 * Supplies the titles and the indicator of a {@link com.android.soulsense.custom.indicator.CommonNavigator}.
 * After the titles change, {@link #notifyDataSetChanged()} rebuilds them.
 */
public abstract class NavigatorAdapter {
    private final DataSetObservable dataSetObservable = new DataSetObservable();

    public abstract int getCount();

    public abstract IPagerTitleView getTitleView(Context context, int index);

    public abstract PagerIndicator getIndicator(Context context);

    public final void registerDataSetObserver(DataSetObserver observer) {
        dataSetObservable.registerObserver(observer);
    }

    public final void unregisterDataSetObserver(DataSetObserver observer) {
        dataSetObservable.unregisterObserver(observer);
    }

    public final void notifyDataSetChanged() {
        dataSetObservable.notifyChanged();
    }

    /** Same as {@link #notifyDataSetChanged()}. */
    public final void notifyDataChanged() {
        notifyDataSetChanged();
    }
}
