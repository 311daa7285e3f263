package com.fenroza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.fenroza.server.LocalServers;
import com.fenroza.server.Store;
import com.google.gson.JsonObject;
import com.rove.travel.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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

    private static final String PACKAGE = "com.fenroza.app.features.";
    private Store store;

    @Before
    public void startServers() throws Exception {
        store = LocalServers.start().store;
    }

    @After
    public void clearSettings() {
        System.clearProperty("facebook.login.token");
        store.remove("settings", "app");
    }

    @Test
    public void newUserSignsInWithFacebookAndLandsInOnboarding() throws Exception {
        System.setProperty("facebook.login.token", "fb-token-new");
        Activity launcher = launch();
        launcher.findViewById(R.id.fb_login_button).performClick();

        Intent next = waitForStart(launcher, PACKAGE + "login.PreferenceSelectionActivity");
        JsonObject user = userWithToken("fb-token-new");
        assertNotNull(user);
        assertEquals(user.get("id").getAsString(), UserPreferences.getUserId());
        assertTrue(UserPreferences.isLoggedIn());
        assertNotNull(next);
    }

    @Test
    public void signedInUserAtLaunchGoesHome() throws Exception {
        signedInUser(true);
        Activity launcher = launch();
        assertNotNull(waitForStart(launcher, PACKAGE + "tabscreen.TabScreenActivity"));
    }

    @Test
    public void chosenInterestsReachTheServer() throws Exception {
        JsonObject user = signedInUser(false);
        Activity preferences = start(waitForStart(launch(), PACKAGE + "login.PreferenceSelectionActivity"));
        ViewGroup tiles = preferences.findViewById(R.id.flowlayout_whom_to_meet);
        List<String> chosen = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            WhomToMeetTile tile = (WhomToMeetTile) tiles.getChildAt(i);
            tile.findViewById(R.id.linearlayout_whom_to_meet_tile).performClick();
            chosen.add(tile.getSuggestionToMeet().id);
        }
        preferences.findViewById(R.id.linearlayout_whom_to_meet_next).performClick();

        waitUntil(() -> user.has("people_to_meet"));
        assertEquals(String.join(",", chosen), user.get("people_to_meet").getAsString());
    }

    @Test
    public void serverMinimumAboveTheAppForcesAnUpdate() throws Exception {
        JsonObject settings = new JsonObject();
        settings.addProperty("id", "app");
        settings.addProperty("min_app_version", 177);
        store.insert("settings", settings);
        assertNotNull(waitForStart(launch(), PACKAGE + "login.ForceUpdateActivity"));
    }

    @Test
    public void failedFacebookSignInShowsTheErrorAndOffersTheReport() throws Exception {
        Activity launcher = launch();
        int users = store.all("users").size();
        launcher.findViewById(R.id.fb_login_button).performClick();

        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Facebook login is not available here", ShadowToast.getTextOfLatestToast());
        assertFalse(UserPreferences.isLoggedIn());
        assertEquals(users, store.all("users").size());
        launcher.findViewById(R.id.alt_tv_facing_issues).performClick();
        assertNotNull(waitForStart(launcher, PACKAGE + "login.ReportIssueActivity"));
    }

    /** A user the server knows, signed in with the session cookie the server issued. */
    private JsonObject signedInUser(boolean onboarded) {
        JsonObject user = new JsonObject();
        user.addProperty("is_onboarded_rove", onboarded);
        user.addProperty("is_deactivated", false);
        store.insert("users", user);
        UserPreferences.saveCookie("sessionid=" + store.newSession(user.get("id").getAsString()));
        JsonObject answer = new JsonObject();
        answer.add("user", user);
        UserPreferences.saveUserData(answer);
        UserPreferences.markLoggedIn();
        return user;
    }

    private JsonObject userWithToken(String token) {
        for (JsonObject user : store.all("users")) {
            if (user.has("access_token") && token.equals(user.get("access_token").getAsString())) {
                return user;
            }
        }
        return null;
    }

    /** The manifest's launcher activity, started as Android starts it. */
    private static Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0).activityInfo.name;
        return start(main.setClassName(RuntimeEnvironment.getApplication(), name));
    }

    private static Activity start(Intent intent) throws Exception {
        Class<?> screen = Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen.asSubclass(Activity.class), intent).setup().get();
    }

    /** Waits until the activity has started the screen named, and returns its intent. */
    private static Intent waitForStart(Activity from, String screen) {
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(screen)) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static void waitUntil(BooleanSupplier done) {
        Waits.until(5000, true, done::getAsBoolean);
    }
}
