/*
 * Builds a bottom-anchored dialog in code: a confirm button above three NumberPicker wheels for
 * year (1900 to the current year), month (1 to 12) and day. Changes to year or month, and every
 * setDate call, rerun updateDays so the day wheel's top matches the chosen month. Confirming turns
 * the three values into a Date at midnight, passes it to the listener if one is set, and
 * dismisses. The constructor starts the wheels at today.
 */
package com.android.soulsense.custom.pickerview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.Date;

/**
 * A wheel date picker shown at the bottom of the screen: year, month and day wheels and a confirm
 * button that hands the date to the listener.
 */
public class DatePickerView {

    public enum PickerType {
        YEAR_MONTH_DAY
    }

    public interface OnDateSelectListener {
        void onDateSelected(Date date);
    }

    private static final int MIN_YEAR = 1900;

    private final Dialog dialog;
    private final NumberPicker yearPicker;
    private final NumberPicker monthPicker;
    private final NumberPicker dayPicker;
    private final float density;
    private OnDateSelectListener listener;

    public DatePickerView(Context context, PickerType type) {
        density = context.getResources().getDisplayMetrics().density;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        Button confirm = new Button(context);
        confirm.setText("确定");
        LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        confirmParams.gravity = Gravity.END;
        root.addView(confirm, confirmParams);

        LinearLayout wheels = new LinearLayout(context);
        wheels.setOrientation(LinearLayout.HORIZONTAL);
        yearPicker = new NumberPicker(context);
        monthPicker = new NumberPicker(context);
        dayPicker = new NumberPicker(context);
        // The year range ends at the year the picker is built in.
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        yearPicker.setMinValue(MIN_YEAR);
        yearPicker.setMaxValue(thisYear);
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        dayPicker.setMinValue(1);
        dayPicker.setMaxValue(31);
        NumberPicker[] pickers = {yearPicker, monthPicker, dayPicker};
        for (NumberPicker picker : pickers) {
            // Keeps each wheel's inner text field from taking focus, so values are chosen by
            // scrolling rather than typing.
            picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            // Zero width with weight 1 splits the row into three equal columns.
            wheels.addView(picker, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        NumberPicker.OnValueChangeListener fixDays = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateDays();
            }
        };
        yearPicker.setOnValueChangedListener(fixDays);
        monthPicker.setOnValueChangedListener(fixDays);
        root.addView(wheels, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                // clear() drops the current time so the Date falls at midnight of the chosen day;
                // Calendar months start at 0, hence the -1.
                calendar.clear();
                calendar.set(yearPicker.getValue(), monthPicker.getValue() - 1, dayPicker.getValue());
                if (listener != null) {
                    listener.onDateSelected(calendar.getTime());
                }
                dismiss();
            }
        });
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        setDate(new Date());
    }

    /**
     * Example: with 31 March showing, switching to February 2024 sets the maximum to 29, and
     * NumberPicker itself lowers the day from 31 to 29.
     */
    private void updateDays() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        // Day 1 keeps the set date valid in every month.
        calendar.set(yearPicker.getValue(), monthPicker.getValue() - 1, 1);
        dayPicker.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    public void setDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // setValue does not fire the value-change listener, so the day range is refreshed by hand,
        // before the day is set, so that a 31st is not cut down by a shorter previous month.
        yearPicker.setValue(calendar.get(Calendar.YEAR));
        monthPicker.setValue(calendar.get(Calendar.MONTH) + 1);
        updateDays();
        dayPicker.setValue(calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Whether a tap outside or back closes the picker.
     */
    public void setCloseable(boolean closeable) {
        dialog.setCanceledOnTouchOutside(closeable);
    }

    /**
     * Whether the wheels wrap around.
     */
    public void setCyclic(boolean cyclic) {
        yearPicker.setWrapSelectorWheel(cyclic);
        monthPicker.setWrapSelectorWheel(cyclic);
        dayPicker.setWrapSelectorWheel(cyclic);
    }

    /**
     * Text size of the wheels in sp (Android 10 and later).
     */
    public void setTextSize(float size) {
        // NumberPicker.setTextSize exists from API 29 and takes pixels, so the value is multiplied
        // by density; on older versions the wheels keep their default size.
        if (Build.VERSION.SDK_INT >= 29) {
            yearPicker.setTextSize(size * density);
            monthPicker.setTextSize(size * density);
            dayPicker.setTextSize(size * density);
        }
    }

    public void setOnDateSelectListener(OnDateSelectListener listener) {
        this.listener = listener;
    }

    public void show() {
        dialog.show();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
