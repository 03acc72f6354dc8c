/*
 * Declares only a protected, initially empty item list; the RecyclerView adapter methods remain
 * abstract.
 */
package com.android.soulsense.base;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Description:多类型列表
 */
public abstract class BaseMutilAdapter<C> extends RecyclerView.Adapter<BaseViewHolder> {
    protected List<C> items = new ArrayList<>();
}
