package com.android.soulsense.custom.flowlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A {@link FlowLayout} of tags from a {@link TagAdapter}, one of which can be selected. A tap
 * selects the tag (taking the selection from the tag selected before) or, on the selected tag,
 * clears the selection; then the OnTagSelectListener gets the selected positions and the
 * OnTagClickListener the tap. A selected tag view has View.setSelected(true), so its background
 * and text color can follow state_selected.
 */
public class TagFlowLayout extends FlowLayout {
    private final Set<Integer> selectedPositions = new LinkedHashSet<>();
    private OnTagClickListener onTagClickListener;
    private OnTagSelectListener onTagSelectListener;

    public TagFlowLayout(Context context) {
        super(context);
    }

    public TagFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagFlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public interface OnTagClickListener {
        boolean onTagClick(View view, int position, FlowLayout parent);
    }

    public interface OnTagSelectListener {
        void onSelected(Set<Integer> selectPosSet);
    }

    public void setOnTagClickListener(OnTagClickListener onTagClickListener) {
        this.onTagClickListener = onTagClickListener;
    }

    public void setOnSelectListener(OnTagSelectListener onTagSelectListener) {
        this.onTagSelectListener = onTagSelectListener;
    }

    @SuppressWarnings("unchecked")
    public void setAdapter(TagAdapter adapter) {
        removeAllViews();
        selectedPositions.clear();
        if (adapter == null) {
            return;
        }
        Set<Integer> preChecked = adapter.getPreCheckedList();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            View tagView = adapter.getView(this, i, item);
            addView(tagView);
            boolean selected = preChecked.contains(i) || adapter.isSelected(i, item) || adapter.setSelected(i, item);
            if (selected && selectedPositions.isEmpty()) {
                selectedPositions.add(i);
                tagView.setSelected(true);
            } else {
                tagView.setSelected(false);
            }
            final int position = i;
            tagView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTagTapped(v, position);
                }
            });
        }
    }

    private void onTagTapped(View view, int position) {
        if (selectedPositions.contains(position)) {
            selectedPositions.remove(position);
            view.setSelected(false);
        } else {
            for (Integer old : selectedPositions) {
                if (old < getChildCount()) {
                    getChildAt(old).setSelected(false);
                }
            }
            selectedPositions.clear();
            selectedPositions.add(position);
            view.setSelected(true);
        }
        if (onTagSelectListener != null) {
            onTagSelectListener.onSelected(getSelectedList());
        }
        if (onTagClickListener != null) {
            onTagClickListener.onTagClick(view, position, this);
        }
    }

    /** The positions of the selected tags (at most one). */
    public Set<Integer> getSelectedList() {
        return new LinkedHashSet<>(selectedPositions);
    }
}
