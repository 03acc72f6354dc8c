/*
 * Fills a four-column grid of images the user may pick, up to nine. Checked state lives in three
 * places that each tap keeps in step: the image's own flag, checkedMap by position, and
 * selectedPaths, which the host must set before any tap and reads back as the result. Tapping the
 * image itself opens a preview of the whole list.
 */
package com.android.soulsense.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.soulsense.R;
import com.android.soulsense.base.BaseAdapter;
import com.android.soulsense.base.BaseViewHolder;
import com.android.soulsense.modle.ImageInfo;
import com.android.soulsense.modle.ImageListInfo;
import com.android.soulsense.util.GlideUtils;
import com.android.soulsense.util.ImageUtils2;
import com.android.soulsense.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoSelectAdapter extends BaseAdapter<ImageInfo> {
    private Context context;
    /**
     * Positions known to be checked; on rebind it decides whether the checkbox is ticked.
     */
    private Map<Integer, Boolean> checkedMap = new HashMap<>();
    /**
     * Paths in pick order; setSelectedPaths stores the host's list itself, so the host sees every
     * change.
     */
    public ArrayList<String> selectedPaths;

    public PhotoSelectAdapter(Context context, List<ImageInfo> list) {
        super(context, list);
        this.context = context;
    }

    public void setSelectedPaths(ArrayList<String> paths) {
        selectedPaths = paths;
    }

    public ArrayList<String> getSelectedPaths() {
        return selectedPaths;
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_select_photo;
    }

    @Override
    public void bindItem(BaseViewHolder holder, final int position, final ImageInfo item) {
        final ImageView ivCheck = (ImageView) holder.getView(R.id.iv_check);
        ImageView ivPhoto = (ImageView) holder.getView(R.id.iv);
        final CheckBox cbPhoto = (CheckBox) holder.getView(R.id.check);
        final TextView tvMask = (TextView) holder.getView(R.id.mask);

        // 四列网格 按屏幕宽度计算每格边长
        int width = getScreenWidth(context);
        ViewGroup.LayoutParams photoParams = ivPhoto.getLayoutParams();
        ViewGroup.LayoutParams maskParams = tvMask.getLayoutParams();
        // Five gaps of dp_8 (two at the edges, three between cells) are taken off and the rest
        // split four ways; e.g. a 1080 px screen with dp_8 at 24 px gives (1080 - 120) / 4 = 240
        // px.
        photoParams.width = (int) (width - context.getResources().getDimension(R.dimen.dp_8) * 5) / 4;
        photoParams.height = (int) (width - context.getResources().getDimension(R.dimen.dp_8) * 5) / 4;
        maskParams.width = (int) (width - context.getResources().getDimension(R.dimen.dp_8) * 5) / 4;
        maskParams.height = (int) (width - context.getResources().getDimension(R.dimen.dp_8) * 5) / 4;
        bindItemView(item, position, cbPhoto, ivPhoto, tvMask);
    }

    private void bindItemView(final ImageInfo item, final int position, final CheckBox cbPhoto, final ImageView ivPhoto, final TextView tvMask) {
        GlideUtils.loadImageWithPlaceholder(context, "file://" + item.getPath(), ivPhoto, R.mipmap.ic_default_bg);
        cbPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checkbox has already toggled itself when this runs, so each branch sets it
                // to the real state.
                if (!item.isChecked()) {
                    // At nine picks the tap is undone and a toast says nine images is the most.
                    if (selectedPaths.size() < 9) {
                        item.setChecked(true);
                        cbPhoto.setChecked(true);
                        tvMask.setAlpha(0.5f);
                        selectedPaths.add(item.getPath());
                        checkedMap.put(position, true);
                    } else {
                        cbPhoto.setChecked(false);
                        item.setChecked(false);
                        tvMask.setAlpha(0f);
                        ToastUtils.showToast(context, "最多添加9张图片");
                    }
                } else {
                    item.setChecked(false);
                    cbPhoto.setChecked(false);
                    tvMask.setAlpha(0f);
                    selectedPaths.remove(item.getPath());
                    checkedMap.remove(position);
                }
            }
        });
        // A rebind adds a flagged item to checkedMap, so either source ticks the box; the mask
        // follows only the item's flag.
        if (item.isChecked()) {
            checkedMap.put(position, true);
        }
        if (checkedMap.containsKey(position)) {
            cbPhoto.setChecked(true);
        } else {
            cbPhoto.setChecked(false);
        }
        tvMask.setAlpha(item.isChecked() ? 0.5f : 0f);
        ivPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageListInfo listInfo = new ImageListInfo();
                listInfo.setId(position);
                // show is false here, while the edit grid passes true.
                listInfo.setShow(false);
                List<String> pathList = new ArrayList<>();
                for (ImageInfo imageInfo : data) {
                    pathList.add("file://" + imageInfo.getPath());
                }
                listInfo.setImageList(pathList);
                ImageUtils2.showImageList(context, listInfo);
            }
        });
    }

    /**
     * Full display width in pixels, taken from the screen rather than the grid's parent.
     */
    private int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }
}
