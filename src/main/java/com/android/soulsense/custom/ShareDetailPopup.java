/*
 * Shows a full-width popup at the bottom with four share items and a report item, each a quarter
 * of the screen wide. Share items whose apps ListUtil reports as not installed are hidden when the
 * view is built, and the report item always stays. Showing dims the host Activity window to 0.6
 * alpha, and the dismiss listener restores 1.0 however the popup closes. A tap highlights the item
 * and passes its view id to the listener. After 200 ms it resets every highlight and closes the
 * popup.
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.soulsense.R;
import com.android.soulsense.util.ListUtil;
import com.android.soulsense.util.ViewUtils;

public class ShareDetailPopup implements View.OnClickListener {
    private PopupWindow popupWindow;
    private Context context;
    private ShareDetailListener listener;

    public ShareDetailPopup(Context context, ShareDetailListener listener) {
        this.context = context;
        this.listener = listener;
        initView();
    }

    private void initView() {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_share_detail_pop, null);
        // The final true makes the popup focusable, so it receives key events such as the menu key
        // handled below.
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        // An empty bitmap drawable still counts as a background, which older platform levels need
        // before outside touches and the back key dismiss the popup.
        popupWindow.setBackgroundDrawable(new BitmapDrawable(context.getResources(), (Bitmap) null));
        popupWindow.setAnimationStyle(R.style.anim_menu_bottombar);
        // The content view must take focus in touch mode, or its key listener gets no events.
        popupWindow.getContentView().setFocusableInTouchMode(true);
        popupWindow.getContentView().setFocusable(true);
        popupWindow.getContentView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the first down event of the menu key closes the popup, and it is consumed
                // even when the popup is hidden. Other keys return false and keep their default
                // handling.
                if ((keyCode == KeyEvent.KEYCODE_MENU) && (event.getRepeatCount() == 0) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    if (popupWindow != null && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                    return true;
                }
                return false;
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Runs on every dismissal path (outside touch, menu key or the delayed close after
                // a tap), so the window does not stay dimmed.
                setWindowAlpha(1.0f);
            }
        });

        weixinBg = (ImageView) view.findViewById(R.id.iv_weixin_bg);
        friendBg = (ImageView) view.findViewById(R.id.iv_friend_bg);
        weiboBg = (ImageView) view.findViewById(R.id.iv_weibo_bg);
        qqBg = (ImageView) view.findViewById(R.id.iv_qq_bg);
        reportBg = (ImageView) view.findViewById(R.id.iv_report_bg);

        weixinText = (TextView) view.findViewById(R.id.tv_weixin);
        friendText = (TextView) view.findViewById(R.id.tv_friend);
        weiboText = (TextView) view.findViewById(R.id.tv_weibo);
        qqText = (TextView) view.findViewById(R.id.tv_qq);
        reportText = (TextView) view.findViewById(R.id.tv_report);

        View weixinItem = view.findViewById(R.id.fl_weixin);
        View friendItem = view.findViewById(R.id.fl_friend);
        View weiboItem = view.findViewById(R.id.fl_weibo);
        View qqItem = view.findViewById(R.id.fl_qq);
        View reportItem = view.findViewById(R.id.fl_report);

        // For example, a 1080 px screen gives each item 270 px.
        int screenWidth = ViewUtils.getScreenWidth(context);
        setItemWidth(weixinItem, screenWidth);
        setItemWidth(friendItem, screenWidth);
        setItemWidth(weiboItem, screenWidth);
        setItemWidth(qqItem, screenWidth);
        setItemWidth(reportItem, screenWidth);

        weixinItem.setOnClickListener(this);
        friendItem.setOnClickListener(this);
        weiboItem.setOnClickListener(this);
        qqItem.setOnClickListener(this);
        reportItem.setOnClickListener(this);

        // One install check controls two items, weixin and friend.
        if (!ListUtil.isWeixinInstalled(context)) {
            weixinItem.setVisibility(View.GONE);
            friendItem.setVisibility(View.GONE);
        }

        if (!ListUtil.isQqInstalled(context)) {
            qqItem.setVisibility(View.GONE);
        }

        if (!ListUtil.isWeiboInstalled(context)) {
            weiboItem.setVisibility(View.GONE);
        }

    }

    /**
     * Applied to all five items despite the parameter name. The division is truncated to an int.
     */
    private void setItemWidth(View weixinItem, int screenWidth) {
        weixinItem.getLayoutParams().width = (int) (screenWidth / 4.0);
    }

    public void show(View parent) {
        if (popupWindow != null) {
            // Dims first; the dismiss listener set in initView undoes it.
            setWindowAlpha(0.6f);
            popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        }
    }

    /**
     * Looked up in initView and used by onClick to highlight the tapped item and later reset all
     * five.
     */
    private TextView weixinText, friendText, weiboText, qqText, reportText;
    private ImageView weixinBg, friendBg, weiboBg, qqBg, reportBg;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_weixin:
                weixinText.setAlpha(1f);
                weixinBg.setVisibility(View.VISIBLE);
                break;
            case R.id.fl_friend:
                friendText.setAlpha(1f);
                friendBg.setVisibility(View.VISIBLE);
                break;
            case R.id.fl_weibo:
                weiboText.setAlpha(1f);
                weiboBg.setVisibility(View.VISIBLE);
                break;
            case R.id.fl_qq:
                qqText.setAlpha(1f);
                qqBg.setVisibility(View.VISIBLE);
                break;
            case R.id.fl_report:
                reportText.setAlpha(1f);
                reportBg.setVisibility(View.VISIBLE);
                break;
        }

        // The listener receives the raw view id, for example R.id.fl_report, and maps it to a
        // target itself.
        if (listener != null) {
            listener.onShareTo(v.getId());
        }

        // The 200 ms delay keeps the highlight visible briefly before the reset and dismissal. The
        // Handler binds to the calling thread's Looper, which is the main thread for clicks. If
        // the popup is not showing, the highlight stays set.
        if (popupWindow!=null&&popupWindow.isShowing()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    weixinText.setAlpha(0.6f);
                    weixinBg.setVisibility(View.INVISIBLE);
                    friendText.setAlpha(0.6f);
                    friendBg.setVisibility(View.INVISIBLE);
                    qqText.setAlpha(0.6f);
                    qqBg.setVisibility(View.INVISIBLE);
                    weiboText.setAlpha(0.6f);
                    weiboBg.setVisibility(View.INVISIBLE);
                    reportText.setAlpha(0.6f);
                    reportBg.setVisibility(View.INVISIBLE);
                    popupWindow.dismiss();
                }
            }, 200);
        }
    }

    /**
     * 设置窗口透明度
     */
    public void setWindowAlpha(float alpha) {
        // Casts the context to Activity, so a non-Activity context throws ClassCastException. The
        // edited attributes are written back so the window applies them.
        WindowManager.LayoutParams wl = ((Activity) context).getWindow().getAttributes();
        wl.alpha = alpha;
        ((Activity) context).getWindow().setAttributes(wl);
    }

    public interface ShareDetailListener {
        void onShareTo(int id);
    }
}
