/*
 * Wraps an inner adapter and adds rows around its data: a refresh-header row, any header views,
 * any footer views and a final load-more row. Every position-based method first subtracts the data
 * offset to decide whether a position is the inner adapter's, and only in-range positions are
 * handed to it. Added rows get view types from fixed bases plus their list index, so
 * onCreateViewHolder can map a type back to the stored view. The observer registered in the
 * constructor keeps this adapter's notifications in step with the inner adapter's.
 */
package com.android.soulsense.custom.recycler;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a screen's adapter for {@link LRecyclerView}. Adapter positions are laid out as:
 * 0 the refresh header, then the header views, the wrapped adapter's rows, the footer views and
 * last the load-more footer. Changes the wrapped adapter announces are passed on at the shifted
 * positions, and taps on its rows reach the {@link OnItemClickListener} with the data index.
 */
public class LRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The inner adapter's own view types must stay outside these values and ranges, or its rows
     * would be taken for added rows in onCreateViewHolder. Header types run from 10001000 upward
     * and footer types from 10002000 upward, one per view index.
     */
    private static final int TYPE_REFRESH_HEADER = 10000000;
    private static final int TYPE_LOAD_MORE_FOOTER = 10000001;
    private static final int TYPE_HEADER_VIEW_BASE = 10001000;
    private static final int TYPE_FOOTER_VIEW_BASE = 10002000;

    private final RecyclerView.Adapter innerAdapter;
    private final ArrayList<View> headerViews = new ArrayList<>();
    private final ArrayList<View> footerViews = new ArrayList<>();
    private View refreshHeader;
    private View loadMoreFooter;
    private OnItemClickListener onItemClickListener;

    public LRecyclerViewAdapter(RecyclerView.Adapter innerAdapter) {
        this.innerAdapter = innerAdapter;
        // The offset is read when each change arrives, not when the observer is made. With two
        // header views the offset is 3, so an inner insert of 5 rows at 0 becomes
        // notifyItemRangeInserted(3, 5).
        innerAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(positionStart + getDataOffset(), itemCount);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                notifyItemRangeChanged(positionStart + getDataOffset(), itemCount, payload);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart + getDataOffset(), itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart + getDataOffset(), itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                // Each moved row is sent as its own single move. Moving 1 row from 2 to 6 with
                // only the refresh header (offset 1) becomes notifyItemMoved(3, 7).
                int offset = getDataOffset();
                for (int i = 0; i < itemCount; i++) {
                    notifyItemMoved(fromPosition + offset + i, toPosition + offset + i);
                }
            }
        });
    }

    RecyclerView.Adapter getInnerAdapter() {
        return innerAdapter;
    }

    void setRefreshHeader(View refreshHeader) {
        this.refreshHeader = refreshHeader;
    }

    void setLoadMoreFooter(View loadMoreFooter) {
        this.loadMoreFooter = loadMoreFooter;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * A full refresh is sent because every data, footer and load-more position shifts down by one.
     */
    public void addHeaderView(View view) {
        headerViews.add(view);
        notifyDataSetChanged();
    }

    public void addFooterView(View view) {
        footerViews.add(view);
        notifyDataSetChanged();
    }

    /** Adapter position of the first data row. */
    private int getDataOffset() {
        // The 1 is the refresh-header row, always at position 0.
        return 1 + headerViews.size();
    }

    /**
     * Converts between the wrapped adapter's data index and this adapter's position:
     * isCallback true turns an adapter position (as a ViewHolder reports it) into a data index,
     * false turns a data index into the adapter position to notify.
     */
    public int getAdapterPosition(boolean isCallback, int position) {
        // With one header view the offset is 2: a ViewHolder at position 5 gives data index 3, and
        // data index 3 gives position 5.
        if (isCallback) {
            return position - getDataOffset();
        }
        return position + getDataOffset();
    }

    /** True for the rows this adapter adds around the data, which take a whole grid row. */
    boolean isSpecialPosition(int position) {
        int dataIndex = position - getDataOffset();
        // Negative indexes are the refresh header and header views; indexes at or past the data
        // count are footer views and the load-more row.
        return dataIndex < 0 || dataIndex >= innerAdapter.getItemCount();
    }

    @Override
    public int getItemCount() {
        // The final 1 is the load-more row, so an empty inner adapter with no header or footer
        // views still yields 2 rows.
        return getDataOffset() + innerAdapter.getItemCount() + footerViews.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // With 1 header view, 3 data rows and 1 footer view: 0 is the refresh header, 1 is
        // 10001000, 2 to 4 use the inner types, 5 is 10002000 and 6 is the load-more row.
        if (position == 0) {
            return TYPE_REFRESH_HEADER;
        }
        if (position < getDataOffset()) {
            return TYPE_HEADER_VIEW_BASE + position - 1;
        }
        int dataIndex = position - getDataOffset();
        int dataCount = innerAdapter.getItemCount();
        if (dataIndex < dataCount) {
            return innerAdapter.getItemViewType(dataIndex);
        }
        int footerIndex = dataIndex - dataCount;
        if (footerIndex < footerViews.size()) {
            return TYPE_FOOTER_VIEW_BASE + footerIndex;
        }
        return TYPE_LOAD_MORE_FOOTER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_REFRESH_HEADER) {
            // When no refresh header was set before the first layout, a default one is built and
            // kept, so later holders of this type get the same view.
            if (refreshHeader == null) {
                refreshHeader = new SSRefreshHeader(parent.getContext());
            }
            return new SpecialViewHolder(parent, refreshHeader);
        }
        if (viewType == TYPE_LOAD_MORE_FOOTER) {
            if (loadMoreFooter == null) {
                loadMoreFooter = new SSLoadingFooter(parent.getContext());
            }
            return new SpecialViewHolder(parent, loadMoreFooter);
        }
        // The type is turned back into a list index by subtracting its base; the range check keeps
        // types past the list size from reaching get.
        if (viewType >= TYPE_HEADER_VIEW_BASE && viewType < TYPE_HEADER_VIEW_BASE + headerViews.size()) {
            return new SpecialViewHolder(parent, headerViews.get(viewType - TYPE_HEADER_VIEW_BASE));
        }
        if (viewType >= TYPE_FOOTER_VIEW_BASE && viewType < TYPE_FOOTER_VIEW_BASE + footerViews.size()) {
            return new SpecialViewHolder(parent, footerViews.get(viewType - TYPE_FOOTER_VIEW_BASE));
        }
        // Anything not recognised as an added row is treated as the inner adapter's type.
        return innerAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int dataIndex = position - getDataOffset();
        // Added rows carry their own content, so only data rows are bound, with the data index
        // rather than the adapter position.
        if (dataIndex >= 0 && dataIndex < innerAdapter.getItemCount()) {
            innerAdapter.onBindViewHolder(holder, dataIndex);
            bindItemClick(holder);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        int dataIndex = position - getDataOffset();
        if (dataIndex >= 0 && dataIndex < innerAdapter.getItemCount()) {
            innerAdapter.onBindViewHolder(holder, dataIndex, payloads);
            bindItemClick(holder);
        }
    }

    /**
     * The click handler is only attached while a listener is set at bind time; a listener set
     * later reaches a row once it is bound again.
     */
    private void bindItemClick(final RecyclerView.ViewHolder holder) {
        if (onItemClickListener == null) {
            return;
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time so rows moved since binding still report the
                // right data index; a tap while the position is unknown is ignored.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && onItemClickListener != null) {
                    onItemClickListener.onItemClick(v, position - getDataOffset());
                }
            }
        });
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        innerAdapter.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        innerAdapter.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // Added rows never reach the inner adapter's lifecycle callbacks; only its own holders are
        // passed on.
        if (holder instanceof SpecialViewHolder) {
            // Header and footer rows take the whole width of a staggered grid.
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            if (params instanceof StaggeredGridLayoutManager.LayoutParams) {
                ((StaggeredGridLayoutManager.LayoutParams) params).setFullSpan(true);
            }
        } else {
            innerAdapter.onViewAttachedToWindow(holder);
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (!(holder instanceof SpecialViewHolder)) {
            innerAdapter.onViewDetachedFromWindow(holder);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (!(holder instanceof SpecialViewHolder)) {
            innerAdapter.onViewRecycled(holder);
        }
    }

    /** Holder of the refresh header, header views, footer views and load-more footer. */
    static class SpecialViewHolder extends RecyclerView.ViewHolder {
        /**
         * Builds full-span params only when the list uses a staggered grid and the view does not
         * already carry them; the width becomes MATCH_PARENT while an existing height is kept, or
         * WRAP_CONTENT when the view had no params.
         */
        SpecialViewHolder(ViewGroup parent, View itemView) {
            super(itemView);
            // In a staggered grid the row is given full-span params before its first layout.
            if (parent instanceof RecyclerView
                    && ((RecyclerView) parent).getLayoutManager() instanceof StaggeredGridLayoutManager
                    && !(itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams)) {
                ViewGroup.LayoutParams old = itemView.getLayoutParams();
                StaggeredGridLayoutManager.LayoutParams params = new StaggeredGridLayoutManager.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        old == null ? ViewGroup.LayoutParams.WRAP_CONTENT : old.height);
                params.setFullSpan(true);
                itemView.setLayoutParams(params);
            }
        }
    }
}
