/*
 * Walks one new user through the app on the Robolectric runtime against the local server. The user
 * signs in with a display name supplied through a system property, passes onboarding to the home
 * screen and checks the intro greeting. They then go through the create popup to the recommend
 * form, fill it and submit it. Last, they open a fresh home screen whose feed must contain the new
 * post. Each step works on the activity the previous step started. Results that come back from the
 * server asynchronously are polled with waitUntil instead of being asserted at once.
 */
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
import com.fenroza.app.features.onboarding.FenrozaIntroActivity;
import com.fenroza.app.features.posts.create.CreatePostRecoActivity;
import com.fenroza.app.features.posts.create.TopicSubSelectionLayout;
import com.fenroza.server.LocalServers;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.rove.travel.app.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * A new user signs in with Facebook at the launcher, is onboarded, creates a post from the home
 * screen's create button and sees it in the home feed, all against the local server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class EndToEndTest {

    /**
     * The property is process-wide, so it is removed after the test, pass or fail, before it can
     * change sign-ins in later tests in the same JVM.
     */
    @After
    public void clearName() {
        System.clearProperty("facebook.login.name");
    }

    @Test
    public void newUserPostsAndSeesItInTheFeed() throws Exception {
        // The local server has to be running before the sign-in, because the sign-in's calls go to
        // it.
        LocalServers.start();
        // Set before signUp so the sign-in takes this name; the greeting checks only the first
        // name, "Welcome, Ana".
        System.setProperty("facebook.login.name", "Ana Lima");
        Activity home = Onboarding.toHome(Onboarding.signUp("fb-token-end-to-end"));
        // The new user is greeted once, by the name that the sign-in gave.
        Activity intro = Screens.next(home, FenrozaIntroActivity.class);
        assertEquals("Welcome, Ana", ((TextView) intro.findViewById(R.id.welcome_fenroza)).getText().toString());
        // The create button opens a popup window, not an activity, so its recommend entry is
        // reached through the application shadow's latest popup.
        home.findViewById(R.id.create_post_button).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.p_create_post_recommend).performClick();

        Activity create = Screens.next(home, CreatePostRecoActivity.class);
        // The composer's two text fields and the first topic row are checked as drawn before the
        // test fills them.
        Screens.assertDrawn(create.findViewById(R.id.activity_create_post_edit_text));
        Screens.assertDrawn(create.findViewById(R.id.edittext_search));
        Screens.assertRowDrawn(((TopicSubSelectionLayout) create.findViewById(R.id.topic_sub_selection_layout)).topicRecycler, 0);
        ((TopicSubSelectionLayout) create.findViewById(R.id.topic_sub_selection_layout)).setTopicSubItem(new TopicMeetPair(
                new Topic(JsonParser.parseString("{id:'t1',topic:'Food'}").getAsJsonObject()),
                new SuggestionToMeet(JsonParser.parseString("{id:'s1',name:'Ramen'}").getAsJsonObject())));
        ((TextView) create.findViewById(R.id.edittext_search)).setText("Noodles by the river");
        ((TextView) create.findViewById(R.id.activity_create_post_edit_text)).setText("The stall opens at six");
        // The create screen finishes once the post is accepted, and waitUntil polls for that for
        // up to five seconds.
        create.findViewById(R.id.activity_create_post_button).performClick();
        waitUntil(create::isFinishing);

        // A new home activity is opened from its own class so that its feed loads from the server
        // again, this time with the post in it.
        Activity feedScreen = Screens.open(new Intent(home, home.getClass()));
        // The list can be missing at first and its items arrive asynchronously, so the whole
        // search is retried until it finds the post.
        waitUntil(() -> {
            RecyclerView feed = feedScreen.findViewById(R.id.my_feed_player_container);
            if (feed == null) {
                return false;
            }
            for (JsonElement item : ((FeedAdapter) feed.getAdapter()).items) {
                JsonElement post = item.getAsJsonObject().get("post");
                // Items without a post field are skipped. The text is compared in JSON form,
                // quotes included, because String.valueOf on a JSON string primitive gives "\"The
                // stall opens at six\"".
                if (post != null && "\"The stall opens at six\"".equals(String.valueOf(post.getAsJsonObject().get("text")))) {
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Adapts a BooleanSupplier to the callable that Waits.until takes, with a five-second limit.
     */
    private static void waitUntil(BooleanSupplier done) {
        Waits.until(5000, true, done::getAsBoolean);
    }
}
