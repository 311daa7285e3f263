/*
 * Keeps at most one wake-up alarm pending that broadcasts to InAppPushNotificationReceiver after a
 * stored delay, and only while the user is logged in; each call replaces the previous alarm.
 */
package com.fenroza.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.fenroza.app.service.AppNotificationManager.InAppPushNotificationReceiver;

public final class InsiderNotificationAlarm {

    /**
     * Reschedules the insider notification alarm if the user is logged in.
     * The interval is read from shared preferences (default 300 seconds).
     */
    public static void reschedule(final Context context) {
        if (UserPreferences.isLoggedIn()) {
            // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier matching PendingIntent,
            // so the cancel and the new alarm both act on a single alarm slot.
            final PendingIntent pendingIntent = PendingIntent.getBroadcast( context, 0,
                    new Intent(context, InAppPushNotificationReceiver.class ),
                    PendingIntent.FLAG_CANCEL_CURRENT );
            final AlarmManager alarmManager = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            final int timerSeconds = UserPreferences.getSharedPreferences().getInt("KEY_INSIDER_NOTIF_TIMER", 300);
            // Seconds become milliseconds in int arithmetic before widening: the default 300 gives
            // 300000 ms, five minutes after now.
            final long delay = timerSeconds * 1000;
            // From KitKat on, set may be batched and delivered late, so setExact is used there to
            // keep the delay precise.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact( AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pendingIntent );
            } else {
                alarmManager.set( AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pendingIntent );
            }
        }
    }
}
