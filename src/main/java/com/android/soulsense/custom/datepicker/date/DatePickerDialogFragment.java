/*
 * Builds a platform DatePickerDialog that opens on today and disables dates after the current
 * moment. The chosen date goes to the listener with the month shifted from Calendar's 0-based
 * numbering.
 */
package com.android.soulsense.custom.datepicker.date;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * A date dialog; the listener gets year, month (1-12) and day of the picked date.
 */
public class DatePickerDialogFragment extends DialogFragment {

    public interface OnDateSelectedListener {
        void onDateSelected(int year, int month, int day);
    }

    private OnDateSelectedListener listener;

    public DatePickerDialogFragment() {
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                if (listener != null) {
                    // The platform passes the month as 0-11; adding 1 turns December's 11 into 12.
                    listener.onDateSelected(year, month + 1, dayOfMonth);
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // Today is the latest date that can be picked; the same Calendar instance also supplies
        // the dialog's starting date.
        dialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
        return dialog;
    }
}
