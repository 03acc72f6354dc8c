/*
 * Binds each comment row: the author's nickname, an optional reply target and the comment text are
 * joined into HTML and shown in one TextView, a badge shows shield level and membership, and the
 * avatar is loaded round. Tapping the avatar opens HomePageActivity for that user. Tapping the
 * text goes to commentListener with the row position when the author is the signed-in user, and to
 * userListener with the author's id otherwise.
 */
package com.android.soulsense.adapter;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.soulsense.R;
import com.android.soulsense.abs.PageSelectListener;
import com.android.soulsense.abs.StringSelectListener;
import com.android.soulsense.activity.HomePageActivity;
import com.android.soulsense.base.BaseAdapter;
import com.android.soulsense.base.BaseViewHolder;
import com.android.soulsense.modle.PgcCommentInfo;
import com.android.soulsense.util.ActivityLauncher;
import com.android.soulsense.util.AppPreferences;
import com.android.soulsense.util.GlideUtils;

import java.util.List;

public class PgcCommentAdapter extends BaseAdapter<PgcCommentInfo> {
    /**
     * Compared with each comment author's id in bindItem; it is not read again, so a later change
     * of signed-in user is not picked up by this adapter.
     */
    private String currentUserId;
    private PageSelectListener commentListener;
    private Context context;
    private StringSelectListener userListener;

    public PgcCommentAdapter(Context context, List<PgcCommentInfo> pgcCommentInfoList) {
        super(context, pgcCommentInfoList);
        this.context = context;
        this.currentUserId = AppPreferences.getInstance(this.context.getApplicationContext()).getUserId();
    }

    public void setCommentListener(PageSelectListener commentListener) {
        this.commentListener = commentListener;
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_comment;
    }

    @Override
    public void bindItem(BaseViewHolder holder, int position, PgcCommentInfo pgcCommentInfo) {
        TextView tv_content = (TextView) holder.getView(R.id.tv_comment);
        ImageView tv_head = (ImageView) holder.getView(R.id.iv_head);
        ImageView tv_vip = (ImageView) holder.getView(R.id.iv_vip);
        // Stays empty when the comment has no user, so the text then starts with the separator.
        String user_name = "";
        // 获取用户信息
        final PgcCommentInfo.UserBean user = pgcCommentInfo.getUser();
        if (user != null) {
            user_name = user.getNickname();
        }
        String commentContent = pgcCommentInfo.getContent();
        //获取回复人信息
        PgcCommentInfo.ReplyerBean replyer = pgcCommentInfo.getReplyer();
        String replyer_info;
        if (replyer != null) {
            String replyer_name = replyer.getNickname();
            // The names are plain and the reply word and content are grey. &nbsp; keeps the gaps,
            // because HTML collapses ordinary spaces.
            replyer_info = user_name + "&nbsp; <font color='#bcbcbc'>" + "回复" + "</font>" + "&nbsp; " + replyer_name + "&nbsp; <font color='#bcbcbc'>" + commentContent + "</font>";
        } else {
            // Without a reply target the text is only the author name followed by the grey
            // content.
            replyer_info = user_name + "&nbsp; <font color='#bcbcbc'>" + commentContent + "</font>";
        }
        //评论内容
        tv_content.setText(Html.fromHtml(replyer_info));
        if (user != null) {
            //盾
            int shield = user.getShield();
            // Shields 1 to 3 show the badge; any other value shows it only for members, which the
            // last branch below decides.
            if (1 == shield) {
                tv_vip.setVisibility(View.VISIBLE);
            } else if (2 == shield) {
                tv_vip.setVisibility(View.VISIBLE);
            } else if (3 == shield) {
                tv_vip.setVisibility(View.VISIBLE);
            } else {
                tv_vip.setVisibility(View.INVISIBLE);
            }
            //盾牌与会员图标
            if (1 == shield) {
                if (1 == user.getVip()) {
                    tv_vip.setBackgroundResource(R.mipmap.ic_vip);
                } else {
                    tv_vip.setBackgroundResource(R.mipmap.ic_shield_copper);
                }
            } else if (2 == shield) {
                if (1 == user.getVip()) {
                    tv_vip.setBackgroundResource(R.mipmap.ic_vip);
                } else {
                    tv_vip.setBackgroundResource(R.mipmap.ic_shield_silver);
                }
            } else if (3 == shield) {
                if (1 == user.getVip()) {
                    tv_vip.setBackgroundResource(R.mipmap.ic_shield_gold_s);
                } else {
                    tv_vip.setBackgroundResource(R.mipmap.ic_shield_gold);
                }
            } else {
                if (1 == user.getVip()) {
                    tv_vip.setVisibility(View.VISIBLE);
                    tv_vip.setBackgroundResource(R.mipmap.ic_vip);
                } else {
                    tv_vip.setVisibility(View.INVISIBLE);
                }
            }
            //加载头像
            GlideUtils.loadRoundedImage(context, user.getAvatar_large(), tv_head, R.mipmap.ic_default_circle_head);
            //跳转主页
            tv_head.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityLauncher.startActivityWithSerializable(context, HomePageActivity.class, "uid", user.getUser_id());
                }
            });
            // Own comments report the bound position, others report the author's id, and nothing
            // happens if the matching listener is unset.
            if (currentUserId.equals(user.getUser_id())) {
                //自己的评论
                tv_content.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (commentListener != null) {
                            commentListener.onPageSelected(position);
                        }
                    }
                });
            } else {
                //他人的评论
                tv_content.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (userListener != null) {
                            userListener.onStringSelected(user.getUser_id());
                        }
                    }
                });
            }
        } else {
            // No user: listeners left from a recycled row are cleared so taps on this row do
            // nothing.
            tv_vip.setVisibility(View.INVISIBLE);
            tv_head.setOnClickListener(null);
            tv_content.setOnClickListener(null);
        }

    }

    public void setUserListener(StringSelectListener userListener) {
        this.userListener = userListener;
    }
}
