/*
 * Binds a list of strings into item_report rows, showing each as plain text except the item at
 * position 4, whose tail is restyled.
 */
package com.android.soulsense.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.android.soulsense.R;
import com.android.soulsense.base.BaseAdapter;
import com.android.soulsense.base.BaseViewHolder;
import com.android.soulsense.util.ViewUtils;

import java.util.List;

public class ReportAdapter extends BaseAdapter<String> {

    private Context context;

    public ReportAdapter(Context context, List<String> data) {
        super(context, data);
        this.context = context;
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_report;
    }

    @Override
    public void bindItem(BaseViewHolder holder, int position, String item) {
        TextView tvName = (TextView)holder.getView(R.id.tv_name);

        // Only the fifth row is styled: characters from index 5 to the end get a 10dp absolute
        // text size and color_595959, so for "ABCDEFGH" only "FGH" changes, while the first five
        // keep the layout's style.
        if(position == 4) {
            SpannableString spanStr = new SpannableString(item);
            spanStr.setSpan(new AbsoluteSizeSpan(ViewUtils.dp2px(context, 10)),5, item.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanStr.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_595959)), 5, item.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvName.setText(spanStr);
        } else {
            tvName.setText(item);
        }
    }
}
