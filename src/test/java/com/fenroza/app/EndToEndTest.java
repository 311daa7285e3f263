package com.fenroza.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenroza.app.datamodel.SuggestionToMeet;
import com.fenroza.app.datamodel.Topic;
import com.fenroza.app.features.posts.create.TopicSubSelectionLayout;
import com.fenroza.server.LocalServers;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.rove.travel.app.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * A new user signs in with Facebook at the launcher, is onboarded, creates a post from the home
 * screen's create button and sees it in the home feed, all against the local server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class EndToEndTest {

    @After
    public void clearToken() {
        System.clearProperty("facebook.login.token");
        System.clearProperty("facebook.login.name");
    }

    @Test
    public void newUserPostsAndSeesItInTheFeed() throws Exception {
        LocalServers.start();
        System.setProperty("facebook.login.token", "fb-token-end-to-end");
        System.setProperty("facebook.login.name", "Ana Lima");
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String launcherName = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0).activityInfo.name;
        Activity launcher = start(main.setClassName(RuntimeEnvironment.getApplication(), launcherName));
        launcher.findViewById(R.id.fb_login_button).performClick();

        Activity home = Onboarding.toHome(start(waitForStart(launcher, "features.login.PreferenceSelectionActivity")));
        // The new user is greeted once, by the name that the sign-in gave.
        Activity intro = start(waitForStart(home, "features.onboarding.FenrozaIntroActivity"));
        assertEquals("Welcome, Ana", ((TextView) intro.findViewById(R.id.welcome_fenroza)).getText().toString());
        home.findViewById(R.id.create_post_button).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.p_create_post_recommend).performClick();

        Activity create = start(waitForStart(home, "features.posts.create.CreatePostRecoActivity"));
        Screens.assertDrawn(create.findViewById(R.id.activity_create_post_edit_text));
        Screens.assertDrawn(create.findViewById(R.id.edittext_search));
        Screens.assertRowDrawn(((TopicSubSelectionLayout) create.findViewById(R.id.topic_sub_selection_layout)).topicRecycler, 0);
        ((TopicSubSelectionLayout) create.findViewById(R.id.topic_sub_selection_layout)).setTopicSubItem(new TopicMeetPair(
                new Topic(JsonParser.parseString("{id:'t1',topic:'Food'}").getAsJsonObject()),
                new SuggestionToMeet(JsonParser.parseString("{id:'s1',name:'Ramen'}").getAsJsonObject())));
        ((TextView) create.findViewById(R.id.edittext_search)).setText("Noodles by the river");
        ((TextView) create.findViewById(R.id.activity_create_post_edit_text)).setText("The stall opens at six");
        create.findViewById(R.id.activity_create_post_button).performClick();
        waitUntil(create::isFinishing);

        Activity feedScreen = start(new Intent(home, home.getClass()));
        waitUntil(() -> {
            RecyclerView feed = feedScreen.findViewById(R.id.my_feed_player_container);
            if (feed == null) {
                return false;
            }
            for (JsonElement item : ((FeedAdapter) feed.getAdapter()).items) {
                JsonElement post = item.getAsJsonObject().get("post");
                if (post != null && "\"The stall opens at six\"".equals(String.valueOf(post.getAsJsonObject().get("text")))) {
                    return true;
                }
            }
            return false;
        });
    }

    private static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Waits until the activity has started the screen named, and returns its intent. */
    private static Intent waitForStart(Activity from, String screen) {
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals("com.fenroza.app." + screen)) {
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
