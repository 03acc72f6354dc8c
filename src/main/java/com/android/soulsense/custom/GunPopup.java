/*
 * Covers the screen with a popup that ignores touches and hosts a MoneyGunView sized to the
 * display width. initPopup builds the window and the view once. show displays it centred and
 * restarts the view, dismiss hides it and stops the view, and startMoneyAnimation starts the view
 * without touching the window. The context must be an Activity, because it is cast to one for the
 * display size and the finishing check.
 */
package com.android.soulsense.custom;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.android.soulsense.R;
import com.android.soulsense.custom.money.MoneyGunView;

public class GunPopup {

    private PopupWindow popup;
    private Context context;
    private MoneyGunView moneyView;
    public GunPopup(Context context) {
        this.context = context;

        initPopup();
    }

    private void initPopup() {

        LayoutInflater inflater = LayoutInflater.from(context);
        View convertView = inflater.inflate(R.layout.layout_gun, null);
        popup = new PopupWindow(convertView,
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true);
        // Touches go to the window behind, so the animation overlays the screen without blocking
        // it.
        popup.setTouchable(false);
        // 设置弹出窗体的背景
        popup.setBackgroundDrawable(new BitmapDrawable(context.getResources(), (Bitmap) null));
        popup.getContentView().setFocusableInTouchMode(true);
        popup.getContentView().setFocusable(true);
        convertView.setOnKeyListener(new View.OnKeyListener(){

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

            }
        });

        LinearLayout container = (LinearLayout) convertView.findViewById(R.id.container);
        // Empties the container so the money view created below is its only child.
        container.removeAllViews();
        // Display width in pixels, handed to the money view so it can size itself to the screen.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        moneyView = new MoneyGunView(context,R.mipmap.ic_money_01,width);
        container.addView(moneyView);
        // Draws the view with no hardware or software layer.
        moneyView.setLayerType(View.LAYER_TYPE_NONE,null);

    }

    public void show(View parent) {
        // Skips showing while the activity is finishing, so no window is added to an activity that
        // is closing.
        if (popup == null || ((Activity) context).isFinishing()
                ) {
            return;
        }
        popup.showAtLocation(parent, Gravity.CENTER,
                0, 0);
        // The animation restarts after the window is up, so it begins while visible.
        moneyView.restart();
    }

    public void dismiss(){
        if(popup != null){
            popup.dismiss();

            // The view is stopped only when the window exists, together with the dismiss.
            moneyView.stop();
        }
    }

    public void startMoneyAnimation(){
        if(moneyView != null){
            moneyView.start();
        }
    }

}
