// Stand-in for Play services' GCM topic subscriptions, written for this project: there is no push
// service here, so a subscription is asked of the instance id (see InstanceID) and sends nothing.
// topicPattern and client are what the app's caller reads.
package com.google.android.gms.gcm;

import android.content.Context;

import com.google.android.gms.iid.InstanceID;

import java.util.regex.Pattern;

public class GcmPubSub {

    public static final Pattern topicPattern = Pattern.compile("/topics/[a-zA-Z0-9-_.~%]{1,900}");

    private static GcmPubSub instance;

    public final InstanceID client;

    private GcmPubSub(Context context) {
        client = InstanceID.getInstance(context);
    }

    public static synchronized GcmPubSub getInstance(Context context) {
        if (instance == null) {
            instance = new GcmPubSub(context);
        }
        return instance;
    }
}
