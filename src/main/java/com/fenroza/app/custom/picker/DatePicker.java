/*
 * Wraps the platform DatePicker as this frame's only child, built with the SpinnerDatePicker style
 * and with its calendar view hidden. setMaxDate and updateDate are passed straight to it. Each
 * date change from the inner picker goes to whichever DateChangeListener is set when the change
 * happens, so the listener can be set or replaced after construction.
 */
package com.fenroza.app.custom.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.rove.travel.app.R;

/**
 * Spinner-style date picker. The month is 0-based, as in Calendar.MONTH.
 */
public class DatePicker extends FrameLayout {
    /**
     * Built by the constructor; it holds the date itself, and this frame keeps no copy of it.
     */
    private final android.widget.DatePicker picker;
    private DateChangeListener listener;

    public DatePicker(Context context) {
        this(context, null);
    }

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Passing 0 as the style attribute makes R.style.SpinnerDatePicker the source of the
        // default styling.
        picker = new android.widget.DatePicker(context, null, 0, R.style.SpinnerDatePicker);
        picker.setCalendarViewShown(false);
        addView(picker, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        picker.setOnDateChangedListener(new android.widget.DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(android.widget.DatePicker view, int year, int month, int day) {
                // Changes made before any listener is set are dropped.
                if (listener != null) listener.onDateChanged(year, month, day);
            }
        });
    }

    public void setMaxDate(long maxDate) {
        picker.setMaxDate(maxDate);
    }

    public void updateDate(int year, int month, int day) {
        picker.updateDate(year, month, day);
    }

    public void setOnDateChangedListener(DateChangeListener listener) {
        this.listener = listener;
    }

    public interface DateChangeListener {
        void onDateChanged(int year, int month, int day);
    }
}
