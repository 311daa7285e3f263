/*
 * Shows a sign-up reminder to users who are not logged in, using a title and message fetched from
 * the server for the recorded drop screen. onReceive returns at once for logged-in users,
 * otherwise starts an asynchronous getAppText request. The success callback checks the response
 * status, reads the text, skips onboarded users or those already notified, then posts a
 * notification into AppLauncherActivity, logs an analytics event and stores a shown-flag in
 * AppPreferences. A failed request does nothing, so a later broadcast tries again.
 */
package com.fenroza.app.service.AppNotificationManager;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fenroza.app.ApiClient;
import com.google.gson.JsonElement;
import com.fenroza.app.AppPreferences;
import com.google.gson.JsonObject;
import android.support.v4.app.NotificationCompat;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.features.login.AppLauncherActivity;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UserDropNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        // The drop screen is sent as the lookup key for the server text; with no recorded screen
        // the empty default is sent unchanged.
        String dropScreen = AppPreferences.getPreferences().getString("KEY_USER_DROP_SCREEN", "");

        //if user is logged in notification should not be shown
        if (UserPreferences.isLoggedIn()) {
            return;
        }

        // The callback runs after onReceive has returned, which is why the context is captured as
        // final.
        ApiClient.getMainService().getAppText(dropScreen, new Callback<JsonElement>() {
            @Override
            public void success(JsonElement apiResponse, Response response) {
                // A response that fails the status check ends silently, without a notification and
                // without setting the flag.
                if (ApiClient.checkStatusPass(apiResponse, response)) {
                    JsonObject json = apiResponse.getAsJsonObject();

                    // Both fields are read from the top-level object, so the response must contain
                    // "title" and "message"; Gson's get returns null for an absent field.
                    String title = json.get("title").getAsString();
                    String body = json.get("message").getAsString();

                    //check if notif already shown
                    boolean notifShown = AppPreferences.getPreferences().getBoolean("KEY_SIGN_UP_NOTIF_SHOWN", false);
                    // The shown-flag is checked only after the response arrives, so every
                    // broadcast still makes the request even when nothing will be shown.
                    if (UserPreferences.isOnboardedRove() || notifShown) {
                        return;
                    }
                    Intent notificationIntent = new Intent(context, AppLauncherActivity.class).putExtra("notification", true);

                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    notificationIntent.putExtra("launched_from_notification", true);
                    notificationIntent.putExtra("KEY_NOTIF_EVENT_NAME", "SIGNUP_PUSH_NOTIF");
                    notificationIntent.putExtra("KEY_NOTIF_EVENT_LABEL", "SIGNUP_PUSH_NOTIF");

                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    android.graphics.Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.fenroza_logo);

                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setDefaults(NotificationCompat.DEFAULT_ALL);
                    // FLAG_ONE_SHOT lets the launch intent fire once; tapping opens
                    // AppLauncherActivity with the notification extras for tracking.
                    mBuilder.setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT));
                    NotificationCompat.Builder builder = mBuilder.setContentTitle(title).setContentText(body).setAutoCancel(true).setSmallIcon(R.drawable.fenroza_small_logo_3x);
                    builder.setLargeIcon(icon);
                    notificationManager.notify(0, builder.setStyle(new NotificationCompat.BigTextStyle().bigText(body)).setWhen(System.currentTimeMillis()).build());
                    FenrozaApp.trackEvent("PUSH_NOTIF", "SIGNUP_PUSH_NOTIF_SHOWN");

                    // This flag lives in AppPreferences, unlike the onboarding flag kept in
                    // UserPreferences, and is the key read by the check above.
                    AppPreferences.editor.putBoolean("KEY_SIGN_UP_NOTIF_SHOWN", true);
                    AppPreferences.editor.commit();

                    return;
                }
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }
}
