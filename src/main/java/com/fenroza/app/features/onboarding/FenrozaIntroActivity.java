/*
 * Shows a welcome screen with the user's first name and a profile picture whose URL is built from
 * the stored Facebook id. A share row starts selected. Tapping it while it is selected logs an
 * event, clears the selection and closes the screen. Tapping it while it is not selected selects
 * it again.
 */
package com.fenroza.app.features.onboarding;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenroza.app.ImageLoader;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.custom.widgets.CircularImageView;
import com.rove.travel.app.R;

import java.util.HashMap;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class FenrozaIntroActivity extends Activity {

    LinearLayout shareLayout;
    TextView welcomeText;
    FrameLayout introToast;

    CircularImageView userPicture;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its font handling to every
        // view this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fenroza_intro);

        userPicture = (CircularImageView) findViewById(R.id.fragment_feed_user_picture);
        userPicture.setBorderWidth(2);

        shareLayout = (LinearLayout) findViewById(R.id.linearlayout_share_something);
        // Because the row starts selected, the first tap on it closes the screen instead of only
        // toggling it.
        shareLayout.setSelected(true);

        introToast = (FrameLayout) findViewById(R.id.intro_toast);

        welcomeText = (TextView) findViewById(R.id.welcome_fenroza);
        HashMap<String, Object> userInfo = UserPreferences.getUserInfo();

        welcomeText.setText(getString(R.string.welcome_fenroza, (String) userInfo.get("first_name")));

        String facebookId = (String) userInfo.get("facebook_id");
        // Any exception while building the URL, requesting the image or caching it is swallowed,
        // so the welcome text still shows and the picture view keeps its layout state.
        try {
            String url = "https://graph.facebook.com/" + facebookId + "/picture?type=square&width=150&height=150";
            ImageLoader.loadImage(FenrozaIntroActivity.this, url, userPicture);
            // The URL is cached as soon as the load is requested, not when it succeeds.
            UserPreferences.cacheProfilePicture(url);
        } catch (Exception ignored) {
        }

        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shareLayout.isSelected()) {
                    FenrozaApp.trackEvent("FENROZA_INTRO", "CLICK_SHARE");
                    shareLayout.setSelected(false);
                    finish();
                } else {

                    shareLayout.setSelected(true);
                }

            }
        });


    }
}
