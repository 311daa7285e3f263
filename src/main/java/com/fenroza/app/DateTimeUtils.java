/*
 * Turns server timestamp strings and Dates into short display labels for relative age, chat
 * message times, event status, countdowns and durations. Most string-taking methods go through
 * parseServerDate, which strips a trailing offset or GMT marker, reads the rest as GMT yyyy-MM-dd
 * HH:mm:ss and returns null when parsing fails. Labels are then chosen by comparing against the
 * device clock, with differences truncated to whole seconds, minutes, hours and days. No state is
 * kept between calls; each formatter is built per call and uses the default locale unless one is
 * given.
 */
package com.fenroza.app;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateTimeUtils {

    /**
     * Builds a compact age label from the parsed time: 90 seconds ago gives 1m, 5 hours gives 5h,
     * 3 days gives 3d, 7 days or more gives an empty string, and an unparseable string also gives
     * an empty string.
     */
    public static String formatTimeAgo(String serverDateString) {
        Date serverDate = parseServerDate( serverDateString );
        String difference = "";
        Date myDate = new Date();
        if (serverDate != null) {
            long different = myDate.getTime() - serverDate.getTime();

            // Milliseconds are truncated to whole seconds before the minute, hour and day counts
            // are derived by integer division.
            int timeDifference = (int) (different / 1000);

            int timeDifferenceInMinutes = timeDifference / 60;
            int timeDifferenceInHours = timeDifferenceInMinutes / 60;
            int timeDifferenceInDays = timeDifferenceInHours / 24;

            if (timeDifferenceInDays > 0) {
                if (timeDifferenceInDays > 0 && timeDifferenceInDays < 7) {
                    difference = timeDifferenceInDays + "d";
                } else {
                    difference = "";
                }
            } else {
                if (timeDifferenceInHours < 24) {
                    if (timeDifferenceInMinutes < 60) {
                        if (timeDifference < 60) {
                            difference = timeDifference + "s";
                            // Ages under 30 seconds show as 30s; a server time in the future gives
                            // a negative difference and lands here as well.
                            if (timeDifference < 30)
                                difference = "30s";
                        } else {
                            difference = timeDifferenceInMinutes + "m";
                        }
                    } else {
                        difference = timeDifferenceInHours + "h";
                    }
                }
            }
        }

        return difference;

    }

    /**
     * Formats a date for chat message display.
     * Shows the time if the date is today, otherwise day and month.
     */
    public static String formatMessageTime(Date messageDate) {
        // A null messageDate skips all formatting and returns the empty string.
        Date myDate = new Date();
        long different;
        String time = "";
        if (messageDate != null) {
            different = myDate.getTime() - messageDate.getTime();

            int timeDifference = (int) (different / 1000);

            int timeDifferenceInMinutes = timeDifference / 60;
            int timeDifferenceInHours = timeDifferenceInMinutes / 60;
            int timeDifferenceInDays = timeDifferenceInHours / 24;

            // The same-day test uses the Date getters, which read fields in the default time zone;
            // month, year and day of month must all match.
            if (messageDate.getMonth() == myDate.getMonth() && messageDate.getYear() == myDate.getYear() && messageDate.getDate() == myDate.getDate()) {
                SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
                time = sdf.format(messageDate);
            } else {
                // Every remaining branch formats dd MMM, so a message from yesterday, last week or
                // a future day all read as day plus abbreviated month name.
                if (timeDifferenceInDays > 0) {
                    if (timeDifferenceInDays > 0 && timeDifferenceInDays < 7) {
                        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM");
                        time = sdf.format(messageDate);
                    } else {
                        if (myDate.getMonth() == messageDate.getMonth()) {
                            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM");
                            time = sdf.format(messageDate);
                        } else {
                            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM");
                            time = sdf.format(messageDate);
                        }
                    }
                } else {
                    if (timeDifferenceInHours < 24) {
                        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM");
                        time = sdf.format(messageDate);
                    }
                }
            }
        }
        return time;
    }

    /**
     * serverDateString must be non-null, since indexOf is called on it first. A value shaped
     * yyyy-MM-dd HH:mm:ss+hh:mm is cut at the '+' to yyyy-MM-dd HH:mm:ss.
     */
    public static Date parseServerDate(String serverDateString) {
        int gmt = serverDateString.indexOf("+");
        if (gmt > 0) {
            serverDateString = serverDateString.substring(0, gmt);
        }
        Date serverDate = null;
        // A GMT marker is cut as well; any trailing space left before it is ignored, because
        // DateFormat.parse does not need to consume the whole string.
        gmt = serverDateString.indexOf("GMT");
        int gmtSign = serverDateString.indexOf("+");
        if (gmt > 0) {
            serverDateString = serverDateString.substring(0, gmt);
        } else if (gmtSign > 0) {
            serverDateString = serverDateString.substring(0, gmtSign);
        }
        SimpleDateFormat serverSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        serverSdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        SimpleDateFormat localSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        localSdf.setTimeZone(TimeZone.getDefault());
        try {
            // Parses the text as GMT, prints that instant in the device zone and parses it back in
            // the same zone; a ParseException leaves serverDate null.
            serverDate = localSdf.parse(localSdf.format(serverSdf.parse(serverDateString)));
        } catch (ParseException e) {
        }

        return serverDate;
    }

    /**
     * Labels an event relative to now. A future start shows Today, then Tomorrow, then a weekday
     * name when under 6 whole days away, else dd MMM; a start already passed shows Ongoing up to
     * and including the end time, then Ended. An unparseable start gives an empty string.
     */
    public static String eventStatusLabel(String serverStartDateString, String serverEndDateString) {
        String eventStatus = "";
        Date myDate = new Date();
        Date startDate = parseServerDate(serverStartDateString);
        Date endDate = parseServerDate(serverEndDateString);
        if (startDate != null) {
            long different;
            int timeDifference;
            int timeDifferenceInDays;
            if ((myDate.getTime()) < (startDate.getTime())) {
                different = (startDate.getTime()) - myDate.getTime();
                timeDifference = (int) (different / 1000);
                // Whole days until the start, truncated: a start 2 days 3 hours away gives 2,
                // which is neither today nor tomorrow, so it falls through to a weekday name.
                timeDifferenceInDays = timeDifference / 60 / 60 / 24;

                if (DateUtils.isToday(startDate.getTime())) {
                    eventStatus = "Today";
                } else {
                    if (timeDifferenceInDays < 6) {
                        Calendar c = Calendar.getInstance();
                        c.setTime(myDate);
                        c.add(Calendar.DATE, 1);
                        Date tomorrow = c.getTime();
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                        // Tomorrow is detected by comparing yyyyMMdd strings of now plus one day
                        // and the start, so clock time within the day does not matter.
                        if (sdf.format(tomorrow).equals(sdf.format(startDate))) {
                            eventStatus = "Tomorrow";
                        } else {
                            sdf = new SimpleDateFormat("EEEE");
                            eventStatus = sdf.format(startDate);
                        }
                    } else {
                        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM");
                        eventStatus = sdf.format(startDate);
                    }
                }
            } else {

                // The end string must parse whenever the start has passed, because endDate.getTime
                // is called without a null check.
                if (myDate.getTime() >= (startDate.getTime())
                        && myDate.getTime() <= (endDate.getTime())) {
                    eventStatus = "Ongoing";
                } else {
                    eventStatus = "Ended";
                }
            }
        }
        return eventStatus;
    }

    /**
     * Returns whole seconds until the start, truncated, so a start 90.7 seconds away gives 90; a
     * start that fails to parse or has already passed gives 0.
     */
    public static int secondsUntil(String serverStartDateString) {
        Date myDate = new Date();
        Date startDate = parseServerDate(serverStartDateString);
        long different;
        int timeDifference = 0;
        if (startDate != null && (myDate.getTime()) < (startDate.getTime())) {
            different = (startDate.getTime()) - myDate.getTime();
            timeDifference = (int) (different / 1000);
        }

        return timeDifference;
    }

    /**
     * The string must parse, since the resulting Date goes to format without a null check.
     */
    public static String formatDayMonth(String serverStartDateString) {

        Date startDate = parseServerDate(serverStartDateString);
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM");
        return sdf.format(startDate);
    }

    /**
     * hh pads the hour to two digits on a 12-hour clock, for example 09:05 PM, unlike the h:mm a
     * used for message times.
     */
    public static String formatTimeOfDay(String serverStartDateString) {

        Date startDate = parseServerDate(serverStartDateString);
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
        return sdf.format(startDate);
    }

    /**
     * The string must parse; the returned Calendar uses the default zone and locale and holds the
     * parsed instant.
     */
    public static Calendar parseCalendar(String serverStartDateString) {
        Date date = parseServerDate(serverStartDateString);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    public static String formatCalendarDateTime(Calendar calendar) {
        Date date = calendar.getTime();

        TimeZone tz = TimeZone.getDefault();
        // Subtracting the raw offset moves the instant so that its local fields read as GMT
        // wall-clock time: in a zone at +5:30 without DST, a local 14:05:09 prints as 8:35:9.
        Date ret = new Date(date.getTime() - tz.getRawOffset());

        // if the shifted date is in DST, back off by the DST delta
        if (tz.inDaylightTime(ret)) {
            Date dstDate = new Date(ret.getTime() - tz.getDSTSavings());

            // only if that has not crossed back into standard time
            if (tz.inDaylightTime(dstDate)) {
                ret = dstDate;
            }
        }

        Calendar gmtCalendar = Calendar.getInstance();
        gmtCalendar.setTime(ret);
        // Fields are joined as day/month/year hour:minute:second without zero padding; MONTH is
        // zero-based, hence the +1.
        return gmtCalendar.get(Calendar.DAY_OF_MONTH) + "/"
                + (gmtCalendar.get(Calendar.MONTH) + 1) + "/"
                + gmtCalendar.get(Calendar.YEAR) + " " + gmtCalendar.get(Calendar.HOUR_OF_DAY) + ":" + gmtCalendar.get(Calendar.MINUTE) + ":" + gmtCalendar.get(Calendar.SECOND);
    }

    /**
     * inputTime is milliseconds, truncated to whole minutes: 59 minutes gives 59 Minutes, exactly
     * 60 gives 1 Hour, and 150 gives 2 Hours because the hour count is truncated too.
     */
    public static String formatDurationMinutes(long inputTime) {
        int minutes = (int) (inputTime / (60 * 1000));
        String timeString = "";
        if (minutes < 60) {
            timeString = minutes + " Minutes";
        } else if (minutes == 60) {
            timeString = "1 Hour";
        } else {
            timeString = minutes / 60 + " Hours";
        }

        return timeString;
    }

    /**
     * Formats the current time in GMT in the same yyyy-MM-dd HH:mm:ss shape that parseServerDate
     * reads.
     */
    public static String currentGmtTimestamp() {
        SimpleDateFormat dateFormatGmt = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        dateFormatGmt.setTimeZone(TimeZone.getTimeZone("gmt"));
        Date date = new Date();
        String gmtDate = dateFormatGmt.format(date);
        return gmtDate;
    }

    public static String liveStatus(String startDateString,
                                    String endDateString) {
        String status = "";
        // Null or blank input on either side returns the empty string; both strings must otherwise
        // parse, since parseCalendar does not handle a null Date.
        if (startDateString != null && endDateString != null && !"".equals(startDateString.trim()) && !"".equals(endDateString.trim()) ) {
            Calendar startCal = parseCalendar(startDateString);
            Calendar endCal = parseCalendar(endDateString);

            Calendar currentCal = Calendar.getInstance();

            // Before the start is NOT_STARTED and strictly after the end is ENDED; both endpoints
            // themselves count as LIVE.
            if (currentCal.getTimeInMillis() < startCal.getTimeInMillis())
                status = "NOT_STARTED";
            else if (currentCal.getTimeInMillis() > endCal
                    .getTimeInMillis())
                status = "ENDED";
            else
                status = "LIVE";
        }
        return status;
    }

    public static String formatIsoMessageTime(String isoDateStr) {
        if (isoDateStr == null || isoDateStr.length() == 0) {
            return "";
        }

        try {
            // Locale.US fixes the parsing of the ISO-style UTC form with milliseconds and a
            // literal Z, regardless of the device locale.
            SimpleDateFormat gmtFormat = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            gmtFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

            SimpleDateFormat localFormat = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            localFormat.setTimeZone(TimeZone.getDefault());

            Date date = null;
            try {
                // Converts the same way as parseServerDate; a parse failure leaves date null,
                // which formatMessageTime turns into an empty string.
                date = localFormat.parse(localFormat.format(gmtFormat.parse(isoDateStr)));
            } catch (ParseException e) {
            }

            return formatMessageTime(date);
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Produces the same pattern that formatIsoMessageTime parses, in GMT, so its output can be fed
     * back into that method.
     */
    public static String currentIsoTimestamp() {
        SimpleDateFormat dateFormatGmt = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        dateFormatGmt.setTimeZone(TimeZone.getTimeZone("gmt"));
        Date date = new Date();
        return dateFormatGmt.format(date);
    }
}
