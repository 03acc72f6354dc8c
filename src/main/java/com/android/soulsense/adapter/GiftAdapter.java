/*
 * Binds gift tiles, each one third of the screen wide, with the gift icon and a background that
 * shows whether the gift is selected. A tap reports the position to the OnGiftClickListener. It
 * then disables the tile until the row's NumberRectProgressBar calls back its RefreshListener,
 * which enables it again.
 */
package com.android.soulsense.adapter;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.soulsense.R;
import com.android.soulsense.abs.RefreshListener;
import com.android.soulsense.base.BaseAdapter;
import com.android.soulsense.base.BaseViewHolder;
import com.android.soulsense.custom.countdown.NumberRectProgressBar;
import com.android.soulsense.modle.GiftInfo;
import com.android.soulsense.util.ViewUtils;

import java.util.List;

public class GiftAdapter extends BaseAdapter<GiftInfo> {
    private Context context;
    private OnGiftClickListener listener;
    private int itemWidth;

    public GiftAdapter(Context context, List<GiftInfo> data) {
        super(context, data);
        this.context = context;
        //计算宽度
        itemWidth = ViewUtils.getScreenWidth(this.context) / 3;
    }


    @Override
    public int getLayoutId() {
        return R.layout.item_gift;
    }

    @Override
    public void bindItem(BaseViewHolder holder, final int position, GiftInfo item) {
        ImageView ivBg = holder.getView(R.id.iv_bg);
        ImageView ivGift = holder.getView(R.id.iv_gift);
        final FrameLayout contentLayout = holder.getView(R.id.fl_content);
        // Writes the width into the view's existing layout params object instead of assigning new
        // params.
        contentLayout.getLayoutParams().width = itemWidth;
        final NumberRectProgressBar progressBar = holder.getView(R.id.pb_loading);
        ivGift.setImageResource(item.getResId());
        // Both branches set the background, so a recycled tile never keeps another gift's
        // selection state.
        if (item.isSelected()) {
            ivBg.setImageResource(R.mipmap.ic_gift_select_bg);
        } else {
            ivBg.setImageResource(R.mipmap.ic_gift_normal_bg);
        }
        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener set, a tap does nothing and the tile stays enabled.
                if (listener != null) {
                    listener.onGiftClick(view, position);
                    //禁止点击
                    contentLayout.setEnabled(false);
                    // The tile stays disabled until the progress bar calls onRefresh. If it never
                    // does, the tile remains unclickable.
                    progressBar.setRefreshListener(new RefreshListener() {
                        @Override
                        public void onRefresh() {
                            //允许点击
                            contentLayout.setEnabled(true);
                        }
                    });
                }
            }
        });
    }

    public void setListener(OnGiftClickListener listener) {
        this.listener = listener;
    }

    /**
     * Implemented by the host to react to a tap, given the tapped view and the position captured
     * at bind time.
     */
    public interface OnGiftClickListener {
        void onGiftClick(View view, int position);
    }
}
