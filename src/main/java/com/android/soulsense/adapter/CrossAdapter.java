/*
 * Binds a list of image URLs to ImageViews, loading each one through GlideUtils scoped to the
 * owning Fragment and appending every bound view to the inherited imageViews list.
 */
package com.android.soulsense.adapter;

import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.android.soulsense.R;
import com.android.soulsense.base.BaseAdapter;
import com.android.soulsense.base.BaseViewHolder;
import com.android.soulsense.util.GlideUtils;

import java.util.List;

public class CrossAdapter extends BaseAdapter<String> {
    private Fragment fragment;

    public CrossAdapter(Fragment fragment, List<String> data) {
        // The base adapter gets fragment.getActivity(), which is null while the fragment is not
        // attached to an activity.
        super(fragment.getActivity(), data);
        this.fragment = fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_cross;
    }

    @Override
    public void bindItem(BaseViewHolder holder, int position, String item) {
        ImageView ivBg = holder.getView(R.id.iv_bg);
        //加载图片
        GlideUtils.loadImageForFragment(fragment, item, ivBg, R.mipmap.ic_fetish_default);
        // The view is appended on every bind, so the list grows with each rebind of a recycled
        // view too.
        imageViews.add(ivBg);
    }
}
