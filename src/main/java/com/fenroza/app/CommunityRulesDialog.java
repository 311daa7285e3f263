/*
 * Non-cancelable dialog that shows the community rules; it is built in onCreate and closed only
 * through its tv_yes view. A tap dismisses the dialog, tells the CommunityRulesListener the user
 * agreed, then logs an analytics event. Opening the dialog logs an event too.
 */
package com.fenroza.app;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.fenroza.app.application.FenrozaApp;
import com.rove.travel.app.R;

public final class CommunityRulesDialog extends Dialog {

    private Context context;
    private View yesView;
    private TextView headerText;
    public CommunityRulesListener listener;

    public CommunityRulesDialog(Context context, CommunityRulesListener listener) {
        super(context);

        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setCancelable(false);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_community_rules);

        yesView = findViewById(R.id.tv_yes);
        headerText = (TextView) findViewById(R.id.tv_header);
        headerText.setTypeface(headerText.getTypeface(), Typeface.BOLD);

        // Logged in onCreate, which runs once per dialog instance, on its first show.
        FenrozaApp.trackEvent("COMMUNITY_RULES_POPUP", "OPENED", "OPENED");

        yesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommunityRulesDialog.this.dismiss();
                // The listener must be non-null by the time tv_yes is tapped, and it is called
                // only after the dialog has been dismissed.
                listener.onAgree();

                FenrozaApp.trackEvent("COMMUNITY_RULES_POPUP", "I_AGREE_BUTTON", "I_AGREE_BUTTON");
            }
        });
    }

    public interface CommunityRulesListener {
        public void onAgree();
    }
}
