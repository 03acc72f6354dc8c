/*
 * Lists image folders to pick from. Each row shows the cover, the name, the image count and how
 * many of its images are checked. Tapping a row returns that folder to the calling activity and
 * closes it.
 */
package com.android.soulsense.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.soulsense.R;
import com.android.soulsense.activity.PhotoListActivity;
import com.android.soulsense.base.BaseAdapter;
import com.android.soulsense.base.BaseViewHolder;
import com.android.soulsense.modle.ImageFolderInfo;
import com.android.soulsense.util.GlideUtils;

import java.io.Serializable;
import java.util.List;

public class PhotoFolderAdapter extends BaseAdapter<ImageFolderInfo> {
    private Context context;

    public PhotoFolderAdapter(Context context, List<ImageFolderInfo> list) {
        super(context, list);
        this.context = context;
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_list_dir;
    }

    @Override
    public void bindItem(BaseViewHolder holder, final int position, ImageFolderInfo item) {
        ImageView ivDirItemImage = (ImageView) holder.getView(R.id.id_dir_item_image);
        TextView tvDirItemName = (TextView) holder.getView(R.id.id_dir_item_name);
        TextView tvDirItemCount = (TextView) holder.getView(R.id.id_dir_item_count);
        TextView tvCounts = (TextView) holder.getView(R.id.tv_counts);

        ImageFolderInfo folderBean = data.get(position);

        GlideUtils.loadImageWithPlaceholder(context, "file://" + folderBean.getFirstImagePath(), ivDirItemImage, R.mipmap.ic_default_bg);
        // The count label reads 共 N 张, where N is the size of the folder's image list.
        tvDirItemCount.setText("共 " + String.valueOf(folderBean.images.size()) + " 张");
        tvDirItemName.setText(folderBean.getName());

        int checkCount = folderBean.getCheckedCounts();
        // Checked counts are padded to two digits, e.g. 3 shows 03 and 12 shows 12; zero keeps the
        // badge's space but hides it.
        if (checkCount > 0) {
            if (checkCount < 10) {
                tvCounts.setText("0" + checkCount);
            } else {
                tvCounts.setText(checkCount + "");
            }
            tvCounts.setVisibility(View.VISIBLE);
        } else {
            tvCounts.setText("");
            tvCounts.setVisibility(View.INVISIBLE);
        }

        holder.getView(R.id.rl_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The intent only carries the result. The folder index and the folder itself,
                // which must be Serializable, go back through setResult, and finish returns them
                // to the caller.
                Intent intent = new Intent(context, PhotoListActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("position", position);
                bundle.putSerializable("folder", (Serializable) data.get(position));
                intent.putExtras(bundle);
                ((Activity) context).setResult(Activity.RESULT_OK, intent);
                ((Activity) context).finish();
            }
        });
    }
}
