/*
 * Binds each comment row: a badge from the author's shield level and VIP flag, a rounded avatar
 * that opens the author's home page, and one text line built as HTML from the author name, an
 * optional reply target and the content. The current user's id is read from AppPreferences once,
 * in the constructor. It decides what a tap on the text does: your own comments go to the
 * PageSelectListener with their position, and anyone else's open a reply to that author in the
 * hosting CardDetailActivity. Rows with no author reset the badge, the avatar and both click
 * handlers.
 */
package com.android.soulsense.adapter;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.soulsense.R;
import com.android.soulsense.abs.PageSelectListener;
import com.android.soulsense.activity.CardDetailActivity;
import com.android.soulsense.activity.HomePageActivity;
import com.android.soulsense.base.BaseAdapter;
import com.android.soulsense.base.BaseViewHolder;
import com.android.soulsense.modle.CommentInfo;
import com.android.soulsense.modle.UserInfo;
import com.android.soulsense.util.ActivityLauncher;
import com.android.soulsense.util.AppPreferences;
import com.android.soulsense.util.GlideUtils;

import java.util.List;

/**
 * setClickListener can be called before or after rows are bound, because the text click handler
 * reads the clickListener field at tap time.
 */
public class CommentAdapter extends BaseAdapter<CommentInfo> {
    private Context context;
    private PageSelectListener clickListener;
    /**
     * Cached once at construction, so a later change to the stored user id does not reach rows
     * bound by this instance.
     */
    private String currentUserId;

    public CommentAdapter(Context context, List<CommentInfo> data) {
        super(context, data);
        this.context = context;
        currentUserId = AppPreferences.getInstance(this.context.getApplicationContext()).getUserId();
    }

    public void setClickListener(PageSelectListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_comment;
    }

    @Override
    public void bindItem(BaseViewHolder holder, final int position, CommentInfo item) {
        TextView textView = holder.getView(R.id.tv_comment);
        ImageView ivHead = holder.getView(R.id.iv_head);
        ImageView ivVip = holder.getView(R.id.iv_vip);
        String userName = "";
        final UserInfo user = item.getUser();
        if (user != null) {
            // Badge rule: shield 1 or 2 shows the plain VIP icon for VIP users and the copper or
            // silver shield otherwise. Shield 3 shows a VIP variant of the gold shield. Any other
            // shield shows the VIP icon, or hides the badge for non-VIP users while keeping its
            // space. Example: shield 3 with vip 1 gives ic_shield_gold_s.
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
            //加载头像
            GlideUtils.loadRoundedImage(context, user.getAvatar_large(), ivHead, R.mipmap.ic_default_circle_head);
            ivHead.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //主页
                    ActivityLauncher.startActivityWithSerializable(context, HomePageActivity.class, "uid", user.getUser_id());
                }
            });
            // currentUserId is the receiver of equals, so it must be non-null here. Both branches
            // set a listener, which replaces whatever a recycled row still held.
            if (currentUserId.equals(user.getUser_id())) {
                //如果是当前用户
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (clickListener != null) {
                            clickListener.onPageSelected(position);
                        }
                    }
                });
            } else {
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((CardDetailActivity) context).openCommentWithReply(user.getUser_id());
                    }
                });
            }
            // userName is filled only when an author exists. Otherwise it stays empty and the
            // rendered line starts with the spacer.
            userName = user.getNickname();
        } else {
            // Clearing both handlers stops a recycled row from opening or replying to the previous
            // author.
            ivVip.setVisibility(View.INVISIBLE);
            GlideUtils.loadRoundedImage(context, null, ivHead, R.mipmap.ic_default_circle_head);
            ivHead.setOnClickListener(null);
            textView.setOnClickListener(null);
        }
        String content = item.getContent();
        UserInfo reply_user = item.getReply_user();
        // Example: author A replying to B with content C renders as A, the greyed reply word, B,
        // then greyed C, each part separated by a non-breaking space.
        if (reply_user != null) {
            String replyUserName = reply_user.getNickname();
            // Names keep the default text color while the reply word and the content are greyed.
            // The &nbsp; entities keep the spacing, which HTML would otherwise collapse.
            textView.setText(Html.fromHtml(userName + "&nbsp; " + "<font color='#bcbcbc'>回复</font>&nbsp; " + replyUserName + "&nbsp; " + "<font color='#bcbcbc'>" + content + "</font>"));
        } else {
            // Without a reply target the line is just the author name, a spacer and the greyed
            // content.
            textView.setText(Html.fromHtml(userName + "&nbsp; " + "<font color='#bcbcbc'>" + content + "</font>"));
        }
    }
}
