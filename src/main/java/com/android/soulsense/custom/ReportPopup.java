/*
 * Bottom popup that lists report reasons in an LRecyclerView and passes the tapped reason to
 * ReportSelectListener. The constructor builds the window, the reason list and the adapter chain,
 * a ReportAdapter wrapped in an LRecyclerViewAdapter. updateReasons edits the reasons list in
 * place and notifies the adapter. show dims the host activity to 0.6 alpha and the dismiss
 * listener restores it to 1, so the context must be an Activity. A tap on a reason or on the
 * cancel view closes the window 200 ms later.
 */
package com.android.soulsense.custom;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.android.soulsense.R;
import com.android.soulsense.adapter.ReportAdapter;
import com.android.soulsense.custom.recycler.DividerDecoration;
import com.android.soulsense.custom.recycler.LRecyclerView;
import com.android.soulsense.custom.recycler.LRecyclerViewAdapter;
import com.android.soulsense.custom.recycler.NoBugLinearLayoutManager;
import com.android.soulsense.custom.recycler.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class ReportPopup implements View.OnClickListener {

    private Context context;
    private PopupWindow popup;
    private LRecyclerView reasonList;
    /**
     * Reason texts; the tapped item position indexes into this list.
     */
    private List<String> reasons;
    private ReportAdapter reportAdapter;
    private LRecyclerViewAdapter wrapperAdapter;
    private ReportSelectListener listener;


    public interface ReportSelectListener{
        void onReasonSelected(String reason);
    }

    public ReportPopup(Context context, ReportSelectListener listener) {
        this.context = context;
        this.listener = listener;

        initView();
    }

    private void initView() {

        LayoutInflater inflater = LayoutInflater.from(context);
        View convertView = inflater.inflate(R.layout.layout_report_pop, null);
        popup = new PopupWindow(convertView,
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        popup.setTouchable(true);
        // A touch outside the popup closes it, and that close also runs the dismiss listener.
        popup.setOutsideTouchable(true);
        // 设置弹出窗体的背景
        popup.setBackgroundDrawable(new BitmapDrawable(context.getResources(), (Bitmap) null));
        popup.setAnimationStyle(R.style.anim_menu_bottombar);
        popup.getContentView().setFocusableInTouchMode(true);
        popup.getContentView().setFocusable(true);
        convertView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (popup != null && popup.isShowing()) {
                        popup.dismiss();
                    }

                    return true;
                }

                return false;
            }
        });
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Every close, whatever its cause, brings the activity window back to full
                // opacity.
                setWindowAlpha(1f);
            }
        });
        reasonList = (LRecyclerView) convertView.findViewById(R.id.rv_msg);
        // initReasons must run before initList, which hands this list to the adapter.
        initReasons();
        initList();

        convertView.findViewById(R.id.tv_cancle).setOnClickListener(this);
    }

    private void initReasons() {
        reasons = new ArrayList<>();


        // Default five reasons, shown until updateReasons replaces them.
        reasons.add("垃圾广告");
        reasons.add("辣眼、土嗨等低俗内容");
        reasons.add("盗用他人作品");
        reasons.add("辱骂、诋毁、攻击等行为");
        reasons.add("违法行为\n(涉黄、赌博、政治、欺诈等)");
    }

    /**
     * Rebuilds the list as five entries: a first entry chosen by isBlack (cancel_blackout when
     * true, defriend when false), then four fixed reasons.
     */
    public void updateReasons(boolean isBlack){
        reasons.clear();
        if(isBlack){
            reasons.add(context.getResources().getString(R.string.cancel_blackout));
        }else{
            reasons.add(context.getResources().getString(R.string.defriend));

        }
        reasons.add("垃圾广告");
        reasons.add("恶意骚扰");
        reasons.add("辱骂、诋毁、攻击等行为");
        reasons.add("违法行为\n（涉黄、赌博、政治、欺诈等）");
        // Redraws the list after the in-place edits.
        reportAdapter.notifyDataSetChanged();
    }

    private void initList(){
        reportAdapter = new ReportAdapter(context, reasons);
        wrapperAdapter = new LRecyclerViewAdapter(reportAdapter);
        reasonList.setAdapter(wrapperAdapter);
        reasonList.setLayoutManager(new NoBugLinearLayoutManager(context));
        // Pull-to-refresh and load-more are off, so the list only shows its fixed entries.
        reasonList.setPullRefreshEnabled(false);
        reasonList.setLoadMoreEnabled(false);

        // One-pixel-density divider in colour color_131313 between reasons.
        DividerDecoration divider = new DividerDecoration.Builder(context)
                .height(R.dimen.dp_1)
                .color(R.color.color_131313)
                .build();
        reasonList.setHasFixedSize(true);
        reasonList.addItemDecoration(divider);
        // Reports the tapped reason and closes 200 ms later; with no listener a tap does nothing
        // and the popup stays open.
        wrapperAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if(listener != null){
                    listener.onReasonSelected(reasons.get(position));
                    if (popup != null && popup.isShowing()) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                popup.dismiss();
                            }
                        }, 200);
                    }
                }
            }
        });
    }


    public void show(View parent) {
        if (popup != null) {
            // The activity is dimmed before the popup appears; the dismiss listener undoes it.
            setWindowAlpha(0.6f);
            popup.showAtLocation(parent,
                    Gravity.BOTTOM, 0, 0);
        }
    }


    @Override
    public void onClick(View v) {
        v.getId();
        // The only view registered with this listener is the cancel view, which closes the popup
        // after 200 ms.
        if (popup != null && popup.isShowing()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    popup.dismiss();
                }
            }, 200);
        }
    }


    /**
     * Sets the alpha of the whole host activity window, for example 0.6 while showing and 1
     * afterwards; the attributes are written back so the change takes effect.
     */
    public void setWindowAlpha(float alpha) {
        WindowManager.LayoutParams params = ((Activity) context).getWindow().getAttributes();
        params.alpha = alpha;
        ((Activity) context).getWindow().setAttributes(params);
    }


}
