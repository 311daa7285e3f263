package com.fenroza.app.service.AppNotificationManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenroza.app.ApiClient;
import com.fenroza.app.UserPreferences;

/**
 * Woken by InsiderNotificationAlarm: while the user is logged in, the unseen counts are fetched
 * from the server and posted on the bus for the open screens' badges.
 */
public class InAppPushNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (UserPreferences.isLoggedIn()) {
            ApiClient.refreshUnseenNotifications();
        }
    }
}
