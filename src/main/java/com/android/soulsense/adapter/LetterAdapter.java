/*
 * Binds conversation rows: the sender's badge, nickname, last message with a draft marker, an
 * unread count badge and a rounded avatar. Row taps and delete-button taps go to a LetterListener,
 * which is read at tap time. Each carries the position captured at bind time, and the delete tap
 * also passes the item itself. Swiping on the row's SwipeMenuView is switched off on every bind.
 */
package com.android.soulsense.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.soulsense.R;
import com.android.soulsense.SSApplication;
import com.android.soulsense.abs.LetterListener;
import com.android.soulsense.base.BaseAdapter;
import com.android.soulsense.base.BaseViewHolder;
import com.android.soulsense.custom.recycler.SwipeMenuView;
import com.android.soulsense.modle.LetterInfo;
import com.android.soulsense.util.GlideUtils;
import com.android.soulsense.util.ViewUtils;

import java.util.List;

public class LetterAdapter extends BaseAdapter<LetterInfo> {
    private Context context;
    private LetterListener listener;

    public LetterAdapter(Context context, List<LetterInfo> data) {
        super(context, data);
        this.context = context;
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_conversation;
    }

    @Override
    public void bindItem(BaseViewHolder holder, final int position, final LetterInfo item) {
        RelativeLayout rlContainer = holder.getView(R.id.rl_container);
        SwipeMenuView swipeMenuView = holder.getView(R.id.smv);
        ImageView ivHead = holder.getView(R.id.iv_head);
        TextView tvName = holder.getView(R.id.tv_name);
        TextView tvMsg = holder.getView(R.id.tv_msg);
        TextView tvNum = holder.getView(R.id.tv_num);
        Button btDel = holder.getView(R.id.bt_del);
        // Set on every bind, so a recycled row cannot keep swiping enabled. Auto close is turned
        // on at the same time.
        swipeMenuView.setSwipeEnabled(false).setAutoClose(true);
        final ImageView ivVip = holder.getView(R.id.iv_vip);
        // Shield and VIP come from the LetterInfo itself. Shield 1 or 2 with VIP shows the VIP
        // icon, shield 3 with VIP shows ic_shield_gold_s, and otherwise the metal shield, the VIP
        // icon or a hidden badge.
        int shield = item.getShield();
        if (1 == shield) {
            //铜牌
            ivVip.setVisibility(View.VISIBLE);
            if (1 == item.getVip()) {
                ivVip.setBackgroundResource(R.mipmap.ic_vip);
            } else {
                ivVip.setBackgroundResource(R.mipmap.ic_shield_copper);
            }
        } else if (2 == shield) {
            //银牌
            ivVip.setVisibility(View.VISIBLE);
            if (1 == item.getVip()) {
                ivVip.setBackgroundResource(R.mipmap.ic_vip);
            } else {
                ivVip.setBackgroundResource(R.mipmap.ic_shield_silver);
            }
        } else if (3 == shield) {
            //金盾
            ivVip.setVisibility(View.VISIBLE);
            if (1 == item.getVip()) {
                ivVip.setBackgroundResource(R.mipmap.ic_shield_gold_s);
            } else {
                ivVip.setBackgroundResource(R.mipmap.ic_shield_gold);
            }
        } else if (1 == item.getVip()) {
            ivVip.setVisibility(View.VISIBLE);
            ivVip.setBackgroundResource(R.mipmap.ic_vip);
        } else {
            ivVip.setVisibility(View.INVISIBLE);
        }
        tvName.setText(item.getNickName());
        String lastMessage = item.getLastMessage();
        // The draft prefix comes from a string resource read through the application context, not
        // from the adapter's context.
        String draft = SSApplication.getAppContext().getString(R.string.conversation_draft);
        // A message starting with the draft prefix has that prefix cut off by its length and
        // replaced with a red draft tag. Null or empty messages skip the check and are set as they
        // are.
        if (!TextUtils.isEmpty(lastMessage) && lastMessage.startsWith(draft)) {
            //草稿
            tvMsg.setText(Html.fromHtml("<font color='#c22a2a'>[草稿]</font>&nbsp;&nbsp;" + lastMessage.substring(draft.length())));
        } else {
            tvMsg.setText(lastMessage);
        }
        long unreadNum = item.getUnreadNum();
        // The count is written first, and only the 100-and-over branch overwrites it.
        tvNum.setText(String.valueOf(unreadNum));
        // Width by range: 0 hides the badge, other values below 10 (negatives included) get 17.5
        // dp, 10 to 99 get 26.5 dp, and 100 or more keep 26.5 dp but read 99+. Example: 150 unread
        // displays 99+.
        if (unreadNum == 0) {
            tvNum.setVisibility(View.INVISIBLE);
        } else if (unreadNum < 10) {
            tvNum.setVisibility(View.VISIBLE);
            tvNum.setWidth(ViewUtils.dp2px(context, 17.5f));
        } else if (unreadNum < 100) {
            tvNum.setVisibility(View.VISIBLE);
            tvNum.setWidth(ViewUtils.dp2px(context, 26.5f));
        } else {
            tvNum.setVisibility(View.VISIBLE);
            tvNum.setWidth(ViewUtils.dp2px(context, 26.5f));
            tvNum.setText("99+");
        }
        //显示图片
        GlideUtils.loadRoundedImage(context, item.getHeadPic(), ivHead, R.mipmap.ic_default_circle_head);
        rlContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // Passes the position captured when the row was bound.
                    listener.onLetterChanged(position);
                }
            }
        });
        btDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // The delete tap hands over both the position and the bound LetterInfo, so the
                    // listener need not look the item up again.
                    listener.onLetterInfoSelected(position, item);
                }
            }
        });
    }

    public void setListener(LetterListener listener) {
        this.listener = listener;
    }
}
