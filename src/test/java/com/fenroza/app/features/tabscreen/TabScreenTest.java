/*
 * Stores Remote Config values that turn the rate-us card on from session count 1, plus four posts
 * by the signed-in user. It then launches the app and follows it to TabScreenActivity. The test
 * passes once a FeedRateUsCardView is among the feed's child views within 5 s.
 */
package com.fenroza.app.features.tabscreen;

import static com.fenroza.app.TestUsers.json;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import com.fenroza.app.Screens;
import com.fenroza.app.TestUsers;
import com.fenroza.app.Waits;
import com.fenroza.app.features.feed.cardview.FeedRateUsCardView;
import com.fenroza.server.LocalServers;
import com.fenroza.server.RestServer;
import com.google.gson.JsonObject;
import com.rove.travel.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the home screen shows at launch of what the server turns on for the app. */
@RunWith(RobolectricTestRunner.class)
public class TabScreenTest {

    @Test
    public void theRateUsCardShowsWhenTheServerTurnsItOn() throws Exception {
        RestServer server = LocalServers.start();
        String me = TestUsers.signIn("Ana").get("id").getAsString();
        // The settings row is read as the "remote_config" id. Every value is a string, including
        // the flag and the counts.
        server.store.insert("settings", json("{id:'remote_config',show_review_card:'true',show_review_on_session_count:'1',dont_show_review_on_session:'0'}"));
        for (int i = 0; i < 4; i++) {
            // Here created_by is just the user's id string, not a user object.
            server.store.insert("posts", json("{type:'RECOMMEND',text:'Tip " + i + "',created_by:'" + me + "',topic:{id:'88',topic:'Travel'}}"));
        }
        Activity home = Screens.next(Screens.launch(), TabScreenActivity.class);
        Waits.until(5000, true, () -> {
            RecyclerView feed = home.findViewById(R.id.my_feed_player_container);
            if (feed == null) {
                // While the feed view does not exist yet, false keeps the wait polling.
                return false;
            }
            // Measures and lays the RecyclerView out by hand in a 1000 by 4000 box. RecyclerView
            // only adds child views during layout, so without this getChildCount would stay at
            // zero.
            feed.measure(0, 0);
            feed.layout(0, 0, 1000, 4000);
            for (int i = 0; i < feed.getChildCount(); i++) {
                if (feed.getChildAt(i) instanceof FeedRateUsCardView) {
                    return true;
                }
            }
            return false;
        });
    }
}
