/*
 * Drives event creation from CreateEventActivity through LocationPickerActivity to
 * EventDetailActivity, and lists a place's events in EventsListActivty, all against the local REST
 * server. Picker screens are built by hand from the intent the creating screen started for a
 * result. Their result intents are passed back with receiveResult, as the system would do after
 * the picker finishes. Granted location permissions, plus a stored position beside the cafe gp30,
 * place that cafe nearby. Most waits move the looper's clock on, so delayed work such as layout
 * passes runs; the picker's searches are awaited without moving it.
 */
package com.fenroza.app.features.events;

import static com.fenroza.app.TestUsers.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenroza.app.DateTimeUtils;
import com.fenroza.app.DurationPickerDialog;
import com.fenroza.app.Screens;
import com.fenroza.app.TestUsers;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.Waits;
import com.fenroza.app.custom.widgets.LocationAutoCompleteTextView;
import com.fenroza.app.features.events.create.CreateEventActivity;
import com.fenroza.app.features.events.create.LocationPickerActivity;
import com.fenroza.app.features.events.details.EventDetailActivity;
import com.fenroza.server.LocalServers;
import com.fenroza.server.RestServer;
import com.google.gson.JsonObject;
import com.rove.travel.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** An event made in the app at a place picked nearby: its screen, and its place's events, under a header that hides as they scroll. */
@RunWith(RobolectricTestRunner.class)
public class PlaceEventsTest {

    /**
     * Unlike a plain wait, each turn moves the looper's clock on by 50 ms, for up to 5 s of real
     * time.
     */
    static void await(Callable<Boolean> done) {
        Waits.until(5000, true, done);
    }

    @Test
    public void anEventMadeInTheAppOpensAndShowsAmongItsPlacesEvents() throws Exception {
        RestServer server = LocalServers.start();
        TestUsers.signIn("Ada");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        // The stored position is about 44 m south and 58 m west of the cafe's 48.8570, 2.3530,
        // roughly 73 m in all.
        UserPreferences.editor.putFloat("latitude", 48.8566f).putFloat("longitude", 2.3522f).commit();
        server.store.insert("places", json("{id:'gp30',google_id:'gp30',name:'Cafe Near',type:'BUSINESS',"
                + "category:'cafe',vicinity:'Old Town',image:'',lat:48.8570,lng:2.3530,checked_in:[]}"));
        // An event elsewhere is not among the place's events.
        server.store.insert("events", json("{title:'Picnic',privacy:'ALL',start_time:'2030-01-01 10:00:00',"
                + "end_time:'2030-01-01 12:00:00',location:'',latitude:'48.9',longitude:'2.4',host_id:'1'}"));

        Intent open = new Intent(RuntimeEnvironment.getApplication(), CreateEventActivity.class)
                .putExtra("interestId", "t1").putExtra("interestName", "Coffee").putExtra("interestColor", "ff8800");
        CreateEventActivity create = Robolectric.buildActivity(CreateEventActivity.class, open).setup().get();
        ((EditText) create.findViewById(R.id.c_event_edit_what_activity)).setText("Chess club");
        create.findViewById(R.id.pick_location).performClick();
        // The picker is not launched for real; its intent is taken from the create screen's queue
        // of activities started for a result.
        Intent pick = shadowOf(create).getNextStartedActivityForResult().intent;
        LocationPickerActivity picker = Robolectric.buildActivity(LocationPickerActivity.class, pick).setup().get();
        ListView nearby = (ListView) picker.findViewById(R.id.location_picker_nearby);
        // The picker's search runs as a task of its own, which waits for no clock.
        Waits.until(5000, false, () -> nearby.getAdapter() != null && nearby.getAdapter().getCount() == 1);
        // Tapping the single nearby row sets the picker's result intent, which is then delivered
        // to the creating screen against the original request intent.
        shadowOf(nearby).performItemClick(0);
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        create.findViewById(R.id.event_create_done).performClick();
        EventDetailActivity details = Screens.next(create, EventDetailActivity.class);
        TextView duration = (TextView) details.findViewById(R.id.event_duration);
        // The details fill in after setup, so the name is awaited first, and only then is the
        // duration read.
        await(() -> "Chess club".equals(((TextView) details.findViewById(R.id.event_name)).getText().toString()));
        // As long as it was made: the screen reads the times back.
        assertEquals(DateTimeUtils.formatDurationMinutes(DurationPickerDialog.defaultDurationMillis()), duration.getText().toString());

        EventsListActivty list = Robolectric.buildActivity(EventsListActivty.class,
                new Intent().putExtra("KEY_PLACE_ID", "gp30")).setup().get();
        await(() -> list.getEventAdapter() != null);
        // There is one item because the Picnic at 48.9, 2.4 is about 6 km from the cafe; only
        // Chess club is at the cafe.
        assertEquals(1, list.getEventAdapter().items.size());
        // Calling getView with no parent builds the card directly, so its texts can be read
        // without laying out the list.
        View card = list.getEventAdapter().getView(0, null, null);
        assertEquals("Chess club", ((TextView) card.findViewById(R.id.event_title)).getText().toString());
        // The location line joins the place's name and vicinity with ", ".
        assertEquals("Cafe Near, Old Town", ((TextView) card.findViewById(R.id.event_location)).getText().toString());
    }

