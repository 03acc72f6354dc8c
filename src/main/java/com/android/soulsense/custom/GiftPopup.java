/*
 * Shows a bottom-anchored popup with a horizontal list of three gift icons and turns a tap on one
 * into a callback. The constructor inflates the layout, sets up the PopupWindow and fills the
 * list, so show and dismiss only toggle that one window. A tap clears every selection flag, marks
 * the tapped gift, redraws the list, and maps the small icon resource to a large icon and a text
 * that go to GiftSelectListener.
 */
package com.android.soulsense.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.android.soulsense.R;
import com.android.soulsense.adapter.GiftAdapter;
import com.android.soulsense.custom.recycler.NoBugLinearLayoutManager;
import com.android.soulsense.modle.GiftInfo;

import java.util.ArrayList;
import java.util.List;

public class GiftPopup {


    private Context context;
    private PopupWindow popup;
    private GiftSelectListener listener;
    private RecyclerView giftList;
    private GiftAdapter giftAdapter;
    private List<GiftInfo> gifts;
    /**
     * Small icon resource of the last tapped gift; the switch in the click handler picks the large
     * icon and text from it.
     */
    private int selectedResId;


    /**
     * Receives the large icon resource and the matching text for the tapped gift.
     */
    public interface GiftSelectListener{
        public void onGiftSelected(int resId,String content);
    }

    public GiftPopup(Context context, GiftSelectListener listener) {
        this.context = context;
        this.listener = listener;
        initPopup();
    }

    private void initPopup() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View convertView = inflater.inflate(R.layout.layout_gift_pop, null);
        // Focusable window that spans the full width and is as tall as its content.
        popup = new PopupWindow(convertView,
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        popup.setTouchable(true);
        popup.setOutsideTouchable(true);
        // 设置弹出窗体的背景
        popup.setBackgroundDrawable(new BitmapDrawable(context.getResources(), (Bitmap) null));
        popup.setAnimationStyle(R.style.anim_menu_bottombar);
        // The content view must be focusable to receive the key events handled below.
        popup.getContentView().setFocusableInTouchMode(true);
        popup.getContentView().setFocusable(true);
        convertView.setOnKeyListener(new View.OnKeyListener(){

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the first down event of the menu key is acted on; it is consumed even if
                // the window is already hidden, and other keys pass through.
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
        // Must be found before initGifts, which attaches the layout manager and adapter to this
        // view.
        giftList = (RecyclerView) convertView.findViewById(R.id.rv_card);

        initGifts();

    }

    public void show(View parent) {
        if (popup != null) {
            popup.showAtLocation(parent,
                    Gravity.BOTTOM, 0, 0);
        }
    }

    private void initGifts() {
        // Holds exactly the three gifts added below, all unselected at first.
        gifts = new ArrayList<>(3);
        GiftInfo givePartyLike = new GiftInfo(R.mipmap.ic_gift_666,false);
        GiftInfo givePartyCool = new GiftInfo(R.mipmap.ic_gift_cool,false);
        GiftInfo givePartyDis = new GiftInfo(R.mipmap.ic_gift_diss,false);
        gifts.add(givePartyLike);
        gifts.add(givePartyCool);
        gifts.add(givePartyDis);
        giftAdapter = new GiftAdapter(context, gifts);
        NoBugLinearLayoutManager linearLayoutManager = new NoBugLinearLayoutManager(context,LinearLayoutManager.HORIZONTAL,false);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        giftList.setLayoutManager(linearLayoutManager);

        giftList.setAdapter(giftAdapter);
        giftAdapter.setListener(new GiftAdapter.OnGiftClickListener() {
            @Override
            public void onGiftClick(View view, int position) {
                // Single selection: all flags are cleared before the tapped one is set, so at most
                // one gift is marked.
                for(int i = 0 ;i < gifts.size(); i++){
                    gifts.get(i).setSelected(false);
                }
                gifts.get(position).setSelected(true);
                // Redraws every item, since both the old and the new selection change.
                giftAdapter.notifyDataSetChanged();

                selectedResId = gifts.get(position).getResId();
                if(listener != null){
                    // Example: a tap on the first item reads ic_gift_666, so the listener gets
                    // ic_gift_big_666 and the give_666 string.
                    switch (selectedResId){
                        case R.mipmap.ic_gift_666:
                            listener.onGiftSelected(R.mipmap.ic_gift_big_666,context.getResources().getString(R.string.give_666));
                            break;
                        case R.mipmap.ic_gift_cool:
                            listener.onGiftSelected(R.mipmap.ic_gift_big_cool,context.getResources().getString(R.string.give_cool));

                            break;
                        case R.mipmap.ic_gift_diss:
                            listener.onGiftSelected(R.mipmap.ic_gift_big_diss,context.getResources().getString(R.string.give_diss));

                            break;
                    }
                }


            }
        });

    }

    /**
     * Closes the window; the list and its selection state stay as they were for the next show.
     */
    public void dismiss(){
        if(popup != null){
            popup.dismiss();
        }

    }
}
