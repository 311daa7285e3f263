/*
 * Drives app launch, Facebook sign-in and onboarding under Robolectric, with the server from
 * LocalServers.start() behind the app. Each test either seeds the server's Store and the saved
 * session first (signedInUser, TestUsers.signIn) and then launches, or taps views and then checks
 * both UserPreferences and the stored rows. The app's calls finish asynchronously, so checks on
 * stored rows or toasts first poll through waitUntil. userWithToken finds a stored user by its
 * access_token field.
 */
package com.fenroza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.fenroza.app.features.account.UserAccountSettingActivity;
import com.fenroza.app.features.login.ForceUpdateActivity;
import com.fenroza.app.features.login.PreferenceSelectionActivity;
import com.fenroza.app.features.login.ReportIssueActivity;
import com.fenroza.app.features.tabscreen.TabScreenActivity;
import com.fenroza.server.LocalServers;
import com.fenroza.server.Store;
import com.google.gson.JsonObject;
import com.rove.travel.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Launch, sign-in and onboarding, started as Android starts the app (the manifest's launcher) and
 * moved on through the intents the screens send, against the local server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Store of the server taken before each test; tests insert users and settings rows into it and
     * read rows back to see what the app sent.
     */
    private Store store;

    @Before
    public void startServers() throws Exception {
        // Runs before every test, so signedInUser and userWithToken always have a store to write
        // and read.
        store = LocalServers.start().store;
    }

    @Test
    public void newUserSignsInWithFacebookAndLandsInOnboarding() throws Exception {
        // Only the returned activity's being non-null is checked, at the end.
        Activity interests = Onboarding.signUp("fb-token-new");
        // The app's sign-in must leave a stored user whose access_token is this exact token
        // string.
        JsonObject user = userWithToken("fb-token-new");
        assertNotNull(user);
        // The id saved on the device must equal the stored user's id, both compared as strings.
        assertEquals(user.get("id").getAsString(), UserPreferences.getUserId());
        assertTrue(UserPreferences.isLoggedIn());
        assertNotNull(interests);
    }

    @Test
    public void signedInUserAtLaunchGoesHome() throws Exception {
        // true sets is_onboarded_rove, so the launcher is expected to start the tab screen rather
        // than preference selection.
        signedInUser(true);
        Activity launcher = Screens.launch();
        assertNotNull(Screens.started(launcher, TabScreenActivity.class));
    }

    @Test
    public void aUserWhoOpenedSettingsLandsHomeAtTheNextLaunch() throws Exception {
        JsonObject user = TestUsers.signIn("Ana");
        Screens.open(new Intent(RuntimeEnvironment.getApplication(), UserAccountSettingActivity.class));
        // Polls the returned user object until a show_settings_dot field appears on it, which is
        // how the settings screen's effect is observed here.
        waitUntil(() -> user.has("show_settings_dot"));
        // The launcher saves the user as the server now answers it; home reads the flag.
        Activity home = Screens.next(Screens.launch(), TabScreenActivity.class);
        // Not finishing means the home screen stayed open after reading the flag, rather than
        // closing itself at once.
        assertFalse(home.isFinishing());
    }

    @Test
    public void chosenInterestsReachTheServer() throws Exception {
        // false leaves is_onboarded_rove unset for onboarding, so the launch leads to
        // PreferenceSelectionActivity.
        JsonObject user = signedInUser(false);
        Activity preferences = Screens.next(Screens.launch(), PreferenceSelectionActivity.class);
        // Assumes the flow layout holds at least five tiles; the loop below casts and taps its
        // first five children.
        ViewGroup tiles = preferences.findViewById(R.id.flowlayout_whom_to_meet);
        List<String> chosen = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            WhomToMeetTile tile = (WhomToMeetTile) tiles.getChildAt(i);
            tile.findViewById(R.id.linearlayout_whom_to_meet_tile).performClick();
            // Ids are collected in tap order, and the assertion below expects the server to keep
            // that order.
            chosen.add(tile.getSuggestionToMeet().id);
        }
        preferences.findViewById(R.id.linearlayout_whom_to_meet_next).performClick();

        waitUntil(() -> user.has("people_to_meet"));
        // The server is expected to store the ids as one comma-joined string, e.g. ids a, b, c, d,
        // e tapped in turn give "a,b,c,d,e".
        assertEquals(String.join(",", chosen), user.get("people_to_meet").getAsString());
    }

    @Test
    public void serverMinimumAboveTheAppForcesAnUpdate() throws Exception {
        JsonObject settings = new JsonObject();
        settings.addProperty("id", "app");
        settings.addProperty("min_app_version", 177);
        // A settings row with id "app" carries the minimum version; the launch must then start
        // ForceUpdateActivity instead of going on to sign-in.
        store.insert("settings", settings);
        assertNotNull(Screens.started(Screens.launch(), ForceUpdateActivity.class));
    }

    @Test
    public void failedFacebookSignInShowsTheErrorAndOffersTheReport() throws Exception {
        Activity launcher = Screens.launch();
        // User count before the tap, so the failed sign-in can be shown to add no user row.
        int users = store.all("users").size();
        launcher.findViewById(R.id.fb_login_button).performClick();

        // The toast comes asynchronously; wait for any toast text, then compare the exact message.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Facebook login is not available here", ShadowToast.getTextOfLatestToast());
        assertFalse(UserPreferences.isLoggedIn());
        assertEquals(users, store.all("users").size());
        // After the failure, the facing-issues link must start ReportIssueActivity from the same
        // launcher.
        launcher.findViewById(R.id.alt_tv_facing_issues).performClick();
        assertNotNull(Screens.started(launcher, ReportIssueActivity.class));
    }

    /** A user the server knows, signed in with the session cookie the server issued. */
    private JsonObject signedInUser(boolean onboarded) {
        // Inserted without an id; the id read at the cookie step is the one store.insert gives the
        // row.
        JsonObject user = new JsonObject();
        user.addProperty("is_onboarded_rove", onboarded);
        user.addProperty("is_deactivated", false);
        store.insert("users", user);
        // The cookie pairs sessionid with a session the store issues for this user id, so the
        // app's calls act as this user.
        UserPreferences.saveCookie("sessionid=" + store.newSession(user.get("id").getAsString()));
        JsonObject answer = new JsonObject();
        answer.add("user", user);
        // Wrapped under "user", the shape of a login answer that saveUserData reads.
        UserPreferences.saveUserData(answer);
        UserPreferences.markLoggedIn();
        return user;
    }

    private JsonObject userWithToken(String token) {
        // Returns the first match in store order, skips users with no access_token, and gives null
        // when none match.
        for (JsonObject user : store.all("users")) {
            if (user.has("access_token") && token.equals(user.get("access_token").getAsString())) {
                return user;
            }
        }
        return null;
    }

    private static void waitUntil(BooleanSupplier done) {
        // Every wait in this class goes through Waits.until with the same limit and flag; the
        // supplier is adapted by method reference.
        Waits.until(5000, true, done::getAsBoolean);
    }
}