    @Test
    public void aPlaceTypedInThePickerIsFoundOnAFreshStart() throws Exception {
        // Nothing is stored on the server here, yet searching for the typed name must return
        // exactly one suggestion.
        TestUsers.signIn("Ada");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), CreateEventActivity.class)
                .putExtra("interestId", "88").putExtra("interestName", "Travel").putExtra("interestColor", "1e88e5");
        CreateEventActivity create = Robolectric.buildActivity(CreateEventActivity.class, open).setup().get();
        create.findViewById(R.id.pick_location).performClick();
        Intent pick = shadowOf(create).getNextStartedActivityForResult().intent;
        LocationPickerActivity picker = Robolectric.buildActivity(LocationPickerActivity.class, pick).setup().get();
        LocationAutoCompleteTextView search = picker.findViewById(R.id.location_picker_search);
        search.setText("Harbour Hall");
        Waits.until(5000, false, () -> search.getAdapter() != null && search.getAdapter().getCount() == 1);
        // The suggestion is tapped as in the drop-down list.
        ListView rows = new ListView(picker);
        rows.setAdapter(search.getAdapter());
        Screens.laidOut(rows);
        search.getOnItemClickListener().onItemClick(rows, rows.getChildAt(0), 0, 0);
        // Choosing the suggestion finishes the picker. Its result intent then gives the creating
        // screen's location field the typed name.
        Waits.until(5000, false, picker::isFinishing);
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("Harbour Hall", ((TextView) create.findViewById(R.id.event_location_edit)).getText().toString());
    }

    @Test
    public void anEventSentWithABlankTitleOpens() throws Exception {
        RestServer server = LocalServers.start();
        TestUsers.signIn("Ada");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), CreateEventActivity.class)
                .putExtra("interestId", "t1").putExtra("interestName", "Coffee").putExtra("interestColor", "ff8800");
        CreateEventActivity create = Robolectric.buildActivity(CreateEventActivity.class, open).setup().get();
        // A title of spaces is a title to the form: its Done is enabled.
        ((EditText) create.findViewById(R.id.c_event_edit_what_activity)).setText("  ");
        assertTrue(create.findViewById(R.id.event_create_done).isEnabled());
        Screens.tap(create.findViewById(R.id.event_create_done));
        // The new event's id comes from the event_id extra of the details intent that the create
        // screen started.
        Intent details = Screens.started(create, EventDetailActivity.class);
        // The stored title keeps both spaces, so it reaches the server untrimmed.
        assertEquals("  ", server.store.get("events", details.getStringExtra("event_id")).get("title").getAsString());
    }

    /** Ada opens the events of the cafe gp30, with the numbered events stored at the point given. */
    static EventsListActivty placeEvents(String title, int count, String latitude, String longitude) throws Exception {
        RestServer server = LocalServers.start();
        TestUsers.signIn("Ada");
        server.store.insert("places", json("{id:'gp30',google_id:'gp30',name:'Cafe Near',type:'BUSINESS',"
                + "category:'cafe',vicinity:'Old Town',image:'',lat:48.8570,lng:2.3530,checked_in:[]}"));
        // Each event's title carries its index ("Picnic 0", "Picnic 1", ...); all share one time
        // slot and the coordinates given.
        for (int i = 0; i < count; i++) {
            server.store.insert("events", json("{title:'" + title + " " + i + "',privacy:'ALL',start_time:'2030-01-01 10:00:00',"
                    + "end_time:'2030-01-01 12:00:00',location:'',latitude:'" + latitude + "',longitude:'" + longitude + "',host_id:'1'}"));
        }
        EventsListActivty list = Robolectric.buildActivity(EventsListActivty.class,
                new Intent().putExtra("KEY_PLACE_ID", "gp30")).setup().get();
        // Returns as soon as the adapter exists.
        await(() -> list.getEventAdapter() != null);
        return list;
    }

    @Test
    public void theFeedShownForAPlaceWithoutEventsLoadsItsNextPageAsItScrolls() throws Exception {
        // 25 events elsewhere: none at the place, two pages of the general feed.
        EventsListActivty list = placeEvents("Picnic", 25, "48.9", "2.4");
        // Scrolled to its end, the list holds the "no event" card and both pages of the feed.
        ListView events = (ListView) list.findViewById(R.id.fragment_events_list_view);
        await(() -> {
            // The last row is selected again on every turn, because the count grows when the next
            // page arrives. 26 is the "no event" card plus the 25 feed events.
            events.setSelection(events.getCount() - 1);
            return list.getEventAdapter().items.size() == 26;
        });
    }

    @Test
    public void theHeaderOverAPlacesEventsHidesAsTheyScrollUp() throws Exception {
        // All 8 events sit at 48.857, 2.353, which are the cafe's own coordinates, so they are its
        // events.
        EventsListActivty list = placeEvents("Chess", 8, "48.857", "2.353");
        View header = list.findViewById(R.id.header_layout);
        Screens.assertDrawn(header);
        // A finger drags the events up by 300 px.
        View events = list.findViewById(R.id.fragment_events_list_view);
        long now = SystemClock.uptimeMillis();
        // Every event uses the same timestamp. The finger goes down at y 400 and moves up in 20 px
        // steps (15 moves, 380 down to 100), a 300 px drag.
        events.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 400, 0));
        for (int y = 380; y >= 100; y -= 20) {
            events.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        events.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 100, 0));
        // The header has finished hiding when header_layout is translated up by exactly the height
        // of the inner header view.
        await(() -> header.getTranslationY() == -list.findViewById(R.id.header).getHeight());
    }
}
