package com.fenroza.app.service;

import android.content.Intent;

import com.fenroza.app.InstanceIdListenerBase;

public class MyInstanceIDListenerService extends InstanceIdListenerBase {

    @Override
    public final void onTokenRefresh() {
        // A refreshed token is re-registered with the server and re-subscribed to topics.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
