/*
 * On the IntentService worker thread, fetches a push token, stores it in the controller's user
 * info and saves the user. Any failure is logged. updateFirstSession runs in the finally block, so
 * it runs whether or not a token was obtained.
 */
package com.ixtelin.androidsdk.cloudservices;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.fenroza.app.ApxController;
import com.google.android.gms.iid.InstanceID;

public class ApxRegistrationIntentService extends IntentService {

    public ApxRegistrationIntentService() {
        super("ApxRegIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            InstanceID tokenClient = InstanceID.getInstance(this);
            String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
            // getToken is a blocking call, which the IntentService worker thread allows.
            String token = tokenClient.getToken(GCM_SENDER_ID, "GCM", null);
            ApxController core = ApxController.getInstance();
            core.userInfo.deviceRegistrationToken = token;
            core.saveUser();
        } catch (Exception e) {
            Log.e("ApxRegIntentService", "Failed to obtain or save registration token", e);
        } finally {
            ApxController core = ApxController.getInstance();
            core.updateFirstSession();
        }
    }
}
