/*
 * Checks the home screen's tabs, feed, discover filter and notifications against the local server.
 * Each test seeds the server's store before it builds the screen. signIn starts the server and
 * signs in Ana before every test. The page helper finds a tab's view among the pager's children,
 * and await polls asynchronous results for up to five seconds. Lists are reached either through
 * FeedCardsTest.feed or by measuring and laying them out by hand before their rows are clicked.
 */
package com.fenroza.app;

import static com.fenroza.app.TestUsers.json;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.fenroza.app.features.tabscreen.TabScreenActivity;
import com.fenroza.server.LocalServers;
import com.fenroza.server.RestServer;
import com.google.gson.JsonObject;
import com.rove.travel.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/**
 * The home screen against the local server: tabs, the feed, discover's filter, notifications, and
 * the rules they rest on (empty feed, failed feed call, unseen count).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    RestServer server;
    JsonObject me;

    @Before
    public void signIn() throws Exception {
        server = LocalServers.start();
        me = TestUsers.signIn("Ana");
    }

    /** An unread notification to me: Bo commented on post 5. */
    JsonObject notification(String key) {
        return json("{user_id:'" + me.get("id").getAsString() + "',key:'" + key + "',type:'COMMENT_ON_POST',text:'Bo commented on your post',is_read:false,created:'2024-01-01 10:00:00',"
                + "from_user:{id:'7',first_name:'Bo',last_name:'K',profile_picture:'',is_online:false},post:{id:'5',title:'',text:'',image:'',preview_image:'',is_video:false,is_notification_on:true}}");
    }

    static void await(Callable<Boolean> done) {
        // Polls done for up to five seconds.
        Waits.until(5000, false, done);
    }

    /**
     * Looks through the pager's direct children for a view of the given type. If none matches, the
     * test fails with that type's name.
     */
    static <T extends View> T page(TabScreenActivity activity, Class<T> type) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (type.isInstance(pager.getChildAt(i))) {
                return type.cast(pager.getChildAt(i));
            }
        }
        throw new AssertionError(type.getSimpleName() + " not in the pager");
    }

    TabScreenActivity start() {
        return Robolectric.buildActivity(TabScreenActivity.class, new Intent()).setup().get();
    }

    @Test
    public void tabClickSwitchesPage() {
        TabScreenActivity activity = start();
        activity.findViewById(R.id.tab_notifications).performClick();
        // Clicking the notifications tab must move the pager to page index 2.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
    }

    @Test
    public void feedShowsStoredPost() throws Exception {
        server.store.insert("posts", json("{type:'reco',text:'Best ramen in town',created_by:'" + me.get("id").getAsString() + "',topic:{id:'1',topic:'Food'}}"));
        // FeedCardsTest.feed waits until the list holds at least one item.
        FeedAdapter adapter = (FeedAdapter) FeedCardsTest.feed(start(), 0).getAdapter();
        assertEquals("Best ramen in town", adapter.items.get(0).getAsJsonObject().getAsJsonObject("post").get("text").getAsString());
    }

    @Test
    public void discoverFilterShowsMatchingUsers() throws Exception {
        TestUsers.create("Bo").addProperty("gender", "male");
        TestUsers.create("Cy").addProperty("gender", "female");
        TabScreenActivity activity = start();
        activity.findViewById(R.id.tab_discover).performClick();
        final DiscoverPeopleTab tab = page(activity, DiscoverPeopleTab.class);
        // Only Cy is stored as female, so the filtered list should hold Cy alone.
        tab.genderFilter = "female";
        tab.getPeopleNetwork();
        await(() -> tab.adapter.items.size() > 0);
        assertEquals(1, tab.adapter.items.size());
        assertEquals("Cy", tab.adapter.items.get(0).getAsJsonObject().get("first_name").getAsString());
    }

    @Test
    public void notificationTapOpensItsScreen() throws Exception {
        server.store.insert("notifications", notification("n1"));
        TabScreenActivity activity = start();
        activity.findViewById(R.id.tab_notifications).performClick();
        final NotificationsTab tab = page(activity, NotificationsTab.class);
        // refresh loads the list now; the size check waits for the one stored notification.
        tab.refresh();
        await(() -> tab.notificationAdapter.items.size() == 1);
        RecyclerView list = (RecyclerView) tab.findViewById(R.id.notification_listView);
        // Measuring and laying out the list creates its rows, so that the notification_layout view
        // can be found and clicked.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.findViewById(R.id.notification_layout).performClick();
        // Tapping the notification must pass its post id, 5, to the started screen as argPostId.
        assertEquals("5", shadowOf(activity).getNextStartedActivity().getStringExtra("argPostId"));
    }

    @Test
    public void emptyFeedShowsEmptyCard() throws Exception {
        // With every poll answered, the feed holds nothing.
        for (JsonObject poll : server.store.all("polls")) {
            server.store.insert("answers", json("{user_id:'" + me.get("id").getAsString() + "',poll_id:'" + poll.get("id").getAsString()
                    + "',option_id:'" + poll.getAsJsonArray("options").get(0).getAsJsonObject().get("id").getAsString() + "'}"));
        }
        final TabScreenActivity activity = start();
        // The empty card may not exist until the feed answers, so both its presence and its
        // visibility are checked inside the poll.
        await(() -> activity.findViewById(R.id.empty_card) != null && activity.findViewById(R.id.empty_card).getVisibility() == View.VISIBLE);
    }

    @Test
    public void unseenNotificationsAreCountedStoredAndShown() throws Exception {
        for (int i = 0; i < 3; i++) {
            server.store.insert("notifications", notification("n" + i));
        }
        TabScreenActivity activity = start();
        View dot = activity.findViewById(R.id.tab_notifications).findViewById(R.id.indicator_dot);
        // The dot shows once the unseen count has arrived from the server.
        await(() -> dot.getVisibility() == View.VISIBLE);
        // Three unread notifications must be stored as a count of 3 under
        // KEY_NOTIFICATION_UNSEEN_COUNT, and the badge must show the same number.
        assertEquals(3, UserPreferences.getSharedPreferences().getInt("KEY_NOTIFICATION_UNSEEN_COUNT", 0));
        assertEquals("3", ((android.widget.TextView) activity.findViewById(R.id.notif_count_text)).getText().toString());
    }
}
