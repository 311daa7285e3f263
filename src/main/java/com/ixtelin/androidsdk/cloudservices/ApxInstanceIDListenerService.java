/*
 * When the push token is refreshed, starts the registration service so that a new token is fetched
 * and stored.
 */
package com.ixtelin.androidsdk.cloudservices;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class ApxInstanceIDListenerService extends InstanceIDListenerService {

    public ApxInstanceIDListenerService() {
    }

    @Override
    public final void onTokenRefresh() {
        Intent intent = new Intent(this, ApxRegistrationIntentService.class);
        startService(intent);
    }
}
