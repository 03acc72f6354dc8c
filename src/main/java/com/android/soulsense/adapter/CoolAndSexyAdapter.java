/*
 * Binds rows of CoolInfo entries, each showing one user's nickname, a badge picked from shield
 * level and VIP flag, and a rounded avatar. The rows set no click handlers. The Context kept here
 * serves only the avatar load. Items whose user is null change nothing in the row's views.
 */
package com.android.soulsense.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.soulsense.R;
import com.android.soulsense.base.BaseAdapter;
import com.android.soulsense.base.BaseViewHolder;
import com.android.soulsense.modle.CoolInfo;
import com.android.soulsense.modle.UserInfo;
import com.android.soulsense.util.GlideUtils;

import java.util.List;

public class CoolAndSexyAdapter extends BaseAdapter<CoolInfo> {
    private Context context;

    public CoolAndSexyAdapter(Context context, List<CoolInfo> data) {
        super(context, data);
        this.context = context;
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_cool_and_sexy;
    }

    @Override
    public void bindItem(BaseViewHolder holder, int position, CoolInfo item) {
        TextView textView = holder.getView(R.id.tv_name);
        ImageView ivHead = holder.getView(R.id.iv_head);
        ImageView ivVip = holder.getView(R.id.iv_vip);
        UserInfo user = item.getUser();
        // Every view update happens inside this check, so a null user leaves the bound views
        // exactly as they were.
        if (user != null) {
            // Shield 1 or 2 with VIP shows the plain VIP icon instead of the metal shield. Shield
            // 3 with VIP shows ic_shield_gold_s. No recognised shield with vip other than 1 makes
            // the badge INVISIBLE, keeping its layout space.
            int shield = user.getShield();
            if (1 == shield) {
                //铜牌
                ivVip.setVisibility(View.VISIBLE);
                if (1 == user.getVip()) {
                    ivVip.setBackgroundResource(R.mipmap.ic_vip);
                } else {
                    ivVip.setBackgroundResource(R.mipmap.ic_shield_copper);
                }
            } else if (2 == shield) {
                //银牌
                ivVip.setVisibility(View.VISIBLE);
                if (1 == user.getVip()) {
                    ivVip.setBackgroundResource(R.mipmap.ic_vip);
                } else {
                    ivVip.setBackgroundResource(R.mipmap.ic_shield_silver);
                }
            } else if (3 == shield) {
                //金盾
                ivVip.setVisibility(View.VISIBLE);
                if (1 == user.getVip()) {
                    ivVip.setBackgroundResource(R.mipmap.ic_shield_gold_s);
                } else {
                    ivVip.setBackgroundResource(R.mipmap.ic_shield_gold);
                }
            } else if (1 == user.getVip()) {
                ivVip.setVisibility(View.VISIBLE);
                ivVip.setBackgroundResource(R.mipmap.ic_vip);
            } else {
                ivVip.setVisibility(View.INVISIBLE);
            }
            // The nickname goes in as plain text, not HTML.
            textView.setText(user.getNickname());
            //加载图片
            GlideUtils.loadRoundedImage(context, user.getAvatar_large(), ivHead, R.mipmap.ic_default_circle_head);
        }
    }
}
