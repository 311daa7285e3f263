package com.fenroza.app;

import android.content.Context;
import android.widget.TimePicker;

import java.util.Calendar;

/** Picks a time of day; the listener gets it as a Calendar of today and as hour and minute. */
public class TimePickerDialog extends android.app.TimePickerDialog {

    public interface TimeSetListener {
        void onTimeSet(Calendar cal, int hourOfDay, int minute);
    }

    public TimePickerDialog(Context context, final TimeSetListener listener) {
        super(context, new OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                cal.set(Calendar.MINUTE, minute);
                listener.onTimeSet(cal, hourOfDay, minute);
            }
        }, 0, 0, false);
    }

    public void setTime(int hourOfDay, int minute) {
        updateTime(hourOfDay, minute);
    }
}
