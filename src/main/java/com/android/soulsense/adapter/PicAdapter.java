/*
 * Shows a list of image URLs as square thumbnails, three per screen width, loading each one
 * through GlideUtils. While binding, it also records each bound ImageView at its item position in
 * photoViews, so a caller of getPhotoViews can reach the view that currently shows a given item.
 */
package com.android.soulsense.adapter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.soulsense.R;
import com.android.soulsense.base.BaseAdapter;
import com.android.soulsense.base.BaseViewHolder;
import com.android.soulsense.util.GlideUtils;
import com.android.soulsense.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class PicAdapter extends BaseAdapter<String> {

    private Context context;
    private int screenWidth;
    /**
     * Holds only the view from the latest bindItem call, and each bind overwrites it.
     */
    private ImageView photoView;
    private ArrayList<ImageView> photoViews;

    public PicAdapter(Context context, List<String> data) {
        super(context, data);
        this.context = context;
        screenWidth = ViewUtils.getScreenWidth(context);
        photoViews = new ArrayList<>();
    }

    public ArrayList<ImageView> getPhotoViews() {
        return this.photoViews;
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_pic;
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public void bindItem(BaseViewHolder holder, int position, String item) {
        photoView = (ImageView) holder.getView(R.id.iv_photo);
        ViewGroup.LayoutParams layoutParams = photoView.getLayoutParams();
        // Splits the screen width minus four 10dp gaps into three equal columns; e.g. if 10dp is
        // 30px on a 1080px screen, (1080 - 120) / 3 = 320px, and the height is then set to the
        // same value.
        int width = (screenWidth - ViewUtils.dp2px(context, 10) * 4) / 3;
        layoutParams.width = width;
        layoutParams.height = layoutParams.width;
        GlideUtils.loadDefaultImage(context, item, photoView);
        // Views are stored at their item position, and getPhotoViews returns this same list.
        int oldIndex = photoViews.indexOf(photoView);
        if (oldIndex >= 0) {
            photoViews.set(oldIndex, null);
        }
        while (photoViews.size() <= position) {
            photoViews.add(null);
        }
        photoViews.set(position, photoView);
    }
}
