package com.fenroza.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/** Picks how long an event lasts, from half an hour to a day; the listener gets its label and length. */
public class DurationPickerDialog {

    public interface DurationSetListener {
        void onDurationSet(String period, long durationMillis);
    }

    private static final long HOUR = 60L * 60 * 1000;
    static final String[] PERIODS = {"30 minutes", "1 hour", "2 hours", "3 hours", "4 hours", "6 hours", "12 hours", "1 day"};
    static final long[] MILLIS = {HOUR / 2, HOUR, 2 * HOUR, 3 * HOUR, 4 * HOUR, 6 * HOUR, 12 * HOUR, 24 * HOUR};

    private final Context context;
    private final DurationSetListener listener;
    private int selected = 2;

    public DurationPickerDialog(Context context, DurationSetListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** A new event lasts two hours. */
    public static long defaultDurationMillis() {
        return MILLIS[2];
    }

    /** Marks the longest period not above millis. */
    public void setPeriodMillis(long millis) {
        selected = 0;
        for (int i = 0; i < MILLIS.length; i++) {
            if (MILLIS[i] <= millis) {
                selected = i;
            }
        }
    }

    public void show() {
        new AlertDialog.Builder(context).setSingleChoiceItems(PERIODS, selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                listener.onDurationSet(PERIODS[which], MILLIS[which]);
            }
        }).show();
    }
}
