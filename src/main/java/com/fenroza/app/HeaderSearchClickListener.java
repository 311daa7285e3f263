/*
 * Handles taps on the header's search icon. It logs a HEADER/SEARCH_ICON analytics event, starts
 * the stored intent from the stored context, and turns off the transition animation.
 */
package com.fenroza.app;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.fenroza.app.application.FenrozaApp;

public final class HeaderSearchClickListener implements View.OnClickListener {

    final Intent intent;
    final Context context;
    final LocationHeaderActivity activity;
    final boolean finishActivity;

    public HeaderSearchClickListener(LocationHeaderActivity activity, Context context, Intent intent) {
        this.activity = activity;
        // The constructor always sets this to false, so onClick takes the startActivity branch.
        this.finishActivity = false;
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void onClick(View v) {

        FenrozaApp.trackEvent("HEADER", "SEARCH_ICON");

        if (!finishActivity) {
            context.startActivity(intent);
        } else {
            activity.finish();
        }
        // Passing 0, 0 removes both the enter and exit animations, so the switch appears instant.
        activity.overridePendingTransition(0, 0);
    }
}
