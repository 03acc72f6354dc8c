/*
 * Base for single-layout RecyclerView adapters. Every row is inflated from getLayoutId into a
 * BaseViewHolder, and binding casts the holder back and hands the item at that position to the
 * subclass's bindItem. The adapter works on the caller's list directly, and addData and clearData
 * change that list and send the matching change notification.
 */
package com.android.soulsense.base;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Description:数据适配器基类
 */
public abstract class BaseAdapter<T> extends RecyclerView.Adapter {
    private LayoutInflater inflater;
    protected List<T> data;
    private Context context;
    /**
     * Created empty here; nothing in this class adds to it.
     */
    protected List<ImageView> imageViews;

    public BaseAdapter(Context context, List<T> data) {
        this.data = data;
        this.context = context;
        this.imageViews = new ArrayList<>();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public List<T> getData() {
        return data;
    }

    /**
     * 绑定item布局
     *
     * @return
     */
    public abstract int getLayoutId();

    /**
     * 在将适配器与视图关联时调用
     *
     * @param parent
     * @param viewType
     * @return
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * 在当前视图屏幕上念啊定适配器 其实就是取出position对应得数据源
     *
     * @param holder
     * @param position
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because holders come from inflateViewHolder, which always creates a
        // BaseViewHolder.
        bindViewHolder((BaseViewHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        bindViewHolderPayloads((BaseViewHolder) holder, position, payloads);
    }

    /**
     * 创建视图
     *
     * @param parent
     * @param viewType
     * @return
     */
    public BaseViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(getLayoutId(), parent, false);
        return new BaseViewHolder(itemView);
    }

    /**
     * 绑定数据到 item view
     *
     * @param holder
     * @param position
     */
    public void bindViewHolder(BaseViewHolder holder, int position) {
        if (position == data.size()) {//最后一条是初始化时添加的数据用于显示 尾部加载时的布局  做以判断
            bindFooter(holder, position);
        } else {
            bindItem(holder, position, data.get(position));
        }
    }

    public void bindViewHolderPayloads(BaseViewHolder holder, int position, List<Object> payloads) {
        // An empty payload list means a full rebind. Otherwise bindItemPayloads runs, which does
        // nothing unless overridden, so a subclass that sends payloads must override it.
        if (payloads.isEmpty()) {
            bindViewHolder(holder, position);
        } else {
            bindItemPayloads(holder, position, payloads, data.get(position));
        }
    }

    public void bindFooter(BaseViewHolder holder, int position) {

    }

    /**
     * 抽象方法  粉碎item数据，并设置显示，以及外部控件的事件响应
     *
     * @param holder
     * @param position
     * @param item
     */
    public abstract void bindItem(BaseViewHolder holder, int position, T item);

    public void bindItemPayloads(BaseViewHolder holder, int position, List<Object> payloads, T item) {

    }


    /**
     * 获取数据的数量
     *
     * @return
     */
    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return data == null ? 0 : data.size();
    }

    /**
     * 追加数据
     */
    public void addData(Collection<T> collection) {
        // The old size is the first inserted position: 5 items plus 3 added notifies range (5, 3).
        // An empty collection makes addAll return false, so no notification is sent.
        int posStart = data.size();
        if (data.addAll(collection)) {
            notifyItemRangeInserted(posStart, collection.size());
        }
    }

    public void clearData() {
        data.clear();
        notifyDataSetChanged();
    }

    public List<ImageView> getImageViews() {
        return imageViews;
    }
}
