package com.fenroza.app;

import android.app.Activity;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.fenroza.app.features.login.PreferenceSelectionActivity;
import com.fenroza.app.features.onboarding.CollectNewUserDetailsActivity;
import com.fenroza.app.features.onboarding.OnboardingMCPChooseFavoriteActivity;
import com.fenroza.app.features.onboarding.OnboardingMCPPostActivity;
import com.fenroza.app.features.tabscreen.TabScreenActivity;
import com.rove.travel.app.R;

import java.io.IOException;

/** A new user's way from the launcher through the onboarding that the app runs, to home. */
public final class Onboarding {

    private Onboarding() {
    }

    /** A new user signs in with Facebook at the launcher; returns the interests screen. */
    public static Activity signUp(String facebookToken) {
        System.setProperty("facebook.login.token", facebookToken);
        try {
            Activity launcher = Screens.launch();
            launcher.findViewById(R.id.fb_login_button).performClick();
            return Screens.next(launcher, PreferenceSelectionActivity.class);
        } finally {
            System.clearProperty("facebook.login.token");
        }
    }

    /** From the interests screen, with its first five interests picked, to the details steps. */
    public static CollectNewUserDetailsActivity details(Activity interests) {
        ViewGroup tiles = interests.findViewById(R.id.flowlayout_whom_to_meet);
        for (int i = 0; i < 5; i++) {
            Screens.tap(tiles.getChildAt(i).findViewById(R.id.linearlayout_whom_to_meet_tile));
        }
        Screens.tap(interests.findViewById(R.id.linearlayout_whom_to_meet_next));
        return Screens.next(interests, CollectNewUserDetailsActivity.class);
    }

    /**
     * From the interests screen to home: picks the first five interests, skips each details step,
     * names a favourite destination in the user's own words (found by image search), posts it, and returns the home screen.
     */
    public static Activity toHome(Activity interests) throws IOException {
        Activity details = details(interests);
        // The details screen ends, and opens the favourite, once its last step is skipped.
        for (int step = 0; step < 5 && !details.isFinishing(); step++) {
            details.findViewById(R.id.tv_skip).performClick();
        }
        Activity destination = Screens.next(details, OnboardingMCPChooseFavoriteActivity.class);
        TextView search = destination.findViewById(R.id.edittext_search);
        search.setText("Lisbon");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);

        Activity post = Screens.next(destination, OnboardingMCPPostActivity.class);
        ((TextView) post.findViewById(R.id.description_edit_text)).setText("Trams up the hills");
        Screens.tap(post.findViewById(R.id.ll_next));
        return Screens.next(post, TabScreenActivity.class);
    }
}
