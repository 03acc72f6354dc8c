/*
 * Builds and immediately shows a non-cancelable confirmation dialog with a title, a confirm text
 * and a cancel text. It reports the user's choice through one of three callback interfaces. Each
 * constructor stores a single listener and then calls createDialog, so an instance reports through
 * only one interface and the other two listeners stay null. A tap on either text runs the matching
 * callback, if set, and then dismisses the dialog; showDialog opens the same dialog again later.
 */
package com.android.soulsense.custom;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.android.soulsense.R;

public class DeleteDialog implements View.OnClickListener {
    private Context context;
    private DeleteListener deleteListener;
    private TextView deleteText;
    private Dialog dialog;
    private TextView cancelText;
    private CancelListener cancelListener;
    private TextView titleText;
    private DismissListener dismissListener;

    public DeleteDialog(Context context, DeleteListener deleteListener) {
        this.context = context;
        this.deleteListener = deleteListener;
        createDialog();
    }

    public DeleteDialog(Context context, CancelListener cancelListener) {
        this.context = context;
        this.cancelListener = cancelListener;
        createDialog();
    }

    public DeleteDialog(Context context, DismissListener dismissListener) {
        this.context = context;
        this.dismissListener = dismissListener;
        createDialog();
    }

    /**
     * Inflates the layout, points both texts at this instance's onClick and shows the dialog at
     * once, so building the object is enough to display it and the text setters below change a
     * dialog already on screen. Because it is not cancelable, back presses and outside touches do
     * nothing, and the dialog closes only through the two texts or dismissDialog.
     */
    public void createDialog() {
        final LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialog = new Dialog(context, R.style.Dialog);
        View view = layoutInflater.inflate(R.layout.layout_delete_dialog, null);
        deleteText = (TextView) view.findViewById(R.id.tv_delete);
        titleText = (TextView) view.findViewById(R.id.tv_title);
        deleteText.setOnClickListener(this);
        cancelText = (TextView) view.findViewById(R.id.tv_cancle);
        cancelText.setOnClickListener(this);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.show();
    }


    public void showDialog() {
        if (dialog != null) {
            dialog.show();
        }
    }

    @Override
    public void onClick(View view) {
        // Only the delete text reaches deleteListener, while the cancel text reaches both
        // cancelListener and dismissListener; an instance built with a DismissListener therefore
        // just closes when delete is tapped.
        switch (view.getId()) {
            case R.id.tv_delete:
                if (deleteListener != null) {
                    deleteListener.onDelete();
                }
                dialog.dismiss();
                break;
            case R.id.tv_cancle:
                if (cancelListener != null) {
                    cancelListener.onCancel();
                }
                if (dismissListener != null){
                    dismissListener.onDismiss();
                }
                dialog.dismiss();
                break;
        }
    }

    public void setTitle(int titleResId){
        titleText.setText(titleResId);
    }

    public void setDeleteText(int deleteResId){
        deleteText.setText(deleteResId);
    }

    public void setTexts(int titleRes, int pos, int neg){
        titleText.setText(titleRes);
        deleteText.setText(pos);
        cancelText.setText(neg);
    }

    public void dismissDialog(){
        if (dialog != null){
            dialog.dismiss();
        }
    }

    public interface DeleteListener {
        void onDelete();
    }

    public interface CancelListener {
        void onCancel();
    }

    public interface DismissListener {
        void onDismiss();
    }
}
