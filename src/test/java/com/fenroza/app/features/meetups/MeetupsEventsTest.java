package com.fenroza.app.features.meetups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fenroza.app.UserPreferences;
import com.fenroza.app.datamodel.Topic;
import com.fenroza.app.features.events.create.LocationPickerActivity;
import com.fenroza.app.features.events.details.EventDetailActivity;
import com.fenroza.server.LocalServers;
import com.fenroza.server.RestServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rove.travel.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** Meetups and events against the local server, each started as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class MeetupsEventsTest {

    private RestServer server;

    @Before
    public void startServer() throws Exception {
        server = LocalServers.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
    }

    /** Signs userId in with a session the server issued, as the login flow keeps it. */
    private void signIn(String userId, String firstName) {
        JsonObject user = JsonParser.parseString("{\"id\":\"" + userId + "\",\"first_name\":\"" + firstName
                + "\",\"last_name\":\"T\",\"profile_picture\":\"\",\"gender\":\"female\",\"age\":\"30\",\"location\":\"Town\"}").getAsJsonObject();
        server.store.insert("users", user);
        UserPreferences.saveCookie("sessionid=" + server.store.newSession(userId));
        JsonObject login = new JsonObject();
        JsonObject saved = user.deepCopy();
        saved.addProperty("character_limit_post", 300);
        login.add("user", saved);
        UserPreferences.saveUserData(login);
        UserPreferences.markLoggedIn();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!done.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    private String createMeetup(final CreateMeetupActivity screen, String title) throws Exception {
        final ViewGroup activities = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.activity_selection_layout)).getChildAt(1);
        waitFor(() -> activities.getChildCount() > 0);
        activities.getChildAt(0).performClick();
        screen.findViewById(R.id.location_layout).performClick();
        Intent picked = new Intent().putExtra("pickType", 1).putExtra("lat", 52.5).putExtra("lng", 13.4).putExtra("address", "Cafe Street 1");
        shadowOf(screen).receiveResult(new Intent(screen, LocationPickerActivity.class), Activity.RESULT_OK, picked);
        ((EditText) screen.findViewById(R.id.create_post_title)).setText(title);
        screen.findViewById(R.id.activity_create_post_button).performClick();
        waitFor(() -> shadowOf(screen).getNextStartedActivity() != null || screen.isFinishing());
        return server.store.all("meetups").isEmpty() ? null : server.store.all("meetups").get(0).get("id").getAsString();
    }

    private CreateMeetupActivity openCreateMeetup() {
        Topic topic = new Topic(JsonParser.parseString("{\"id\":\"t1\",\"title\":\"Coffee\"}").getAsJsonObject());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateMeetupActivity.class).putExtra("keyPostTopic", topic);
        return Robolectric.buildActivity(CreateMeetupActivity.class, intent).setup().get();
    }

    @Test
    public void aMeetupCreatedOnItsScreenShowsOnTheMeetupScreen() throws Exception {
        signIn("7", "Ada");
        String meetupId = createMeetup(openCreateMeetup(), "Morning coffee by the river");
        assertNotNull(meetupId);

        Intent open = new Intent(RuntimeEnvironment.getApplication(), MeetupDetailsActivity.class).putExtra("meetupId", meetupId);
        final MeetupDetailsActivity details = Robolectric.buildActivity(MeetupDetailsActivity.class, open).setup().get();
        waitFor(() -> details.header.meetup != null);
        assertEquals("Morning coffee by the river", details.header.titleText.getText().toString());
        assertEquals(View.VISIBLE, details.header.manageAction.getVisibility());
    }

    @Test
    public void aJoinRequestReachesTheHostWhoApprovesIt() throws Exception {
        signIn("8", "Host");
        final String meetupId = createMeetup(openCreateMeetup(), "Evening walk");

        signIn("9", "Guest");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MeetupDetailsActivity.class).putExtra("meetupId", meetupId);
        final MeetupDetailsActivity details = Robolectric.buildActivity(MeetupDetailsActivity.class, open).setup().get();
        waitFor(() -> details.header.meetup != null);
        details.header.joinAction.performClick();
        waitFor(() -> server.store.get("requests", "m" + meetupId + "u9") != null);

        signIn("8", "Host");
        Intent requests = new Intent(RuntimeEnvironment.getApplication(), MeetupRequestsListActivity.class).putExtra("meetupId", meetupId);
        final MeetupRequestsListActivity list = Robolectric.buildActivity(MeetupRequestsListActivity.class, requests).setup().get();
        final android.widget.ListView listView = (android.widget.ListView) list.findViewById(R.id.list_view);
        waitFor(() -> listView.getAdapter() != null && listView.getAdapter().getCount() > 1);
        View card = listView.getAdapter().getView(1, null, listView);
        card.findViewById(R.id.op_action).performClick();
        waitFor(() -> "APPROVED".equals(server.store.get("requests", "m" + meetupId + "u9").get("status").getAsString()));
        assertEquals(list.getString(R.string.state_accepted), ((TextView) card.findViewById(R.id.status_text)).getText().toString());
    }

    @Test
    public void aMeetupWithoutATitleIsNotSent() throws Exception {
        signIn("10", "Ada");
        assertNull(createMeetup(openCreateMeetup(), "ab"));
    }

    @Test
    public void aFailedJoinPutsTheJoinActionBack() throws Exception {
        signIn("11", "Host");
        final String meetupId = createMeetup(openCreateMeetup(), "Board games");
        signIn("12", "Guest");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MeetupDetailsActivity.class).putExtra("meetupId", meetupId);
        final MeetupDetailsActivity details = Robolectric.buildActivity(MeetupDetailsActivity.class, open).setup().get();
        waitFor(() -> details.header.meetup != null);
        server.store.get("meetups", meetupId).addProperty("is_hidden", true); // the host stopped requests
        details.header.joinAction.performClick();
        waitFor(() -> "JOIN".equals(details.header.joinActionText.getText().toString()));
        assertNull(server.store.get("requests", "m" + meetupId + "u12"));
    }

    @Test
    public void anEventShowsOnItsScreenAndTakesAnRsvp() throws Exception {
        signIn("13", "Ada");
        JsonObject event = JsonParser.parseString("{\"title\":\"Picnic\",\"description\":\"Bring food\",\"privacy\":\"PUBLIC\","
                + "\"start_time\":\"2030-01-01 10:00:00\",\"end_time\":\"2030-01-01 12:00:00\",\"location\":\"Park\",\"host_id\":\"14\"}").getAsJsonObject();
        final String eventId = server.store.insert("events", event).get("id").getAsString();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), EventDetailActivity.class).putExtra("event_id", eventId);
        final EventDetailActivity screen = Robolectric.buildActivity(EventDetailActivity.class, open).setup().get();
        final View going = screen.findViewById(R.id.event_going_box_button);
        waitFor(() -> going.hasOnClickListeners());
        going.performClick();
        waitFor(() -> server.store.get("follows", "e" + eventId + "u13") != null
                && "GOING".equals(server.store.get("follows", "e" + eventId + "u13").get("rsvp").getAsString()));
        assertEquals("Going", ((TextView) screen.findViewById(R.id.event_going_text)).getText().toString());
    }
}
