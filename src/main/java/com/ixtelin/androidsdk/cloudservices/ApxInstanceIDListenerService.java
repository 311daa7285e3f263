package com.ixtelin.androidsdk.cloudservices;

import android.content.Intent;

import com.fenroza.app.InstanceIdListenerBase;

public class ApxInstanceIDListenerService extends InstanceIdListenerBase {

    public ApxInstanceIDListenerService() {
    }

    @Override
    public final void onTokenRefresh() {
        Intent intent = new Intent(this, ApxRegistrationIntentService.class);
        startService(intent);
    }
}
