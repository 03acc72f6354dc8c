package com.android.soulsense.base;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.soulsense.modle.MultiItemEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Description:多类型列表
 */
public abstract class BaseMultiAdapter<T extends MultiItemEntity> extends RecyclerView.Adapter {

    protected List<T> entities = new ArrayList<>();
    protected Context context;
    // <type, layoutId>
    private SparseArray<Integer> layoutIds;
    private LayoutInflater inflater;
    protected List<ImageView> imageViews;

    public BaseMultiAdapter(Context context, List<T> entities) {
        super();
        this.context = context;
        // The list is held, not copied, and it replaces the empty ArrayList created above.
        this.entities = entities;
        imageViews = new ArrayList<>();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public List<T> getData() {
        return entities;
    }

    /**
     * 获取 item 布局的类型
     *
     * @param position
     * @return
     */
    @Override
    public int getItemViewType(int position) {
        // The type bound means every entry is a MultiItemEntity, so -0xff (-255) is returned only
        // for a null entry.
        Object item = entities.get(position);
        if (item instanceof MultiItemEntity) {
            return ((MultiItemEntity) item).getItemType();
        }
        return -0xff;
    }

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
        bindItemAt((BaseViewHolder) holder, position);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        bindPayloads((BaseViewHolder) holder, position, payloads);
    }


    /**
     * 创建视图
     *
     * @param parent
     * @param viewType
     * @return
     */
    public BaseViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(getLayoutIdForType(viewType), parent, false);
        return new BaseViewHolder(itemView);
    }

    /**
     * 绑定数据到 item view
     *
     * @param holder
     * @param position
     */
    public void bindItemAt(BaseViewHolder holder, int position) {
        // A position equal to entities.size() is the footer slot. Only a getItemCount larger than
        // entities.size() reaches bindFooter.
        if (position == entities.size()) {//最后一条是初始化时添加的数据用于显示 尾部加载时的布局  做以判断
            bindFooter(holder, position);
        } else {
            bindEntity(holder, position, entities.get(position));
        }
    }

    public void bindPayloads(BaseViewHolder holder, int position, List<Object> payloads) {
        // No payloads means a full rebind. Otherwise only bindItemPayloads runs, and it does
        // nothing unless overridden.
        if (payloads.isEmpty()) {
            bindItemAt(holder, position);
        } else {
            bindItemPayloads(holder, position, payloads, entities.get(position));
        }
    }

    /**
     * 在 onCreateViewHolder 中调用
     *
     * @param viewType
     * @return
     */
    public int getLayoutIdForType(int viewType) {
        // Every viewType must be registered with addItemType before the first view is created. An
        // unregistered type, or no registration at all, throws NullPointerException when the
        // Integer is unboxed.
        return layoutIds.get(viewType);
    }


    /**
     * 列表中可能有多种 item 类型，
     * 每个 item 类型的布局因为有不同的 XML 布局里
     *
     * @param entity
     * @param layoutResId
     */
    protected void addItemType(int entity, @LayoutRes int layoutResId) {
        // Created on first use. Registering the same type again replaces its layout.
        if (layoutIds == null) {
            layoutIds = new SparseArray<>();
        }
        layoutIds.put(entity, layoutResId);
    }

    /**
     * 抽象方法  粉碎item数据，并设置显示，以及外部控件的事件响应
     *
     * @param holder
     * @param position
     * @param item
     */
    public abstract void bindEntity(BaseViewHolder holder, int position, T item);
    public void bindItemPayloads(BaseViewHolder holder, int position, List<Object> payloads, T item) {

    }


    public void bindFooter(BaseViewHolder holder, int position) {

    }


    /**
     * 获取数据的数量
     *
     * @return
     */
    @Override
    public int getItemCount() {
        return entities == null ? 0 : entities.size();
    }

    /**
     * 追加数据
     */
    public void addData(Collection<T> collection) {
        int posStart = entities.size();
        int count = 0;
        // Entries already
        // present by equals are skipped, including repeats inside collection itself. Example: [A,
        // B] plus [B, C, C] adds one C and notifies range (2, 1).
        for (T entity : collection) {
            if (!entities.contains(entity)) {
                entities.add(entity);
                count++;
            }
        }

        notifyItemRangeInserted(posStart, count);
    }

    public void clearData() {
        entities.clear();
        notifyDataSetChanged();
    }

    public List<ImageView> getImageViews() {
        return imageViews;
    }

}
