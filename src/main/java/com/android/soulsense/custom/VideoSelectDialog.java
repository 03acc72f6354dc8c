/*
 * A selection dialog with camera, photo and video rows plus a cancel row. onCreate inflates the
 * layout and finds the rows during the first show, so setOptionListeners shows the dialog before
 * wiring its three listeners. show sets up the window on each call for full width, a dimmed
 * background, an animation and cancel on outside touch. The cancel row dismisses the dialog and
 * records an analytics event.
 */
package com.android.soulsense.custom;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.soulsense.R;
import com.umeng.analytics.MobclickAgent;

public class VideoSelectDialog extends AlertDialog {
    private RelativeLayout cameraLayout;
    private RelativeLayout photoLayout;
    private RelativeLayout videoLayout;
    private RelativeLayout cancelLayout;
    private TextView cameraText, photoText, videoText;

    public VideoSelectDialog(Context context) {
        super(context, R.style.select_dialog_style);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window dialogWindow = getWindow();
        setContentView(R.layout.layout_video_select_pop);

        cameraLayout = (RelativeLayout) dialogWindow.findViewById(R.id.select_camera);
        photoLayout = (RelativeLayout) dialogWindow.findViewById(R.id.select_photo);
        videoLayout = (RelativeLayout) dialogWindow.findViewById(R.id.select_video);
        cancelLayout = (RelativeLayout) dialogWindow.findViewById(R.id.select_cancel);

        cameraText = (TextView) dialogWindow.findViewById(R.id.tv_camera);
        photoText = (TextView) dialogWindow.findViewById(R.id.tv_photo);
        videoText = (TextView) dialogWindow.findViewById(R.id.tv_video);

        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                // Logs the "ugc_click_cancel" event through MobclickAgent after dismissing.
                MobclickAgent.onEvent(getContext(), "ugc_click_cancel");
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
        // This assignment replaces all existing flags with FLAG_DIM_BEHIND alone, which with
        // dimAmount 0.3 darkens what lies behind.
        dialogWindow.getAttributes().flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        dialogWindow.getAttributes().x = 0;
        // The vertical offset equals the full screen height in pixels, for example 1920.
        dialogWindow.getAttributes().y = getScreenHeight(getContext());
        WindowManager.LayoutParams wl = getWindow().getAttributes();
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Pushes the attribute object to the window. The direct field edits above modify this same
        // object, so they are applied here too.
        onWindowAttributesChanged(wl);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    public void setOptionListeners(View.OnClickListener cameraOnClick, View.OnClickListener photoOnClick, View.OnClickListener
            videoOnClick) {
        // Must come first, because the option rows are null until onCreate runs during the first
        // show.
        show();
        cameraLayout.setOnClickListener(cameraOnClick);
        photoLayout.setOnClickListener(photoOnClick);
        videoLayout.setOnClickListener(videoOnClick);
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
}
