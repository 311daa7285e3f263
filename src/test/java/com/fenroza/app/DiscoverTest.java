/*
 * Checks that Discover's online-only filter returns just the people who hold a live socket to the
 * chat server. The signed-in user gets people_to_meet set and the date-of-birth popup flag marked
 * as shown, and two more users are created. One of them, bo, is made online by a socket that joins
 * the summary channel under his id. The test opens Discover and its filter popup, waits for a
 * suggestion to be selected, turns the online switch on and applies the filter, then expects one
 * result, bo.
 */
package com.fenroza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.fenroza.app.features.peoplediscovery.PeopleFilterPopup;
import com.fenroza.app.features.tabscreen.TabScreenActivity;
import com.google.gson.JsonObject;
import com.rove.travel.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.socket.client.IO;
import io.socket.client.Socket;

/** Discover's filter, chosen in its popup, against the local server. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {

    @Test
    public void onlineOnShowsOnlyPeopleOnline() throws Exception {
        JsonObject me = TestUsers.signIn("Ana");
        me.addProperty("people_to_meet", "s1");
        // Saved before the screen opens, with commit writing it at once.
        UserPreferences.editor.putBoolean("KEY_DOB_POPUP_SHOWN", true).commit();
        String bo = TestUsers.create("Bo").get("id").getAsString();
        // A user who never connects, the one the online filter must leave out.
        TestUsers.create("Cy");
        // Bo has the app open on his phone: its messages tab holds a socket to the chat server.
        IO.Options options = new IO.Options();
        options.forceNew = true;
        Socket phone = IO.socket(ServerAddress.socket(BuildConfig.CHAT_SERVER_URL), options);
        BlockingQueue<Boolean> connected = new LinkedBlockingQueue<>();
        phone.on("connect", args -> connected.add(true));
        phone.connect();
        try {
            assertNotNull(connected.poll(5, TimeUnit.SECONDS));
            // Joins the summary channel under bo's id, as the messages tab's socket does.
            phone.emit("join_summary", bo);

            TabScreenActivity home = Robolectric.buildActivity(TabScreenActivity.class, new Intent()).setup().get();
            home.findViewById(R.id.tab_discover).performClick();
            final DiscoverPeopleTab tab = HomeTest.page(home, DiscoverPeopleTab.class);
            home.findViewById(R.id.header_filter_discover).performClick();
            final PeopleFilterPopup filter = tab.filterPopup;
            // The switch is tapped only after the popup has loaded and selected a suggestion.
            Waits.until(5000, false, () -> filter.selectedSuggestion != null);
            Screens.assertDrawn(filter.findViewById(R.id.selected_suggestion));
            Screens.tap(filter.onlineSwitch);
            Screens.tap(filter.findViewById(R.id.action_discover));

            Waits.until(5000, false, () -> tab.adapter.items.size() > 0);
            // Only bo has a socket, so exactly one person is returned.
            assertEquals(1, tab.adapter.items.size());
            assertEquals(bo, tab.adapter.items.get(0).getAsJsonObject().get("id").getAsString());
        } finally {
            phone.close();
        }
    }
}
