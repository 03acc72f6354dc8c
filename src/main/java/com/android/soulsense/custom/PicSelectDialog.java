/*
 * Bottom-sheet style dialog with two option rows and a cancel row. onCreate binds the rows and
 * makes cancel dismiss the dialog, and show sets dim, animation, position and full width each time
 * it appears. Callers use showWithListeners, which calls show first because the rows only exist
 * after onCreate runs during the first show. setLabels needs onCreate to have run for the same
 * reason.
 */
package com.android.soulsense.custom;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.soulsense.R;

public class PicSelectDialog extends AlertDialog{
	
	private RelativeLayout cameraRow, photoRow, cancelRow;
	private TextView cameraText,photoText;

	public PicSelectDialog(Context context) {
		super(context, R.style.select_dialog_style);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window m = this.getWindow();
        setContentView(R.layout.layout_pic_select_pop);

        // Rows are looked up in the window after setContentView has inflated the layout.
        cameraRow = (RelativeLayout) m.findViewById(R.id.select_camera);
        photoRow = (RelativeLayout) m.findViewById(R.id.select_photo);
        cancelRow = (RelativeLayout) m.findViewById(R.id.select_cancel);

        cameraText = (TextView) m.findViewById(R.id.tv_camera);
        photoText = (TextView) m.findViewById(R.id.tv_photo);
        cancelRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
    }

	@Override
	public void show() {
		super.show();
		Window m = this.getWindow();
        // Fully opaque dialog over a background dimmed to 30 percent.
        m.getAttributes().alpha = 1f;
        m.getAttributes().dimAmount = 0.3f;
		// 设置显示动画
		m.setWindowAnimations(R.style.select_dialog_animation_style);
		// Assignment replaces the whole flag set with the dim flag alone, which makes dimAmount
		// take effect.
		m.getAttributes().flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		m.getAttributes().x = 0;
		// Vertical offset equals the screen height in pixels, for example 1920 on a 1080 by 1920
		// display.
		m.getAttributes().y = getScreenHeight(getContext());

		android.view.WindowManager.LayoutParams params = getWindow()
				.getAttributes();
		params.width = LinearLayout.LayoutParams.MATCH_PARENT;
		params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		// Pushes the edited attributes, including the width and height just set, to the window.
		onWindowAttributesChanged(params);
		
		setCancelable(true);
		setCanceledOnTouchOutside(true);
	}

	/**
	 * Listeners are attached after show, because the row fields are null until onCreate has run.
	 */
	public void showWithListeners(View.OnClickListener cameraListener,View.OnClickListener photoListener){
		show();
		
		cameraRow.setOnClickListener(cameraListener);
		photoRow.setOnClickListener(photoListener);
	}

	/** 获得屏幕的高度 */
	private int getScreenHeight(Context context) {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(outMetrics);
		return outMetrics.heightPixels;
	}

	/**
	 * Takes string resource ids; calling it before the first show would hit null text views.
	 */
	public void setLabels(int one,int two){
		cameraText.setText(one);
		photoText.setText(two);
	}

}
