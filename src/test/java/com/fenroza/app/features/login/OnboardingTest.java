package com.fenroza.app.features.login;

import com.fenroza.app.Onboarding;
import com.fenroza.app.Screens;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.Waits;
import com.fenroza.app.features.tabscreen.TabScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A new user's onboarding, as the server opens its steps and keeps that it is done. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    @Test
    public void aNewUserIsOnboardedAndTheNextLaunchGoesHome() throws Exception {
        // Through the details, favourite and first-post steps that the server opens for a new user.
        Onboarding.toHome(Onboarding.signUp("fb-token-onboarded"));
        // Home's reply with the user, the first since the interests were saved, is kept.
        Waits.until(5000, true, () -> UserPreferences.getSharedPreferences().getString("KEY_LOGGED_USER_JSON", "").contains("people_to_meet"));
        Screens.started(Screens.launch(), TabScreenActivity.class);
    }
}
