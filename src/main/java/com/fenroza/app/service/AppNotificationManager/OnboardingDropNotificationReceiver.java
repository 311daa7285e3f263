/*
 * Shows a one-time local notification to users who left onboarding on one of the listed screens.
 * onReceive reads the recorded drop screen from AppPreferences, then checks UserPreferences for
 * completed onboarding and for a shown-flag. Only when every check passes does it build an intent
 * into TabScreenActivity carrying the stored landing tab, post the notification, log an analytics
 * event and persist the flag. The flag written at the end is the same key read earlier, so later
 * broadcasts return before building anything.
 */
package com.fenroza.app.service.AppNotificationManager;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fenroza.app.AppPreferences;
import android.support.v4.app.NotificationCompat;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.features.tabscreen.TabScreenActivity;
import com.rove.travel.app.R;

import java.util.Arrays;

public class OnboardingDropNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        //only users who dropped off on one of these screens get this notification
        String[] SCREEN_LIST = new String[]{"ONBRD_PREFERENCE_SCREEN", "ONBRD_CHOSE_5_PREFERENCE", "SET_BIRTHDATE", "SET_GENDER", "SET_PROFILE_PIC", "SET_CITY"};

        //current drop screen
        String dropScreen = AppPreferences.getPreferences().getString("KEY_USER_DROP_SCREEN", "");

        // The default empty string is never in the list, so a user with no recorded drop screen
        // returns here.
        if (!Arrays.asList(SCREEN_LIST).contains(dropScreen)){
            return;
        }

        //check if notif already shown
        boolean notifShown = UserPreferences.getSharedPreferences().getBoolean("KEY_ONBOARDING_NOTIF_SHOWN", false);

        //if onboarded notification should not be shown
        if (UserPreferences.isOnboardedRove() || notifShown) {
            return;
        }

        /*
            if NEW_USER_LANDING_SCREEN does not exist or can't be parsed, the tab screen (0) is opened.
          */
        int userLandingScreen = 0;
        // Parsing sits in a try so a bad stored value keeps the tab-screen default: "2" opens tab
        // 2, while "abc" throws and leaves 0.
        try {
            userLandingScreen = Integer.parseInt(UserPreferences.getSharedPreferences().getString("KEY_NEW_USER_LANDING_SCREEN", "0"));
        }catch (Exception ignored){}

        Intent notificationIntent = new Intent(context, TabScreenActivity.class);
        notificationIntent.putExtra("notification", true);
        notificationIntent.putExtra("app_start_flag", true);
        notificationIntent.putExtra("NEW_USER_FLAG", true);
        notificationIntent.putExtra("keyWhichTab", userLandingScreen);

        // FLAG_ACTIVITY_CLEAR_TOP makes an already running TabScreenActivity come to the front
        // with the activities above it closed, rather than stacking a second copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("launched_from_notification", true);
        notificationIntent.putExtra("KEY_NOTIF_EVENT_NAME", "ONBOARD_PUSH_NOTIF");
        notificationIntent.putExtra("KEY_NOTIF_EVENT_LABEL", "ONBOARD_PUSH_NOTIF");

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        android.graphics.Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.fenroza_logo);


        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setDefaults(NotificationCompat.DEFAULT_ALL);
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once, so tapping opens the screen a
        // single time.
        mBuilder.setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT));
        NotificationCompat.Builder builder = mBuilder.setContentTitle("Rove").setContentText("Your feed is now ready. Tap to open and meet people like you!").setAutoCancel(true).setSmallIcon(R.drawable.fenroza_small_logo_3x);
        builder.setLargeIcon(icon);
        // Notification id 0 is also used by UserDropNotificationReceiver, so posting either
        // replaces the other if it is still showing.
        notificationManager.notify(0, builder.setStyle(new NotificationCompat.BigTextStyle().bigText("Your feed is now ready. Tap to open and meet people like you!")).setWhen(System.currentTimeMillis()).build());
        FenrozaApp.trackEvent("PUSH_NOTIF", "ONBOARD_FAIL_PUSH_NOTIF_SHOWN");

        // The flag is written only after notify succeeds, and commit writes synchronously, so the
        // next broadcast already sees it.
        UserPreferences.editor.putBoolean("KEY_ONBOARDING_NOTIF_SHOWN", true);
        UserPreferences.editor.commit();

        return;
    }
}
