/*
 * Fetches the instance ID token for senderId on the IntentService worker thread, sends it to the
 * server with registerGcmToken, then subscribes it to each entry in topics under "/topics/". The
 * server call is asynchronous and its result is ignored, so subscription runs whatever the server
 * answers. Any exception, from the blocking getToken or from the checks in the loop, is swallowed
 * and ends the run.
 */
package com.fenroza.app.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.fenroza.app.ApiClient;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.gcm.GcmPubSub;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RegistrationIntentService extends IntentService {
    /**
     * Passed to getToken as the sender; being public and non-final, other code can reassign it
     * before the service runs.
     */
    public static String senderId = "YOUR_GCM_SENDER_ID";
    private static final String[] topics = {"global"};

    public RegistrationIntentService() {
        super("RegIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PreferenceManager.getDefaultSharedPreferences(this);

        try {
            // String literals are interned, so any code that locks on this same literal shares the
            // lock with this block.
            synchronized ("RegIntentService") {
                String token = InstanceID.getInstance(this).getToken(senderId, "GCM", null);
                // The callbacks are empty, so a failed server registration is neither retried nor
                // reported.
                ApiClient.getMainService().registerGcmToken(token, new Callback() {
                    @Override
                    public final void success(Object o, Response response) {
                    }

                    @Override
                    public final void failure(RetrofitError error) {
                    }
                });
                int length = topics.length;
                for (int i = 0; i < length; i++) {
                    String publicTopic = topics[i];
                    GcmPubSub subscriber = GcmPubSub.getInstance(this);
                    publicTopic = "/topics/" + publicTopic;
                    // A null or empty token throws, which the outer catch absorbs, so no topic
                    // gets subscribed in that run.
                    if (token == null || token.isEmpty()) {
                        token = String.valueOf(token);
                        throw new IllegalArgumentException(token.length() != 0 ? "Invalid appInstanceToken: ".concat(token) : new String("Invalid appInstanceToken: "));
                    }else if (publicTopic == null || !GcmPubSub.topicPattern.matcher(publicTopic).matches()) {
                        token = String.valueOf(publicTopic);
                        throw new IllegalArgumentException(token.length() != 0 ? "Invalid topic name: ".concat(token) : new String("Invalid topic name: "));
                    }else {
                        Bundle extras = new Bundle();
                        extras.putString("gcm.topic", publicTopic);
                        // The topic is passed both as an argument and in the extras under
                        // "gcm.topic".
                        subscriber.client.subscribe(token, publicTopic, extras);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }
}
