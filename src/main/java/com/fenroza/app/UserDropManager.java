/*
 * Records the screen where a user dropped off and schedules a follow-up notification for them.
 * submitUserDrop saves the screen name, then, depending on login state, sets a sign-up reminder 15
 * minutes out for a logged-out user who has not had it, or an onboarding reminder 3 minutes out
 * for a logged-in user who has not had that one. Finally it reports the device id, drop id and
 * screen to the server asynchronously; neither outcome of that call changes local state.
 */
package com.fenroza.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.fenroza.app.service.AppNotificationManager.OnboardingDropNotificationReceiver;
import com.fenroza.app.service.AppNotificationManager.UserDropNotificationReceiver;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public final class UserDropManager {

    /**
     * Stores the drop screen, schedules the drop notification alarms
     * and reports the drop to the server.
     */
    public static void submitUserDrop(final Context context, final String userDropId,
                                       final String dropScreen) {
        // ANDROID_ID serves as the device identifier in the report sent at the end.
        final String androidId =
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        final boolean newUser =
                AppPreferences.getPreferences().getBoolean("KEY_NEW_USER", true);

        AppPreferences.editor.putString("KEY_USER_DROP_SCREEN", dropScreen);
        // commit writes synchronously, so the screen is stored before any alarm or network work
        // starts.
        AppPreferences.editor.commit();

        // The sign-up flag comes from AppPreferences, while the onboarding flag below comes from
        // the UserPreferences store.
        final boolean isSignUpNotfShown =
                AppPreferences.getPreferences().getBoolean("KEY_SIGN_UP_NOTIF_SHOWN", false);

        if (!UserPreferences.isLoggedIn()) {
            if (!isSignUpNotfShown) {
                // Schedule sign-up notification alarm
                final PendingIntent userDropPendingIntent = PendingIntent.getBroadcast( context, 0,
                        new Intent(context, UserDropNotificationReceiver.class ),
                        PendingIntent.FLAG_CANCEL_CURRENT );
                final AlarmManager userDropAlarmManager = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
                // Cancelling first, together with FLAG_CANCEL_CURRENT, makes a repeated drop
                // restart the countdown instead of adding another alarm.
                userDropAlarmManager.cancel( userDropPendingIntent );
                // 15 * 60 * 1000 = 900000 ms, which fits in int before widening to long.
                final long fifteenMinutes = 15 * 60 * 1000;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    userDropAlarmManager.setExact( AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + fifteenMinutes, userDropPendingIntent );
                } else {
                    userDropAlarmManager.set( AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + fifteenMinutes, userDropPendingIntent );
                }
            }
        }

        final boolean isOnboardingNotfShown =
                UserPreferences.getSharedPreferences()
                        .getBoolean("KEY_ONBOARDING_NOTIF_SHOWN", false);

        if (UserPreferences.isLoggedIn()) {
            if (!isOnboardingNotfShown) {
                // Schedule onboarding notification alarm
                final PendingIntent onboardingDropPendingIntent =
                        PendingIntent.getBroadcast( context, 0,
                                new Intent(context,
                                        OnboardingDropNotificationReceiver.class ),
                                PendingIntent.FLAG_CANCEL_CURRENT );
                final AlarmManager onboardingDropAlarmManager = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
                onboardingDropAlarmManager.cancel( onboardingDropPendingIntent );
                // 3 * 60 * 1000 = 180000 ms.
                final long threeMinutes = 3 * 60 * 1000;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    onboardingDropAlarmManager.setExact( AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + threeMinutes,
                            onboardingDropPendingIntent );
                } else {
                    onboardingDropAlarmManager.set( AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + threeMinutes,
                            onboardingDropPendingIntent );
                }
            }
        }

        // The report is sent whatever the login state; the success and failure callbacks leave
        // local state unchanged.
        ApiClient.getMainService().reportUserDrop( androidId, userDropId, dropScreen,
                new Callback() {

                    @Override
                    public void success(Object result, Response response) {
                        final boolean newUser = AppPreferences.getPreferences()
                                .getBoolean("KEY_NEW_USER", true);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                    }
                } );
    }
}
