/*
 * Binds ArticleInfo items into the item_article layout for a list built on BaseAdapter, showing
 * the tag, the text and the first image of each article. The image is resized only when itemWidth
 * and itemHeight are both positive; otherwise the layout's own size applies.
 */
package com.android.soulsense.adapter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.soulsense.R;
import com.android.soulsense.base.BaseAdapter;
import com.android.soulsense.base.BaseViewHolder;
import com.android.soulsense.modle.ArticleInfo;
import com.android.soulsense.util.GlideUtils;

public class ArticleAdapter extends BaseAdapter<ArticleInfo> {

    private int itemWidth;
    private int itemHeight;
    private Context context;


    protected ArticleAdapter() {
        // Passes null for both base-constructor arguments.
        super(null, null);
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_article;
    }

    @Override
    public void bindItem(BaseViewHolder holder, int position, ArticleInfo item) {
        TextView contentTextView = (TextView) holder.getView(R.id.tv_content);
        TextView labelTextView = (TextView) holder.getView(R.id.tv_tab);
        ImageView imageView = (ImageView) holder.getView(R.id.iv_pic);
        // Both fields start at zero, so unless they are set to positive values the image keeps the
        // size from item_article.
        if (itemWidth > 0 && itemHeight > 0) {
            ViewGroup.LayoutParams imageLayoutParams = imageView.getLayoutParams();
            imageLayoutParams.height = itemHeight;
            imageLayoutParams.width = itemWidth;
            imageView.setLayoutParams(imageLayoutParams);
        }

        labelTextView.setText(item.getTag());
        contentTextView.setText(item.getContent());

        // Loads only the first image URL; an empty image list makes get(0) throw
        // IndexOutOfBoundsException.
        GlideUtils.loadB2cImage(imageView.getContext(), item.getImage_list().get(0), imageView);
    }
}
