package com.fenroza.app;

import android.content.Context;
import android.widget.DatePicker;

import java.util.Calendar;

/** Picks a day; the listener gets it as a Calendar and as year, month and day of month. */
public class DatePickerDialog extends android.app.DatePickerDialog {

    public interface DateSetListener {
        void onDateSet(Calendar cal, int year, int monthOfYear, int dayOfMonth);
    }

    public final DatePicker datePicker;

    public DatePickerDialog(Context context, final DateSetListener listener) {
        super(context);
        datePicker = getDatePicker();
        setOnDateSetListener(new OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar cal = Calendar.getInstance();
                cal.set(year, monthOfYear, dayOfMonth);
                listener.onDateSet(cal, year, monthOfYear, dayOfMonth);
            }
        });
    }
}
