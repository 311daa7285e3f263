package com.fenroza.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.fenroza.server.LocalServers;
import com.google.gson.JsonParser;
import com.rove.travel.app.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

/** A new user's way from the launcher through the onboarding that the app runs, to home. */
public final class Onboarding {

    private Onboarding() {
    }

    /** Starts the launcher activity that the manifest names, as Android does. */
    public static Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String launcherName = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0).activityInfo.name;
        return start(main.setClassName(RuntimeEnvironment.getApplication(), launcherName));
    }

    /** A new user signs in with Facebook at the launcher; returns the interests screen. */
    public static Activity signUp(String facebookToken) {
        System.setProperty("facebook.login.token", facebookToken);
        try {
            Activity launcher = launch();
            launcher.findViewById(R.id.fb_login_button).performClick();
            return start(waitForStart(launcher, "features.login.PreferenceSelectionActivity"));
        } finally {
            System.clearProperty("facebook.login.token");
        }
    }

    /**
     * From the interests screen to home: picks the first five interests, skips each details step,
     * names a favourite destination (found by image search), posts it, and returns the home screen.
     */
    public static Activity toHome(Activity interests) throws IOException {
        ViewGroup tiles = interests.findViewById(R.id.flowlayout_whom_to_meet);
        for (int i = 0; i < 5; i++) {
            tiles.getChildAt(i).findViewById(R.id.linearlayout_whom_to_meet_tile).performClick();
        }
        interests.findViewById(R.id.linearlayout_whom_to_meet_next).performClick();

        Activity details = start(waitForStart(interests, "features.onboarding.CollectNewUserDetailsActivity"));
        Intent favourite = null;
        for (int step = 0; step < 5 && favourite == null; step++) {
            details.findViewById(R.id.tv_skip).performClick();
            favourite = next(details, "features.onboarding.OnboardingMCPChooseFavoriteActivity");
        }
        LocalServers.start().store.insert("images", JsonParser.parseString("{name:'Lisbon river',contentUrl:'"
                + System.getProperty(LocalServers.SETTING) + "/app/catalogue/88.png'}").getAsJsonObject());
        Activity destination = start(favourite);
        TextView search = destination.findViewById(R.id.edittext_search);
        search.setText("Lisbon");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);

        Activity post = start(waitForStart(destination, "features.onboarding.OnboardingMCPPostActivity"));
        ((TextView) post.findViewById(R.id.description_edit_text)).setText("Trams up the hills");
        post.findViewById(R.id.ll_next).performClick();
        return start(waitForStart(post, "features.tabscreen.TabScreenActivity"));
    }

    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(screen, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the activity has started the screen named (under com.fenroza.app), and returns its intent. */
    public static Intent waitForStart(Activity from, String screen) {
        Intent[] found = new Intent[1];
        Waits.until(5000, true, () -> found[0] != null || (found[0] = next(from, screen)) != null);
        return found[0];
    }

    /** The last screen of that name that the activity started since asked last, or null. */
    private static Intent next(Activity from, String screen) {
        Intent found = null;
        for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals("com.fenroza.app." + screen)) {
                found = next;
            }
        }
        return found;
    }
}
