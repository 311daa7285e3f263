/*
 * Parses the install referrer extra by splitting on "__" and then on "_", keeping the text after
 * the first underscore of each part as the id.
 */
package com.fenroza.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.fenroza.app.UserPreferences;

/**
 * Stores the post and user referrer ids from the install referrer and forwards the intent to the referrer receiver.
 */

public class GoogleAnalyticsCampaignTrackingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");

        if (referrer == null) {
            return;
        }

        try {
            String user_referrer, post_referrer;
            // Example: "postreferrer_123__userreferrer_456" splits into "postreferrer_123" and
            // "userreferrer_456", and index 1 after splitting on "_" gives "123" and "456".
            if (referrer.contains("postreferrer") && referrer.contains("userreferrer")) {
                String[] splitByDelim = referrer.split("__");
                post_referrer = splitByDelim[0];
                user_referrer = splitByDelim[1];

                post_referrer = post_referrer.split("_")[1];
                UserPreferences.editor.putString("referred_from_post", post_referrer);

                user_referrer = user_referrer.split("_")[1];
                UserPreferences.editor.putString("referred_from_user", user_referrer);

                UserPreferences.editor.commit();
            }else if (referrer.contains("userreferrer")){
                user_referrer = referrer.split("_")[1];
                UserPreferences.editor.putString("referred_from_user", user_referrer);
                UserPreferences.editor.commit();
            }

            // Forwarding happens only when parsing did not throw, so a malformed referrer skips
            // the campaign receiver as well.
            new CampaignTrackingReceiver().onReceive(context, intent);

        }catch (Exception e){
            // A referrer missing its "_" or "__" separators throws an index exception, which is
            // logged here instead of crashing the receiver.
            Crashlytics.logException(e);
        }

        return;
    }
}
