/*
 * Shows a full-width popup at the bottom with four share items, hiding those whose apps ListUtil
 * reports as not installed. When exactly two items remain visible, the content row gets 35 dp of
 * side padding. The video constructor swaps the header text before the view is built. Showing dims
 * the host Activity window to 0.6 alpha, and dismissal restores 1.0. A tap highlights the item,
 * hands its view id to the listener, then after 200 ms resets the highlights and closes the popup.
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

public class SharePopup implements View.OnClickListener {
    private PopupWindow popupWindow;
    private Context context;
    private TextView weixinText;
    private TextView friendText;
    private TextView weiboText;
    private TextView qqText;
    private ImageView weixinBg;
    private ImageView friendBg;
    private ImageView weiboBg;
    private ImageView qqBg;
    private boolean isVideo;
    private TextView shareToText;

    public SharePopup(Context context, ShareListener listener) {
        this.context = context;
        // The listener field is declared lower down but is assigned here, before initView runs.
        this.listener = listener;
        initView();
    }

    /**
     * isVideo must be set before initView, which reads it once to choose the header text. The
     * other constructor leaves it false.
     */
    public SharePopup(Context context, boolean isVideo, ShareListener listener) {
        this.context = context;
        this.listener = listener;
        this.isVideo = isVideo;
        initView();
    }

    private void initView() {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_share_pop, null);
        // The final true makes the popup focusable so the menu-key listener below receives events.
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        // An empty bitmap drawable still counts as a background, which older platform levels need
        // before outside touches and the back key dismiss the popup.
        popupWindow.setBackgroundDrawable(new BitmapDrawable(context.getResources(), (Bitmap) null));
        popupWindow.setAnimationStyle(R.style.anim_menu_bottombar);
        popupWindow.getContentView().setFocusableInTouchMode(true);
        popupWindow.getContentView().setFocusable(true);
        popupWindow.getContentView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the first down event of the menu key closes the popup, and it is consumed
                // even when the popup is hidden. Other keys return false.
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
                // Runs on every dismissal path, so the dim set in show is always undone.
                setWindowAlpha(1f);
            }
        });

        weixinBg = (ImageView) view.findViewById(R.id.iv_weixin_bg);
        friendBg = (ImageView) view.findViewById(R.id.iv_friend_bg);
        weiboBg = (ImageView) view.findViewById(R.id.iv_weibo_bg);
        qqBg = (ImageView) view.findViewById(R.id.iv_qq_bg);

        weixinText = (TextView) view.findViewById(R.id.tv_weixin);
        friendText = (TextView) view.findViewById(R.id.tv_friend);
        weiboText = (TextView) view.findViewById(R.id.tv_weibo);
        qqText = (TextView) view.findViewById(R.id.tv_qq);
        shareToText = (TextView) view.findViewById(R.id.tv_share_to);

        View weixinItem = view.findViewById(R.id.fl_weixin);
        View friendItem = view.findViewById(R.id.fl_friend);
        View weiboItem = view.findViewById(R.id.fl_weibo);
        View qqItem = view.findViewById(R.id.fl_qq);
        View contentLayout = view.findViewById(R.id.ll_contant);

        weixinItem.setOnClickListener(this);
        friendItem.setOnClickListener(this);
        weiboItem.setOnClickListener(this);
        qqItem.setOnClickListener(this);
        // Changes only the header text; item layout is the same for both modes.
        if (isVideo) {
            shareToText.setText(R.string.share_video);
        }
        // One check hides both the weixin and the friend items.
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
        // Counts the items still VISIBLE after the install checks. For example, if weixin is
        // installed but qq and weibo are not, weixin and friend remain, the count is 2 and padding
        // is added. With all four installed the count is 4 and there is no padding.
        int count = 0;
        count = weixinItem.getVisibility() == View.VISIBLE ? count + 1 : count;
        count = friendItem.getVisibility() == View.VISIBLE ? count + 1 : count;
        count = weiboItem.getVisibility() == View.VISIBLE ? count + 1 : count;
        count = qqItem.getVisibility() == View.VISIBLE ? count + 1 : count;
        if (count == 2) {
            // dp2px converts 35 dp to pixels for the left and right sides; top and bottom stay 0.
            contentLayout.setPadding(ViewUtils.dp2px(context, 35), 0, ViewUtils.dp2px(context, 35), 0);
        }
    }

    private ShareListener listener;

    public void show(View parent) {
        if (popupWindow != null) {
            // Dims first; the dismiss listener set in initView undoes it.
            setWindowAlpha(0.6f);
            popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        }
    }

    @Override
    public void onClick(View v) {
        // Highlights the tapped item with full text alpha and its background image shown.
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
        }

        // The listener receives the raw view id, such as R.id.fl_qq, and maps it to a target
        // itself.
        if (listener != null) {
            listener.onShareTo(v.getId());
        }

        // The 200 ms delay keeps the highlight visible before all four items are reset and the
        // popup closes. The Handler binds to the calling thread's Looper. If the popup is not
        // showing, the highlight stays.
        if (popupWindow != null && popupWindow.isShowing()) {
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

    public interface ShareListener {
        void onShareTo(int id);
    }
}
