/*
 * Binds notification rows: the sender's name, time, badge and avatar, a message line whose text
 * and colours depend on the notification type, and a preview of the related post as its first
 * thumbnail or its text. Tapping the avatar opens the sender's home page. The sender must be
 * non-null, since its name, badge and avatar are read without a check. The description view's
 * original gravity is kept in a view tag, so recycled rows can undo the centring used for deleted
 * posts.
 */
package com.android.soulsense.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.soulsense.R;
import com.android.soulsense.activity.HomePageActivity;
import com.android.soulsense.base.BaseAdapter;
import com.android.soulsense.base.BaseViewHolder;
import com.android.soulsense.modle.CardInfo;
import com.android.soulsense.modle.NotifInfo;
import com.android.soulsense.modle.UserInfo;
import com.android.soulsense.util.ActivityLauncher;
import com.android.soulsense.util.GlideUtils;

import java.util.List;

public class MessageAdapter extends BaseAdapter<NotifInfo> {
    private Context context;

    public MessageAdapter(Context context, List<NotifInfo> data) {
        super(context, data);
        this.context = context;
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_message;
    }

    @Override
    public void bindItem(BaseViewHolder holder, int position, final NotifInfo item) {
        ImageView ivHead = holder.getView(R.id.iv_head);
        ImageView ivPic = holder.getView(R.id.iv_pic);
        TextView tvName = holder.getView(R.id.tv_name);
        TextView tvMsg = holder.getView(R.id.tv_msg);
        TextView tvDesc = holder.getView(R.id.tv_desc);
        TextView tvTime = holder.getView(R.id.tv_time);
        final ImageView ivVip = holder.getView(R.id.iv_vip);
        final UserInfo fromUser = item.getFrom_user();
        tvName.setText(fromUser.getNickname());
        tvTime.setText(item.getDatetime());
        ivHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //主页
                ActivityLauncher.startActivityWithSerializable(context, HomePageActivity.class, "uid", item.getFrom_user_id());
            }
        });
        // Types 3, 4 and 5 show fixed strings, and types 1 and 2 show the comment text. Type 6
        // shows the content over several lines, and any other type shows the content. Each branch
        // sets colour and background, since a recycled row may still carry the deleted-comment
        // styling.
        if (item.getType() == 3) {
            tvMsg.setText(R.string.think_you_are_cool);
            tvMsg.setTextColor(context.getResources().getColor(R.color.color_bebebe));
            tvMsg.setBackground(null);
        } else if (item.getType() == 4) {
            tvMsg.setText(R.string.think_you_are_sexy);
            tvMsg.setTextColor(context.getResources().getColor(R.color.color_bebebe));
            tvMsg.setBackground(null);
        } else if (item.getType() == 5) {
            tvMsg.setText(R.string.starting_attention_you);
            tvMsg.setTextColor(context.getResources().getColor(R.color.color_bebebe));
            tvMsg.setBackground(null);
        } else if (item.getType() == 1 || item.getType() == 2) {
            NotifInfo.Comment comment = item.getComment();
            // A null comment on a comment notification shows the deleted notice with its own text
            // and background colours.
            if (comment == null) {
                tvMsg.setText(R.string.comment_has_been_deleted);
                tvMsg.setTextColor(context.getResources().getColor(R.color.color_909090));
                tvMsg.setBackgroundColor(context.getResources().getColor(R.color.color_363636));
            } else {
                tvMsg.setText(comment.getContent());
                tvMsg.setTextColor(context.getResources().getColor(R.color.color_bebebe));
                tvMsg.setBackground(null);
            }
        } else if (item.getType() == 6) {
            tvMsg.setText(item.getContent());
            // Type 6 content may wrap onto several lines, up to 100 ems wide.
            tvMsg.setMaxEms(100);
            tvMsg.setSingleLine(false);
            tvMsg.setTextColor(context.getResources().getColor(R.color.color_bebebe));
            tvMsg.setBackground(null);
        } else {
            tvMsg.setText(item.getContent());
            tvMsg.setTextColor(context.getResources().getColor(R.color.color_bebebe));
            tvMsg.setBackground(null);
        }
        // Shield 1 or 2 with VIP shows the VIP icon instead of copper or silver. Shield 3 with VIP
        // shows ic_shield_gold_s. Otherwise the metal shield, the VIP icon or a hidden badge is
        // shown.
        int shield = fromUser.getShield();
        if (1 == shield) {
            //铜牌
            ivVip.setVisibility(View.VISIBLE);
            if (1 == fromUser.getVip()) {
                ivVip.setBackgroundResource(R.mipmap.ic_vip);
            } else {
                ivVip.setBackgroundResource(R.mipmap.ic_shield_copper);
            }
        } else if (2 == shield) {
            //银牌
            ivVip.setVisibility(View.VISIBLE);
            if (1 == fromUser.getVip()) {
                ivVip.setBackgroundResource(R.mipmap.ic_vip);
            } else {
                ivVip.setBackgroundResource(R.mipmap.ic_shield_silver);
            }
        } else if (3 == shield) {
            //金盾
            ivVip.setVisibility(View.VISIBLE);
            if (1 == fromUser.getVip()) {
                ivVip.setBackgroundResource(R.mipmap.ic_shield_gold_s);
            } else {
                ivVip.setBackgroundResource(R.mipmap.ic_shield_gold);
            }
        } else if (1 == fromUser.getVip()) {
            ivVip.setVisibility(View.VISIBLE);
            ivVip.setBackgroundResource(R.mipmap.ic_vip);
        } else {
            ivVip.setVisibility(View.INVISIBLE);
        }
        //加载图片
        GlideUtils.loadRoundedImage(context, fromUser.getAvatar_large(), ivHead, R.mipmap.ic_default_circle_head);
        CardInfo post = item.getPost();
        if (post != null) {
            // Only the first thumbnail is shown. A null or empty list falls through to the text
            // preview.
            if (post.getThumbList() != null && post.getThumbList().size() > 0) {
                //图片
                GlideUtils.loadImageWithPlaceholder(context, post.getThumbList().get(0), ivPic, R.mipmap.ic_default_bg);
                ivPic.setVisibility(View.VISIBLE);
                tvDesc.setVisibility(View.INVISIBLE);
            } else {
                //文本
                ivPic.setVisibility(View.INVISIBLE);
                tvDesc.setVisibility(View.VISIBLE);
                // Restores the gravity saved when this view last showed the deleted notice. The
                // tag is keyed by the view's own id.
                if (tvDesc.getTag(R.id.tv_desc) != null) {
                    tvDesc.setGravity((Integer) tvDesc.getTag(R.id.tv_desc));
                }
                tvDesc.setText(post.getContent());
            }
        } else {
            //已删除
            ivPic.setVisibility(View.INVISIBLE);
            // With no post, types 5 and 6 show no description, and every other type shows the
            // centred deleted notice.
            if (item.getType() == 6 || item.getType() == 5) {
                tvDesc.setVisibility(View.INVISIBLE);
            } else {
                tvDesc.setVisibility(View.VISIBLE);
                // The original gravity is saved only once, so later deleted-post binds do not
                // overwrite it with CENTER.
                if (tvDesc.getTag(R.id.tv_desc) == null) {
                    tvDesc.setTag(R.id.tv_desc, tvDesc.getGravity());
                }
                tvDesc.setGravity(Gravity.CENTER);
                tvDesc.setText(R.string.already_delete);
            }
        }
    }
}
