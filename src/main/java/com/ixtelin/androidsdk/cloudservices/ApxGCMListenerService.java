/*
 * Receives push messages and acts only on those that carry a "config" extra holding a JSON object.
 * When the controller's settings are ready and its helper is enabled, the config goes straight to
 * handlePush. Otherwise it is wrapped as {"messages": [config]} and passed to initialize.
 * Malformed JSON is printed and the message is dropped.
 */
package com.ixtelin.androidsdk.cloudservices;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.fenroza.app.ApxController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApxGCMListenerService extends GcmListenerService {
    public ApxGCMListenerService() {
    }

    @Override
    public final void onMessageReceived(String from, Bundle data) {
        String message;
        Bundle bundle = data.getBundle("notification");
        message = bundle != null ? bundle.getString("message") : null;
        if (data != null && data.containsKey("config")) {
            try {
                final JSONObject config = new JSONObject(data.getString("config"));
                final ApxController core = ApxController.getInstance();
                // Both checks must pass for direct handling; otherwise the single config is sent
                // through initialize in the shape that method reads.
                if (core.appSettings.ready && core.lineMessageManager.helperEnabled) {
                    core.lineMessageManager.messageSettings.handlePush(config);
                } else {
                    final JSONObject messages = new JSONObject();
                    final JSONArray jsonArray = new JSONArray();
                    jsonArray.put(config);
                    try {
                        messages.put("messages", jsonArray);
                        core.lineMessageManager.initialize(messages);
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
