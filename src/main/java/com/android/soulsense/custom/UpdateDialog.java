/*
 * Shows a cancelable update dialog as soon as it is built, and setItems then inserts description
 * rows at the top of its inflated container. The update icon calls onUpdate and closes the dialog.
 * The next icon closes it without a callback, and the back key closes it and calls onDismiss.
 */
package com.android.soulsense.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.soulsense.R;
import com.android.soulsense.util.ListUtil;
import com.android.soulsense.util.ViewUtils;

import java.util.List;

public class UpdateDialog implements View.OnClickListener {
    private LinearLayout itemContainer;
    private ImageView nextIcon;
    private Context context;
    private Dialog dialog;

    public UpdateDialog(Context context, UpdateListener listener) {
        this.context = context;
        this.listener = listener;
        // Shown immediately; rows added later through setItems still appear because they go into
        // the container already set as content.
        show();
    }

    public void show() {
        LayoutInflater layoutLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialog = new Dialog(context, R.style.Dialog);
        itemContainer = (LinearLayout) layoutLayoutInflater.inflate(R.layout.layout_update_dialog, null);

        nextIcon = (ImageView) itemContainer.findViewById(R.id.iv_next);

        itemContainer.findViewById(R.id.iv_update).setOnClickListener(this);
        nextIcon.setOnClickListener(this);

        dialog.setContentView(itemContainer);
        dialog.setCancelable(true);
        dialog.show();
        // On back-key down the dialog is dismissed and onDismiss fires. Returning false leaves the
        // default back handling in place.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    UpdateDialog.this.dialog.dismiss();
                    if(listener != null){
                        listener.onDismiss();
                    }
                }
                return false;
            }
        });
    }

    public void setItems(List<String> description) {
        // Nothing is added when ListUtil.isNotEmpty rejects the list. A second call inserts its
        // rows ahead of those from the first.
        if (ListUtil.isNotEmpty(description)) {
            for (int i = 0; i < description.size(); i++) {
                addItem(description.get(i), i);
            }
        }
    }

    private void addItem(String description, int index) {
        View descriptionView = LayoutInflater.from(context).inflate(R.layout.layout_update_item, null);
        TextView descriptionText = (TextView) descriptionView.findViewById(R.id.tv_desc);
        descriptionText.setText(description);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The first row gets a 107 dp top margin and later rows get 15 dp, both converted to
        // pixels.
        if (index == 0) {
            layoutParams.setMargins(0, ViewUtils.dp2px(context, 107), 0, 0);
        } else {
            layoutParams.setMargins(0, ViewUtils.dp2px(context, 15), 0, 0);
        }
        descriptionView.setLayoutParams(layoutParams);
        // Row i goes to child position i, so rows keep list order and sit before the layout's own
        // children. For example, three items take positions 0, 1 and 2.
        itemContainer.addView(descriptionView, index);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Closes without notifying the listener.
            case R.id.iv_next:
                dialog.dismiss();
                break;
            case R.id.iv_update:
                // onUpdate runs before the dialog is dismissed.
                if(listener != null){
                    listener.onUpdate();
                }
                dialog.dismiss();
                break;
        }
    }

    private UpdateListener listener;

    public interface UpdateListener {
        void onUpdate();
        void onDismiss();
    }
}
