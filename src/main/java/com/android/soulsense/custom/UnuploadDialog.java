/*
 * Builds and shows a confirmation dialog as soon as it is constructed, and only its delete and
 * cancel views close it.
 */
package com.android.soulsense.custom;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.android.soulsense.R;

public class UnuploadDialog implements View.OnClickListener {
    private TextView deleteText;
    private TextView titleText;
    private Dialog dialog;
    private Context context;

    public UnuploadDialog(Context context, DeleteListener listener) {
        this.context = context;
        this.listener = listener;
        // The dialog appears at construction, so callers do not call show themselves.
        show();
    }

    public void show() {
        LayoutInflater layoutLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialog = new Dialog(context, R.style.Dialog);
        View layout = layoutLayoutInflater.inflate(R.layout.layout_unupload_dialog, null);

        deleteText = (TextView) layout.findViewById(R.id.tv_delete);
        titleText = (TextView) layout.findViewById(R.id.tv_title);

        deleteText.setOnClickListener(this);
        layout.findViewById(R.id.tv_cancle).setOnClickListener(this);

        dialog.setContentView(layout);
        // Not cancelable, so the back key and outside touches leave it open.
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_delete:
                // There is no break: delete calls the listener, which is not null-checked here,
                // then falls through to the dismiss it shares with cancel.
                listener.onDelete();
            case R.id.tv_cancle:
                dialog.dismiss();
                break;
        }
    }
    private DeleteListener listener;
    public interface DeleteListener {
        void onDelete();
    }
}
