/*
 * Shows sticker thumbnails and highlights at most one of them by swapping the row background. The
 * selection lives in selectedPosition, and both setters rebind every row, so the old highlight is
 * cleared in the same pass that draws the new one.
 */
package com.android.soulsense.adapter;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.soulsense.R;
import com.android.soulsense.base.BaseAdapter;
import com.android.soulsense.base.BaseViewHolder;
import com.android.soulsense.modle.StickerAtomInfo;
import com.android.soulsense.util.GlideUtils;

import java.util.List;

public class StickerAtomAdapter extends BaseAdapter<StickerAtomInfo> {

    private Context context;
    /**
     * -1 means no item is selected: no bound row can match it, so every row gets the unselected
     * background.
     */
    private int selectedPosition = -1;//初始时默认不选中任何一项

    public StickerAtomAdapter(Context context, List<StickerAtomInfo> data) {
        super(context, data);
        this.context = context;
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_sticker_atom;
    }

    @Override
    public void bindItem(BaseViewHolder holder, int position, StickerAtomInfo item) {
        ImageView ivImg = (ImageView)holder.getView(R.id.iv_img);
        RelativeLayout rlSticker = (RelativeLayout)holder.getView(R.id.rl_bg);

        if(position > -1) {
            //如果和选中的position相同，就选中
            if (selectedPosition == position) {
                rlSticker.setBackgroundResource(R.mipmap.ic_sticker_atom_bg_select);
            } else {//否则就不选中
                rlSticker.setBackgroundResource(R.mipmap.ic_sticker_atom_bg_unselect);
            }
        }

        GlideUtils.loadBitmap(context, item.getImg(), ivImg);
    }

    /**
     * Any position is accepted without a range check; a value outside the list simply highlights
     * nothing.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        notifyDataSetChanged();
    }

    public void clearSelection() {
        selectedPosition = -1;
        notifyDataSetChanged();
    }
}
