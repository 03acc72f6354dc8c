/*
 * Renders each chat row into one ColorTextView in one of three forms: a run of segments styled
 * alternately, the raw content id, or a welcome line built from the user name and parsed as HTML.
 */
package com.android.soulsense.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;

import com.android.soulsense.R;
import com.android.soulsense.base.BaseAdapter;
import com.android.soulsense.base.BaseViewHolder;
import com.android.soulsense.custom.ColorTextView;
import com.android.soulsense.modle.ChatInfo;
import com.android.soulsense.util.TextFormatUtils;
import com.android.soulsense.util.ViewUtils;
import com.android.soulsense.util.ListUtil;

import java.util.List;

public class ChatAdapter extends BaseAdapter<ChatInfo> {

    private Context context;
    public ChatAdapter(Context context, List<ChatInfo> data) {
        super(context, data);
        this.context=context;
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_chat;
    }

    @Override
    public void bindItem(BaseViewHolder holder, int position, ChatInfo entity) {
        final ColorTextView tvDesc = holder.getView(R.id.tv_desc);
        List<String> contents=entity.getCotentList();
        if(ListUtil.isNotEmpty(contents))
        {
            // Segments alternate style by index: even ones use color_bdbdbd at 11dp and odd ones
            // color_ff5f5f at 12dp, so in [name, action, target] the name and target look alike.
            for (int i=0;i<contents.size();i++){
                if(i%2==0)
                {
                    tvDesc. addColorResSpan(contents.get(i), R.color.color_bdbdbd,ViewUtils.dp2px(context,11));
                }else {
                    tvDesc. addColorResSpan(contents.get(i), R.color.color_ff5f5f,ViewUtils.dp2px(context,12));
                }
            }
            // rebuild runs once, after every segment has been added.
            tvDesc.rebuild();

        }
        else if(TextUtils.isEmpty(entity.getUserName()))
        {
            // With no segments and no user name, the row shows the content id as it is.
            tvDesc.setText(entity.getCotentId());
        }
        else{
                    // Otherwise the user name goes into the welcome text, which is parsed as HTML
                    // so its markup is applied.
                    tvDesc.setText(Html.fromHtml(TextFormatUtils.buildWelcomeText(context,entity.getUserName())));
        }
    }
}
