/*
 * Binds user search results into rows showing avatar, nickname, fan count and a sex icon. The
 * signed-in user's id is read from AppPreferences once, at construction, and each row is compared
 * against it. Other users get a sex icon that opens a chat with them when tapped, while the user's
 * own entry has the icon hidden.
 */
package com.android.soulsense.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.soulsense.R;
import com.android.soulsense.base.BaseAdapter;
import com.android.soulsense.base.BaseViewHolder;
import com.android.soulsense.modle.SearchUserInfo;
import com.android.soulsense.util.ActivityLauncher;
import com.android.soulsense.util.AppPreferences;
import com.android.soulsense.util.GlideUtils;

import java.util.List;

public class SearchAdapter extends BaseAdapter<SearchUserInfo> {

    private int selectedIndex;
    private Context context;
    private String currentUserId;

    public void setSelectedIndex(int selectedIndex){
        this.selectedIndex = selectedIndex;
    }

    public SearchAdapter(Context context, List<SearchUserInfo> data) {
        super(context, data);
        this.context = context;
        AppPreferences preferences = AppPreferences.getInstance(this.context.getApplicationContext());
        // Read only once, here; rows bound later still compare against this value even if the
        // stored id changes afterwards.
        currentUserId = preferences.getUserId();
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_search_user;
    }

    @Override
    public void bindItem(BaseViewHolder holder, int position, final SearchUserInfo info) {
        ImageView ivHead = (ImageView)holder.getView(R.id.iv_head);
        TextView tvName = (TextView)holder.getView(R.id.tv_name);
        TextView tvFans = (TextView)holder.getView(R.id.tv_fans_num);
        ImageView ivSex = (ImageView)holder.getView(R.id.iv_sex);
        TextView tvFollow = (TextView)holder.getView(R.id.tv_follow);

        tvName.setText(info.getNickname());
        tvFans.setText(info.getFan_cnt());

        if(!currentUserId.equals(info.getUser_id())) {//如果不是本人
            ivSex.setVisibility(View.VISIBLE);
            // The sex code is compared as a string: "1" picks the boy icon, "2" the girl icon, and
            // anything else, including null, the unknown icon; putting the constant first avoids
            // calling equals on null.
            if("1".equals(info.getSex())) {
                ivSex.setImageResource(R.mipmap.ic_search_user_boy);
            } else if("2".equals(info.getSex())) {
                ivSex.setImageResource(R.mipmap.ic_search_user_girl);
            } else {
                ivSex.setImageResource(R.mipmap.ic_search_user_unknown);
            }

            // A new listener is set on every bind, so a recycled row always opens a chat with the
            // user it currently shows; the two trailing zeros are passed to ActivityLauncher as
            // they are.
            ivSex.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityLauncher.startChatActivity(context, info.getUser_id(), info.getNickname(),
                            info.getAvatar_large(), 0, 0);
                }
            });
        } else {
            ivSex.setVisibility(View.GONE);
        }

        GlideUtils.loadCircleImage(context, info.getAvatar_large(), ivHead, R.mipmap.ic_default_circle_head);
    }
}
