/*
 * Holds a config's date window, filled by ConfigItem, and checks daily time limits against the
 * device clock.
 */
package com.fenroza.app;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class ValidityChecker {
    SimpleDateFormat dateFormat;
    Date startDate;
    Date endDate;
    String startDateText;
    String endDateText;
    boolean valid;

    private SimpleDateFormat timeFormat;
    private SimpleDateFormat dayFormat;

    public ValidityChecker() {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
        timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    }

    // checks today's given time against now: before it when 'before' is set, after it otherwise
    final boolean checkTime(String time, boolean before) {
        // The time must be "HH:mm": today's date is prefixed, ":00.000Z" is appended, and the
        // result is parsed with dateFormat. That format's Z is a literal, so the time is read as
        // device-local, without the UTC shift the validity dates get; for example "09:30" becomes
        // today at 09:30 local. A parse failure is logged and returns false.
        boolean satisfied = false;
        try {
            Date current = new Date();
            String dayStr = dayFormat.format(current);
            Date tt = dateFormat.parse(dayStr + "T" + time + ":00.000Z");
            satisfied = before ? tt.before(current) : tt.after(current);
        } catch (ParseException e) {
            ApxController.getInstance().logError("CHCK_BFR_TIME", e);
        }

        return satisfied;
    }
}
