/*
 * A selection dialog with camera and photo rows plus a cancel row, whose texts and icons can be
 * replaced. onCreate looks up the rows, labels and icons during the first show.
 * setOptionListeners, setTexts and setIcons all depend on that, and setOptionListeners calls show
 * itself first. show sets up the window on each call for full width, a dimmed background, an
 * animation and cancel on outside touch.
 */
package com.android.soulsense.custom;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.soulsense.R;

public class VoiceDialog extends AlertDialog {
    private RelativeLayout cameraLayout;
    private RelativeLayout photoLayout;
    private RelativeLayout cancelLayout;
    private TextView cameraText, photoText, videoText;
    private ImageView photoIcon;
    private ImageView cameraIcon;

    public VoiceDialog(Context context) {
        super(context, R.style.select_dialog_style);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window dialogWindow = getWindow();
        setContentView(R.layout.layout_voice_pop);

        cameraLayout = (RelativeLayout) dialogWindow.findViewById(R.id.select_camera);
        photoLayout = (RelativeLayout) dialogWindow.findViewById(R.id.select_photo);
        cancelLayout = (RelativeLayout) dialogWindow.findViewById(R.id.select_cancel);

        cameraText = (TextView) dialogWindow.findViewById(R.id.tv_camera);
        photoText = (TextView) dialogWindow.findViewById(R.id.tv_photo);
        videoText = (TextView) dialogWindow.findViewById(R.id.tv_video);

        photoIcon = (ImageView) dialogWindow.findViewById(R.id.iv_photo);
        cameraIcon = (ImageView) dialogWindow.findViewById(R.id.iv_camera);

        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel only dismisses; no callback is made.
                dismiss();
            }
        });
    }

    @Override
    public void show() {
        // super.show comes first so onCreate has run before the window attributes below are
        // changed.
        super.show();
        Window dialogWindow = getWindow();
        dialogWindow.getAttributes().alpha = 1.0f;
        dialogWindow.getAttributes().dimAmount = 0.3f;
        dialogWindow.setWindowAnimations(R.style.select_dialog_animation_style);
        // This assignment replaces all existing flags with FLAG_DIM_BEHIND alone, and dimAmount
        // 0.3 sets how dark the background becomes.
        dialogWindow.getAttributes().flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        dialogWindow.getAttributes().x = 0;
        // The vertical offset equals the full screen height in pixels, for example 1920.
        dialogWindow.getAttributes().y = getScreenHeight(getContext());
        WindowManager.LayoutParams wl = getWindow().getAttributes();
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Pushes the shared attribute object, including the direct field edits above, to the
        // window.
        onWindowAttributesChanged(wl);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    /**
     * Note the argument order: photo first and camera second, the reverse of setTexts and
     * setIcons.
     */
    public void setOptionListeners(View.OnClickListener photoOnClick, View.OnClickListener
            cameraOnClick) {
        // The rows exist only after onCreate, so showing comes before the listeners are set.
        show();
        cameraLayout.setOnClickListener(cameraOnClick);
        photoLayout.setOnClickListener(photoOnClick);
    }

    /**
     * Returns the height of the default display in pixels, read from its DisplayMetrics.
     */
    private int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    /**
     * Needs onCreate to have run, for example after setOptionListeners, because before that the
     * text views are null. The arguments are string resource ids.
     */
    public void setTexts(@StringRes int cameraResId, @StringRes int photoResId) {
        cameraText.setText(cameraResId);
        photoText.setText(photoResId);
    }

    /**
     * Has the same precondition as setTexts. The camera id goes to the camera icon and the photo
     * id to the photo icon.
     */
    public void setIcons(@DrawableRes int cameraResId, @DrawableRes int photoResId) {
        photoIcon.setImageResource(photoResId);
        cameraIcon.setImageResource(cameraResId);
    }
}
