/*
 * Shows a fixed server-maintenance screen with a bold header and a set message, and records a
 * tracking event each time it is created.
 */
package com.fenroza.app.features.login;

import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

import com.fenroza.app.LocationHeaderActivity;
import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.custom.emoji.EmojiconTextView;
import com.rove.travel.app.R;

public class ServerMaintenanceActivity extends LocationHeaderActivity {

    TextView headerTextView;
    EmojiconTextView messageTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_maintenance);

        headerTextView = findViewById(R.id.tv_header);
        headerTextView.setTypeface(headerTextView.getTypeface(), Typeface.BOLD);

        messageTextView = findViewById(R.id.tv_message);
        String msg = "We're working hard to restore all services as quickly as possible. Please check back in sometime \uD83D\uDE4F";
        messageTextView.setText(msg);

        // onCreate runs again whenever the activity is recreated, so the event can be recorded
        // more than once.
        FenrozaApp.trackEvent("SERVER MAINTENANCE ACTIVITY", "SHOWN");
    }

    @Override
    public void onBackPressed() {
        // finishAffinity also finishes the activities below this one in the task that share its
        // affinity, so back does not return to them.
        finishAffinity();
    }
}
