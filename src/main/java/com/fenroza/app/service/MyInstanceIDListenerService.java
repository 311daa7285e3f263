/*
 * When the instance ID token is refreshed, starts RegistrationIntentService so the new token is
 * fetched, sent to the server and subscribed to topics again.
 */
package com.fenroza.app.service;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public final void onTokenRefresh() {
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
