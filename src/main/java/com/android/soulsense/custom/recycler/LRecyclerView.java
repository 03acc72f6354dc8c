package com.android.soulsense.custom.recycler;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * RecyclerView with pull-to-refresh and load-more. Its adapter is an {@link LRecyclerViewAdapter},
 * which puts the refresh header ({@link SSRefreshHeader}) in row 0 and the load-more footer
 * ({@link SSLoadingFooter}) in the last row. Pulling down at the top and letting go past the
 * header's height calls the {@link OnRefreshListener}; scrolling to the end calls the
 * {@link OnLoadMoreListener}. The screen ends either state with {@link #refreshComplete(int)} and
 * marks the last page with {@link #setNoMore(boolean)}.
 */
public class LRecyclerView extends RecyclerView {
    /** The pull moves the header by half the finger's travel. */
    private static final float DRAG_RATE = 2f;

    private SSRefreshHeader refreshHeader;
    private SSLoadingFooter loadMoreFooter;
    private LRecyclerViewAdapter wrapAdapter;
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private boolean pullRefreshEnabled = true;
    private boolean loadMoreEnabled = true;
    private boolean refreshing;
    private boolean loadingData;
    private boolean noMore;
    private float lastY = -1;
    private int pageSize;

    public LRecyclerView(Context context) {
        this(context, null);
    }

    public LRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private SSRefreshHeader getRefreshHeader() {
        if (refreshHeader == null) {
            refreshHeader = new SSRefreshHeader(getContext());
        }
        return refreshHeader;
    }

    private SSLoadingFooter getLoadMoreFooter() {
        if (loadMoreFooter == null) {
            loadMoreFooter = new SSLoadingFooter(getContext());
        }
        return loadMoreFooter;
    }

    public void setRefreshHeader(SSRefreshHeader header) {
        refreshHeader = header;
        if (wrapAdapter != null) {
            wrapAdapter.setRefreshHeader(header);
            wrapAdapter.notifyDataSetChanged();
        }
    }

    public void setLoadMoreFooter(SSLoadingFooter footer) {
        loadMoreFooter = footer;
        if (wrapAdapter != null) {
            wrapAdapter.setLoadMoreFooter(footer);
            wrapAdapter.notifyDataSetChanged();
        }
    }

    public void setRefreshProgressStyle(int style) {
        getRefreshHeader().setProgressStyle(style);
    }

    public void setLoadingMoreProgressStyle(int style) {
        getLoadMoreFooter().setProgressStyle(style);
    }

    public void setArrowImageView(int resId) {
        getRefreshHeader().setArrowImageView(resId);
    }

    public void setPullRefreshEnabled(boolean enabled) {
        pullRefreshEnabled = enabled;
    }

    public void setLoadMoreEnabled(boolean enabled) {
        loadMoreEnabled = enabled;
        if (!enabled) {
            loadingData = false;
            getLoadMoreFooter().setState(SSLoadingFooter.STATE_NORMAL);
        }
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (adapter instanceof LRecyclerViewAdapter) {
            wrapAdapter = (LRecyclerViewAdapter) adapter;
            wrapAdapter.setRefreshHeader(getRefreshHeader());
            wrapAdapter.setLoadMoreFooter(getLoadMoreFooter());
        } else {
            wrapAdapter = null;
        }
        super.setAdapter(adapter);
        applyFullSpanRows();
    }

    @Override
    public void setLayoutManager(LayoutManager layout) {
        super.setLayoutManager(layout);
        applyFullSpanRows();
    }

    /** In a grid, the refresh header, header and footer views and the load-more footer span a whole row. */
    private void applyFullSpanRows() {
        if (wrapAdapter != null && getLayoutManager() instanceof GridLayoutManager) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) getLayoutManager();
            final LRecyclerViewAdapter adapter = wrapAdapter;
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return adapter.isSpecialPosition(position) ? gridLayoutManager.getSpanCount() : 1;
                }
            });
        }
    }

    /**
     * Ends the refresh or the loading of a page. pageSize is the number of rows a page brings;
     * the screens mark the last page themselves with setNoMore, so it is only kept.
     */
    public void refreshComplete(int pageSize) {
        this.pageSize = pageSize;
        if (refreshing) {
            refreshing = false;
            getRefreshHeader().refreshComplete();
        }
        if (loadingData) {
            finishLoading();
        }
    }

    /** Same as {@link #refreshComplete(int)}, under the name the article page uses. */
    public void setLoadState(int pageSize) {
        refreshComplete(pageSize);
    }

    /** Ends the loading of a page: the footer hides, or says there is no more. */
    public void finishLoading() {
        loadingData = false;
        getLoadMoreFooter().setState(noMore && loadMoreEnabled ? SSLoadingFooter.STATE_NO_MORE : SSLoadingFooter.STATE_NORMAL);
    }

    /** Marks whether the last page has been loaded; no more load-more calls are made while true. */
    public void setNoMore(boolean noMore) {
        this.noMore = noMore;
        finishLoading();
    }

    /**
     * Refreshes from code: the header shows the refresh running (when pulling is enabled), the
     * no-more mark is cleared and the refresh listener is called.
     */
    public void refresh() {
        if (refreshing || refreshListener == null) {
            return;
        }
        refreshing = true;
        noMore = false;
        loadingData = false;
        getLoadMoreFooter().setState(SSLoadingFooter.STATE_NORMAL);
        if (pullRefreshEnabled) {
            getRefreshHeader().showRefreshing();
        }
        refreshListener.onRefresh();
    }

    /** Goes back to the top and refreshes, dropping a page load that is still running. */
    public void forceToRefresh() {
        scrollToPosition(0);
        loadingData = false;
        refresh();
    }

    public void scrollToTop() {
        scrollToPosition(0);
    }

    /** At the top while the refresh header (row 0, zero high when folded) is laid out. */
    private boolean isOnTop() {
        return getRefreshHeader().getParent() != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (lastY == -1) {
            lastY = e.getRawY();
        }
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = e.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaY = e.getRawY() - lastY;
                lastY = e.getRawY();
                if (canPull() && isOnTop()) {
                    SSRefreshHeader header = getRefreshHeader();
                    header.onMove(deltaY / DRAG_RATE);
                    if (header.getVisibleHeight() > 0 && header.getState() < SSRefreshHeader.STATE_REFRESHING) {
                        // The pull grows the header; the list itself does not scroll.
                        return false;
                    }
                }
                break;
            default:
                lastY = -1;
                if (canPull() && isOnTop()) {
                    if (getRefreshHeader().releaseAction()) {
                        refreshing = true;
                        noMore = false;
                        loadingData = false;
                        getLoadMoreFooter().setState(SSLoadingFooter.STATE_NORMAL);
                        refreshListener.onRefresh();
                    }
                }
                break;
        }
        return super.onTouchEvent(e);
    }

    private boolean canPull() {
        return pullRefreshEnabled && refreshListener != null && !refreshing && wrapAdapter != null;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        if (dy > 0 || dx > 0) {
            checkLoadMore();
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE) {
            checkLoadMore();
        }
    }

    /**
     * Starts loading the next page when the list is scrolled to its end and holds more rows than
     * it shows.
     */
    private void checkLoadMore() {
        if (loadMoreListener == null || !loadMoreEnabled || loadingData || noMore || refreshing) {
            return;
        }
        LayoutManager layoutManager = getLayoutManager();
        if (layoutManager == null || layoutManager.getChildCount() == 0) {
            return;
        }
        // At the end when the last row (the load-more footer) is laid out; the scroll range is an
        // estimate from the average row height, which the empty footer row makes too large.
        int lastShown = 0;
        for (int i = 0; i < layoutManager.getChildCount(); i++) {
            lastShown = Math.max(lastShown, layoutManager.getPosition(layoutManager.getChildAt(i)));
        }
        boolean atEnd = lastShown == layoutManager.getItemCount() - 1;
        if (atEnd && layoutManager.getItemCount() > layoutManager.getChildCount()) {
            loadingData = true;
            getLoadMoreFooter().setState(SSLoadingFooter.STATE_LOADING);
            loadMoreListener.onLoadMore();
        }
    }
}
