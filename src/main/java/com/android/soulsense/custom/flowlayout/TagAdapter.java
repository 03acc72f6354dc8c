package com.android.soulsense.custom.flowlayout;

import android.view.View;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Supplies the tag views of a {@link TagFlowLayout} from a list. A tag starts selected when its
 * position was given to {@link #setSelectedList(int...)} (or {@link #setSelected(int...)}), or when
 * {@link #isSelected(int, Object)} or {@link #setSelected(int, Object)} returns true for it.
 */
public abstract class TagAdapter<T> {
    private final List<T> datas;
    private final Set<Integer> preCheckedList = new LinkedHashSet<>();

    public TagAdapter(List<T> datas) {
        this.datas = datas;
    }

    int getCount() {
        return datas == null ? 0 : datas.size();
    }

    T getItem(int position) {
        return datas.get(position);
    }

    public abstract View getView(FlowLayout parent, int position, T t);

    /** Positions to show selected when the layout is built. */
    public void setSelectedList(int... poses) {
        preCheckedList.clear();
        if (poses != null) {
            for (int pos : poses) {
                preCheckedList.add(pos);
            }
        }
    }

    public void setSelected(int... poses) {
        setSelectedList(poses);
    }

    Set<Integer> getPreCheckedList() {
        return preCheckedList;
    }

    /** Override to show a tag selected when the layout is built. */
    public boolean isSelected(int position, T t) {
        return false;
    }

    /** Override to show a tag selected when the layout is built (same as isSelected). */
    public boolean setSelected(int position, T t) {
        return false;
    }
}
