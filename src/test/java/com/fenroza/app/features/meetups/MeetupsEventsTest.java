/*
 * Exercises meetups, events, place check-ins and invites through Robolectric screens against the
 * in-process RestServer, whose store the tests both seed and read. startServer runs before each
 * test; helpers then set up state either through the screens (createMeetup) or through ApiClient's
 * Retrofit service (checkIn, friends, photo uploads), and each screen is opened with the intent
 * the app would send. Whose requests the server sees depends on the last signIn, or on a saved
 * user plus a fresh session cookie, so the order of those calls decides the acting user.
 * Asynchronous results are awaited through waitFor rather than asserted at once.
 */
package com.fenroza.app.features.meetups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.fenroza.app.ApiClient;
import com.fenroza.app.BaseRecyclerAdapter;
import com.fenroza.app.DateTimeUtils;
import com.fenroza.app.PeopleRecyclerAdapter;
import com.fenroza.app.Screens;
import com.fenroza.app.TestUsers;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.Waits;
import com.fenroza.app.custom.widgets.HorizontalListView;
import com.fenroza.app.datamodel.Topic;
import com.fenroza.app.features.events.EventsListActivty;
import com.fenroza.app.custom.widgets.LocationAutoCompleteTextView;
import com.fenroza.app.features.events.create.CreateEventActivity;
import com.fenroza.app.features.events.create.LocationPickerActivity;
import com.fenroza.app.features.events.create.ThemePhotoPickerActivity;
import com.fenroza.app.features.checkin.BusinessPlaceActivity;
import com.fenroza.app.features.events.details.AlbumViewActivity;
import com.fenroza.app.features.events.details.EventCommentsActivity;
import com.fenroza.app.features.events.details.EventDetailActivity;
import com.fenroza.app.features.events.details.EventFollowersListActivity;
import com.fenroza.app.features.posts.details.FenrozaShareActivity;
import com.fenroza.app.features.people.PeopleListActivity;
import com.fenroza.app.features.tabscreen.TabScreenActivity;
import com.fenroza.server.AccountRoutes;
import com.fenroza.server.Call;
import com.fenroza.server.LocalServers;
import com.fenroza.server.RestServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rove.travel.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/** Meetups and events against the local server, each started as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class MeetupsEventsTest {

    /**
     * Set in startServer before each test and used by every helper that seeds or reads the store.
     */
    private RestServer server;

    @Before
    public void startServer() throws Exception {
        server = LocalServers.start();
        // Both fine and coarse location are granted so that screens reading the position work in
        // every test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
    }

    /** Signs a new user in as the app's login keeps one; returns the user's id. */
    private static String signIn(String firstName) throws Exception {
        // Each call replaces the signed-in user, so later requests act as this user until the next
        // switch.
        return TestUsers.signIn(firstName).get("id").getAsString();
    }

    private static void waitFor(Callable<Boolean> done) {
        // Every wait in this class goes through here with one fixed set of arguments to
        // Waits.until.
        Waits.until(5000, false, done);
    }

    /**
     * Fills the meetup form as a user would and returns the id of the first stored meetup whose
     * host_id matches, or null when none was stored. The two-letter title test relies on that
     * null.
     */
    private String createMeetup(String hostId, final CreateMeetupActivity screen, String title) throws Exception {
        // The second child of activity_selection_layout holds the activity choices, which load
        // asynchronously; the wait holds the click until one exists.
        final ViewGroup activities = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.activity_selection_layout)).getChildAt(1);
        waitFor(() -> activities.getChildCount() > 0);
        activities.getChildAt(0).performClick();
        Screens.tap(screen.findViewById(R.id.location_layout));
        Intent picked = new Intent().putExtra("pickType", 1).putExtra("lat", 52.5).putExtra("lng", 13.4).putExtra("address", "Cafe Street 1");
        // The picker's answer is handed back directly: pickType 1 with latitude, longitude and
        // address.
        shadowOf(screen).receiveResult(new Intent(screen, LocationPickerActivity.class), Activity.RESULT_OK, picked);
        ((EditText) screen.findViewById(R.id.create_post_title)).setText(title);
        Screens.tap(screen.findViewById(R.id.activity_create_post_button));
        // The wait also ends once isSubmitting is false, so a form refused before sending returns
        // quickly and yields null below instead of waiting for a finish that never comes.
        waitFor(() -> screen.isFinishing() || !screen.isSubmitting);
        // The store is searched by host, since a guest or another host may also own meetups in the
        // same test.
        for (JsonObject meetup : server.store.all("meetups")) {
            if (meetup.get("host_id").getAsString().equals(hostId)) {
                return meetup.get("id").getAsString();
            }
        }
        return null;
    }

    private CreateMeetupActivity openCreateMeetup() {
        // The Topic is built from JSON with id t1 and title Coffee.
        Topic topic = new Topic(JsonParser.parseString("{\"id\":\"t1\",\"title\":\"Coffee\"}").getAsJsonObject());
        // Passing the topic under keyPostTopic opens the form with a topic already chosen, unlike
        // the path from home.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateMeetupActivity.class).putExtra("keyPostTopic", topic);
        return Robolectric.buildActivity(CreateMeetupActivity.class, intent).setup().get();
    }

    @Test
    public void aMeetupCreatedOnItsScreenShowsOnTheMeetupScreen() throws Exception {
        String meetupId = createMeetup(signIn("Ada"), openCreateMeetup(), "Morning coffee by the river");
        assertNotNull(meetupId);

        Intent open = new Intent(RuntimeEnvironment.getApplication(), MeetupDetailsActivity.class).putExtra("meetupId", meetupId);
        final MeetupDetailsActivity details = Robolectric.buildActivity(MeetupDetailsActivity.class, open).setup().get();
        // header.meetup stays null until the meetup has loaded.
        waitFor(() -> details.header.meetup != null);
        assertEquals("Morning coffee by the river", details.header.titleText.getText().toString());
        Screens.assertDrawn(details.header.titleText);
        // The manage action is visible here because the viewer is the meetup's host.
        assertEquals(View.VISIBLE, details.header.manageAction.getVisibility());
    }

    /**
     * The meetups settings require 5 thanks or 1 like. A new user has neither, so the first
     * attempt shows the "Almost there!" dialog and starts nothing; after one like on a post of
     * hers, the same taps start the form.
     */
    @Test
    public void planningAMeetupFromHomeNeedsEnoughThanksOrLikes() throws Exception {
        String me = signIn("Ada");
        // The settings entry is stored after sign-in but before home is built.
        server.store.insert("settings", JsonParser.parseString("{id:'meetups',num_thanks_required:5,num_likes_required:1}").getAsJsonObject());
        TabScreenActivity home = Robolectric.buildActivity(TabScreenActivity.class, new Intent()).setup().get();
        home.findViewById(R.id.create_post_button).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.p_create_post_company).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Almost there!", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message_dialog_header)).getText().toString());
        // No activity may have been started while the requirement was unmet.
        assertNull(shadowOf(home).getNextStartedActivity());

        // Another user likes a post of hers, as the server keeps the like.
        server.store.insert("posts", JsonParser.parseString("{type:'RECOMMEND',text:'Ramen',topic:{id:'t1',topic:'Food'},created_by:'" + me
                + "',likers:['" + TestUsers.create("Bo").get("id").getAsString() + "']}").getAsJsonObject());
        // The same path is tried again now that a like is stored.
        home.findViewById(R.id.create_post_button).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.p_create_post_company).performClick();
        final Intent[] started = new Intent[1];
        // Once started[0] is set, the check short-circuits, so getNextStartedActivity is not
        // called again and the intent already taken is not lost.
        waitFor(() -> started[0] != null || (started[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(CreateMeetupActivity.class.getName(), started[0].getComponent().getClassName());
    }

    /**
     * A guest asks to join, the host approves from the requests list, and a comment the guest then
     * writes must reach the host as a notification.
     */
    @Test
    public void aJoinRequestReachesTheHostWhoApprovesItAndTheGuestComments() throws Exception {
        String hostId = signIn("Host");
        final String meetupId = createMeetup(hostId, openCreateMeetup(), "Evening walk");

        final String guestId = signIn("Guest");
        // joinRequestCard leaves the host signed in, so the tap below approves as the host.
        View card = joinRequestCard(hostId, meetupId, guestId);
        card.findViewById(R.id.op_action).performClick();
        // Request ids are "m" + meetup id + "u" + user id; meetup 7 and guest 9 would give "m7u9".
        waitFor(() -> "APPROVED".equals(server.store.get("requests", "m" + meetupId + "u" + guestId).get("status").getAsString()));
        // The card's status text changes to the accepted label once the server agrees.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.state_accepted), ((TextView) card.findViewById(R.id.status_text)).getText().toString());

        // Let in, the guest comments on the meetup's screen, and the host is told.
        UserPreferences.saveUserData(AccountRoutes.answer(server.store.get("users", guestId)));
        // The guest's user data is saved and a new session cookie is taken for the guest, so the
        // screen below acts as the guest.
        UserPreferences.saveCookie(Call.COOKIE + "=" + server.store.newSession(guestId));
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MeetupDetailsActivity.class).putExtra("meetupId", meetupId);
        final MeetupDetailsActivity again = Robolectric.buildActivity(MeetupDetailsActivity.class, open).setup().get();
        View send = again.findViewById(R.id.comment_action_send); // before the list's header, which holds the same id, is laid out
        // The header must load before the comment is written.
        waitFor(() -> again.header.meetup != null);
        again.commentInput.setText("Count me in");
        Screens.tap(send);
        // The host must get a MEETUP_COMMENT notification that carries the comment's text.
        waitFor(() -> server.store.all("notifications").stream().anyMatch(told -> "MEETUP_COMMENT".equals(told.get("type").getAsString())
                && hostId.equals(told.get("user_id").getAsString()) && "Count me in".equals(told.getAsJsonObject("comment").get("text").getAsString())));
    }

    /**
     * The join request is removed from the store after the card is built but before it is
     * approved, so the server refuses the approval.
     */
    @Test
    public void anApprovalTheServerRefusesPutsTheRequestBack() throws Exception {
        String hostId = signIn("Host");
        final String meetupId = createMeetup(hostId, openCreateMeetup(), "Picnic");
        final String guestId = signIn("Guest");
        View card = joinRequestCard(hostId, meetupId, guestId);
        server.store.remove("requests", "m" + meetupId + "u" + guestId); // the guest left meanwhile
        card.findViewById(R.id.op_action).performClick();
        final TextView status = (TextView) card.findViewById(R.id.status_text);
        // After the refusal the card's status goes back to the accept label, offering the approval
        // again.
        waitFor(() -> RuntimeEnvironment.getApplication().getString(R.string.action_accept).equals(status.getText().toString()));
    }

    /** The guest asks to join the host's meetup from its screen; the host opens its requests, whose first card is returned. */
    private View joinRequestCard(String hostId, final String meetupId, final String guestId) throws Exception {
        // The meetup screen opens as the guest, who is the one signed in when this is called.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MeetupDetailsActivity.class).putExtra("meetupId", meetupId);
        final MeetupDetailsActivity details = Robolectric.buildActivity(MeetupDetailsActivity.class, open).setup().get();
        waitFor(() -> details.header.meetup != null);
        // The join tap has to leave a request in the store, under the "m…u…" id, before the host's
        // side runs.
        Screens.tap(details.header.joinAction);
        waitFor(() -> server.store.get("requests", "m" + meetupId + "u" + guestId) != null);

        // Switches to the host by saving the host's user data as the account route answers it,
        // plus a new session cookie.
        UserPreferences.saveUserData(AccountRoutes.answer(server.store.get("users", hostId)));
        UserPreferences.saveCookie(Call.COOKIE + "=" + server.store.newSession(hostId));
        Intent requests = new Intent(RuntimeEnvironment.getApplication(), MeetupRequestsListActivity.class).putExtra("meetupId", meetupId);
        final MeetupRequestsListActivity list = Robolectric.buildActivity(MeetupRequestsListActivity.class, requests).setup().get();
        final android.widget.ListView listView = (android.widget.ListView) list.findViewById(R.id.list_view);
        // The card taken sits at header count + 1, so the count must exceed that; with one header,
        // at least three items are needed for index 2 to exist.
        waitFor(() -> listView.getAdapter() != null && listView.getAdapter().getCount() > listView.getHeaderViewsCount() + 1);
        Screens.assertDrawn(listView);
        // getView builds the card for that position directly from the adapter, so the list need
        // not scroll to it.
        return listView.getAdapter().getView(listView.getHeaderViewsCount() + 1, null, listView);
    }

    @Test
    public void aMeetupWithoutATitleIsNotSent() throws Exception {
        // A two-letter title is refused, so createMeetup finds no meetup for this host and returns
        // null.
        assertNull(createMeetup(signIn("Ada"), openCreateMeetup(), "ab"));
    }

    @Test
    public void aFailedJoinPutsTheJoinActionBack() throws Exception {
        final String meetupId = createMeetup(signIn("Host"), openCreateMeetup(), "Board games");
        String guestId = signIn("Guest");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MeetupDetailsActivity.class).putExtra("meetupId", meetupId);
        final MeetupDetailsActivity details = Robolectric.buildActivity(MeetupDetailsActivity.class, open).setup().get();
        waitFor(() -> details.header.meetup != null);
        // The meetup is hidden after its screen has loaded, so the join request that follows
        // fails.
        server.store.get("meetups", meetupId).addProperty("is_hidden", true); // the host stopped requests
        Screens.tap(details.header.joinAction);
        // The join label goes back to JOIN once the request fails.
        waitFor(() -> "JOIN".equals(details.header.joinActionText.getText().toString()));
        // No request may be stored for the guest.
        assertNull(server.store.get("requests", "m" + meetupId + "u" + guestId));
    }

    @Test
    public void anEventShowsOnItsScreenAndTakesAnRsvp() throws Exception {
        // The event belongs to another user, so Ada sees it as a guest.
        final String eventId = seedEvent(TestUsers.create("Host").get("id").getAsString(), "Picnic");
        String userId = signIn("Ada");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), EventDetailActivity.class).putExtra("event_id", eventId);
        final EventDetailActivity screen = Robolectric.buildActivity(EventDetailActivity.class, open).setup().get();
        final View going = screen.findViewById(R.id.event_going_box_button);
        // The going button gets its click listener only once the event has loaded, which makes the
        // listener a ready signal.
        waitFor(() -> going.hasOnClickListeners());
        Screens.assertDrawn(screen.findViewById(R.id.event_name));
        going.performClick();
        // Follow ids are "e" + event id + "u" + user id, and the stored rsvp must be GOING.
        waitFor(() -> server.store.get("event_follows", "e" + eventId + "u" + userId) != null
                && "GOING".equals(server.store.get("event_follows", "e" + eventId + "u" + userId).get("rsvp").getAsString()));
        assertEquals("Going", ((TextView) screen.findViewById(R.id.event_going_text)).getText().toString());

        // Who goes: the user who answered is listed.
        screen.findViewById(R.id.going_box_container).performClick();
        // The followers list is built from the intent that the tap on the going box started.
        EventFollowersListActivity people = Robolectric.buildActivity(EventFollowersListActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        final android.support.v7.widget.RecyclerView goers = (android.support.v7.widget.RecyclerView) people.findViewById(R.id.list_view);
        // Exactly one follower, Ada, is expected in the list's items.
        waitFor(() -> goers.getAdapter() != null && ((PeopleRecyclerAdapter) goers.getAdapter()).items.size() == 1);
        assertEquals(userId, ((PeopleRecyclerAdapter) goers.getAdapter()).items.get(0).getAsJsonObject().get("id").getAsString());
    }

    /**
     * A guest's menu shows only message, profile and share; edit and delete stay hidden.
     */
    @Test
    public void anEventsGuestIsOfferedNoDeleteOrEditInItsMenu() throws Exception {
        final String eventId = seedEvent(TestUsers.create("Host").get("id").getAsString(), "Picnic");
        signIn("Ada");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), EventDetailActivity.class).putExtra("event_id", eventId);
        final EventDetailActivity screen = Robolectric.buildActivity(EventDetailActivity.class, open).setup().get();
        final View going = screen.findViewById(R.id.event_going_box_button);
        // The going button's listener is the ready signal before the menu is opened.
        waitFor(() -> going.hasOnClickListeners());
        Screens.tap(screen.findViewById(R.id.header_menu));
        assertEquals("Message host, View host's profile, Share", visibleTitles(ShadowPopupMenu.getLatestPopupMenu()));
    }

    /** The titles of the menu's items that it shows, in order. */
    private static String visibleTitles(PopupMenu menu) {
        // Items that are not visible are skipped, so the string shows only what a user sees; a
        // menu with no visible items gives an empty string.
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            if (menu.getMenu().getItem(i).isVisible()) {
                titles.add(menu.getMenu().getItem(i).getTitle().toString());
            }
        }
        return String.join(", ", titles);
    }

    /**
     * Title and host id are spliced into the JSON text unescaped, so neither may contain a double
     * quote. The store's insert returns the stored object, whose id is returned.
     */
    private String seedEvent(String hostId, String title) {
        JsonObject event = JsonParser.parseString("{\"title\":\"" + title + "\",\"description\":\"Bring food\",\"privacy\":\"PUBLIC\","
                + "\"start_time\":\"2030-01-01 10:00:00\",\"end_time\":\"2030-01-01 12:00:00\",\"location\":\"Park\",\"host_id\":\"" + hostId + "\"}").getAsJsonObject();
        return server.store.insert("events", event).get("id").getAsString();
    }

    /**
     * Sends a comment on an event's comments screen, then opens a second screen to check that the
     * comment also loads from the server.
     */
    @Test
    public void aCommentWrittenOnAnEventShowsInItsComments() throws Exception {
        final String eventId = seedEvent(TestUsers.create("Host").get("id").getAsString(), "Quiz night");
        signIn("Ada");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), EventCommentsActivity.class).putExtra("event_id", eventId);
        final EventCommentsActivity screen = Robolectric.buildActivity(EventCommentsActivity.class, open).setup().get();
        final TextView count = (TextView) screen.findViewById(R.id.meta_count_text);
        // The count reads "0 Comments" once the empty page has loaded, and the send waits for
        // that.
        waitFor(() -> "0 Comments".equals(count.getText().toString()));
        ((EditText) screen.findViewById(R.id.comment_edit_text)).setText("Count me in");
        Screens.tap(screen.findViewById(R.id.comment_action_send));
        waitFor(() -> "1 Comments".equals(count.getText().toString()));
        JsonObject sent = server.store.all("comments").get(0);
        // Event id and text are joined into one string so that a single assertion checks both.
        assertEquals(eventId + ": Count me in", sent.get("event_id").getAsString() + ": " + sent.get("text").getAsString());

        // A new screen built with the same intent shows the comment loaded from the server.
        final EventCommentsActivity again = Robolectric.buildActivity(EventCommentsActivity.class, open).setup().get();
        final android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) again.findViewById(R.id.list_view);
        waitFor(() -> list.getAdapter() != null && ((BaseRecyclerAdapter) list.getAdapter()).getContentItemCount() == 1);
    }

    /**
     * A stored comment whose likers is a string breaks the server's answer; after it is made a
     * list, the show-previous link must load it.
     */
    @Test
    public void anEventsCommentsPageThatFailsToLoadCanBeLoadedAgain() throws Exception {
        JsonObject host = TestUsers.create("Host");
        final String eventId = seedEvent(host.get("id").getAsString(), "Quiz night");
        JsonObject broken = server.store.insert("comments", JsonParser.parseString("{\"event_id\":\"" + eventId + "\",\"text\":\"Hi\","
                + "\"urlized_text\":\"Hi\",\"user_mentions\":[],\"timestamp\":\"2030-01-01 09:00:00\",\"num_likes\":0,\"is_video\":false,"
                + "\"preview_link\":\"\",\"preview_image\":\"\",\"preview_title\":\"\",\"preview_source\":\"\",\"likers\":\"none\"}").getAsJsonObject());
        broken.add("created_by", host); // its likers, not a list, fail the server's answer until they are one
        signIn("Ada");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), EventCommentsActivity.class).putExtra("event_id", eventId);
        final EventCommentsActivity screen = Robolectric.buildActivity(EventCommentsActivity.class, open).setup().get();
        final android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) screen.findViewById(R.id.list_view);
        // The list has to be laid out before the link row exists to be found.
        final View link = inList(list, R.id.show_previous_comments);
        // The loading spinner sits beside the link in the same parent row.
        final View spinner = ((View) link.getParent()).findViewById(R.id.loading);
        // The failed load is over when the link is showing and the spinner is gone.
        waitFor(() -> link.getVisibility() == View.VISIBLE && spinner.getVisibility() == View.GONE);

        // An empty array makes the stored comment valid, so the retry below can succeed.
        broken.add("likers", new com.google.gson.JsonArray());
        ((View) link.getParent()).performClick();
        // The retry must load exactly the one comment.
        waitFor(() -> ((BaseRecyclerAdapter) list.getAdapter()).getContentItemCount() == 1);
    }

    /** The view of the list's first row with the given id, the list laid out as it shows. */
    private static View inList(android.support.v7.widget.RecyclerView list, int id) {
        // A measure spec of 0 is UNSPECIFIED for both width and height, letting the list size
        // itself.
        list.measure(0, 0);
        // A fixed 1000 by 2000 layout binds the rows, so findViewById returns the first view in
        // the tree with this id.
        list.layout(0, 0, 1000, 2000);
        return list.findViewById(id);
    }

    /**
     * Ada writes a comment, then edits it, likes it and deletes it, each time through the icons on
     * its row.
     */
    @Test
    public void theAuthorOfAnEventCommentEditsLikesAndDeletesIt() throws Exception {
        final String eventId = seedEvent(TestUsers.create("Host").get("id").getAsString(), "Quiz night");
        String me = signIn("Ada");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), EventCommentsActivity.class).putExtra("event_id", eventId);
        final EventCommentsActivity screen = Robolectric.buildActivity(EventCommentsActivity.class, open).setup().get();
        final TextView count = (TextView) screen.findViewById(R.id.meta_count_text);
        final EditText field = (EditText) screen.findViewById(R.id.comment_edit_text);
        View send = screen.findViewById(R.id.comment_action_send); // before the list's header, which holds the same id, is laid out
        waitFor(() -> "0 Comments".equals(count.getText().toString()));
        field.setText("Count me in");
        Screens.tap(send);
        waitFor(() -> "1 Comments".equals(count.getText().toString()));
        final JsonObject stored = server.store.all("comments").get(0);
        final android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) screen.findViewById(R.id.list_view);

        // The edit icon puts the comment's text back into the field, and the next send updates the
        // comment instead of adding one.
        inList(list, R.id.imageview_comment_edit).performClick();
        assertEquals("Count me in", field.getText().toString());
        field.setText("Count me and Bea in");
        Screens.tap(send);
        // The stored comment object is polled in place for its new text.
        waitFor(() -> "Count me and Bea in".equals(stored.get("text").getAsString()));

        inList(list, R.id.activity_post_detail_comment_like).performClick();
        // The like is seen once likers exists and holds Ada's id as a JSON string.
        waitFor(() -> stored.has("likers") && stored.getAsJsonArray("likers").contains(new com.google.gson.JsonPrimitive(me)));

        inList(list, R.id.imageview_comment_delete).performClick();
        // The delete confirmation must be agreed before anything is sent.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        waitFor(() -> "0 Comments".equals(count.getText().toString()));
        // The comment must be gone from the store, not only from the count.
        assertNull(server.store.get("comments", stored.get("id").getAsString()));
    }

    /**
     * Ada invites her friend Bea to an invite-only event from the share screen; the event screen
     * must then list Bea as invited with no answer yet.
     */
    @Test
    public void anInviteOnlyEventShowsWhomItsGuestsInvited() throws Exception {
        // Bea signs in first so she exists as a user; Ada's sign-in then replaces her.
        String beaId = signIn("Bea");
        final String eventId = seedEvent(TestUsers.create("Host").get("id").getAsString(), "Dinner");
        // The stored event is made invite-only after seeding.
        server.store.get("events", eventId).addProperty("privacy", "INVITE");
        String adaId = signIn("Ada");
        // Friendship is made through requests, so Bea shows among Ada's friends.
        friends(adaId, beaId);
        // Ada picks her friend Bea on the share screen, as the event's share popup opens it.
        Intent share = inviteScreen(eventId);
        FenrozaShareActivity picker = Robolectric.buildActivity(FenrozaShareActivity.class, share).setup().get();
        // The person's checkbox image is the control that selects them.
        Screens.tap(firstPerson(picker).findViewById(R.id.c_checkbox_image));
        picker.findViewById(R.id.done).performClick();
        waitFor(() -> !server.store.all("event_invites").isEmpty());
        // The invite stored must be for Bea.
        assertEquals(beaId, server.store.all("event_invites").get(0).get("user_id").getAsString());
        Intent open = new Intent(RuntimeEnvironment.getApplication(), EventDetailActivity.class).putExtra("event_id", eventId);
        EventDetailActivity screen = Robolectric.buildActivity(EventDetailActivity.class, open).setup().get();
        final android.widget.GridView invited = (android.widget.GridView) screen.findViewById(R.id.invited_people_grid);
        // The grid's adapter is set once the event has loaded.
        waitFor(() -> invited.getAdapter() != null);
        assertEquals(1, invited.getAdapter().getCount());
        com.fenroza.app.InvitedPersonCardView card = (com.fenroza.app.InvitedPersonCardView) invited.getAdapter().getView(0, null, invited);
        // Name and status are joined into one string so that a single assertion checks both.
        assertEquals("Bea Test: Not responded", card.nameView.getText() + ": " + card.statusView.getText());
    }

    /**
     * Both people lists fail while the share screen opens; each list must fall back before its
     * first page, and a later load must bring Bea in.
     */
    @Test
    public void aFriendsListThatFailedToLoadIsAskedForAgain() throws Exception {
        String beaId = signIn("Bea");
        final String eventId = seedEvent(TestUsers.create("Host").get("id").getAsString(), "Dinner");
        String adaId = signIn("Ada");
        friends(adaId, beaId);
        // The lists of friends and followers cannot be had while the share screen opens.
        java.util.Map<String, RestServer.Route> kept = new java.util.HashMap<>();
        // route returns the handler it replaced, which is kept here so that it can be put back.
        for (String path : new String[]{"/app/get_user_friends/", "/app/get_user_followers/"}) {
            kept.put(path, server.route("GET", path, call -> {
                throw new IllegalStateException("down");
            }));
        }
        FenrozaShareActivity picker;
        java.util.List<com.fenroza.app.InvitePeopleFragment> lists = new java.util.ArrayList<>();
        try {
            // picker is assigned inside the try, and the finally restores the routes whether the
            // screen opens or not.
            picker = Robolectric.buildActivity(FenrozaShareActivity.class, inviteScreen(eventId)).setup().get();
            // The people lists are the InvitePeopleFragments among the screen's fragments.
            for (android.support.v4.app.Fragment fragment : picker.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof com.fenroza.app.InvitePeopleFragment) {
                    lists.add((com.fenroza.app.InvitePeopleFragment) fragment);
                }
            }
            // Each failed list is told and is back before its first page.
            waitFor(() -> "Something went wrong".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
                    && !lists.isEmpty() && lists.stream().allMatch(list -> list.page == 0));
        } finally {
            // The real handlers are restored before any reload.
            kept.forEach((path, route) -> server.route("GET", path, route));
        }
        // The next load, as scrolling starts it, asks for the first page again and lists Bea.
        for (com.fenroza.app.InvitePeopleFragment list : lists) {
            // Each list asks for its first page again, this time with working routes.
            list.loadNextPage();
        }
        // A person card appears once the reload brings Bea in.
        assertNotNull(firstPerson(picker));
    }

    /**
     * Two photos are uploaded to an event; tapping the second opens the album, which counts both,
     * shows the event's title, and lets the toggle be switched on.
     */
    @Test
    public void anEventsPhotoOpensInItsAlbum() throws Exception {
        final String eventId = seedEvent(signIn("Ada"), "Harbour walk");
        for (String name : new String[]{"a", "b"}) {
            final AtomicBoolean sent = new AtomicBoolean();
            // Photos are uploaded one at a time through the API, waiting for each success; failure
            // does nothing, so a failed upload leaves its wait unmet.
            ApiClient.getMainService().uploadEventPhoto(eventId, name, new Callback<JsonElement>() {
                @Override
                public void success(JsonElement answer, Response response) {
                    sent.set(true);
                }

                @Override
                public void failure(RetrofitError error) {
                }
            });
            waitFor(sent::get);
        }
        Intent open = new Intent(RuntimeEnvironment.getApplication(), EventDetailActivity.class).putExtra("event_id", eventId);
        final EventDetailActivity details = Robolectric.buildActivity(EventDetailActivity.class, open).setup().get();
        final HorizontalListView photos = (HorizontalListView) details.findViewById(R.id.photo_list_view);
        // The item click listener is the ready signal before the tap.
        waitFor(() -> photos.getAdapter() != null && photos.getOnItemClickListener() != null);
        // Position 1 is the second photo.
        photos.performItemClick(null, 1, 1);
        Intent album = shadowOf(details).getNextStartedActivity();
        assertEquals(AlbumViewActivity.class.getName(), album.getComponent().getClassName());

        AlbumViewActivity viewer = Robolectric.buildActivity(AlbumViewActivity.class, album).setup().get();
        // The album counts both uploaded photos.
        assertEquals("2 photos", ((TextView) viewer.findViewById(R.id.photo_count)).getText().toString());
        assertEquals("Harbour walk", ((TextView) viewer.findViewById(R.id.event_title)).getText().toString());
        Screens.tap(viewer.findViewById(R.id.toggle));
        assertTrue(viewer.findViewById(R.id.toggle).isSelected());
    }

    /**
     * Checks the signed-in user in at a place through the API. done is set only when
     * checkStatusPass accepts the answer; failure does nothing, so the wait is left unmet.
     */
    private void checkIn(String placeId, String placeName) throws Exception {
        final AtomicBoolean done = new AtomicBoolean();
        ApiClient.getMainService().checkIn(placeId, placeName, "", new Callback<JsonElement>() {
            @Override
            public void success(JsonElement answer, Response response) {
                done.set(ApiClient.checkStatusPass(answer, response));
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
        waitFor(done::get);
    }

    /** Makes the signed-in user and another friends, as the app does: a chat request accepted. */
    private void friends(String me, String other) throws Exception {
        // One callback is reused for both calls, with done reset between them.
        final AtomicBoolean done = new AtomicBoolean();
        Callback<JsonElement> passed = new Callback<JsonElement>() {
            @Override
            public void success(JsonElement answer, Response response) {
                done.set(ApiClient.checkStatusPass(answer, response));
            }

            @Override
            public void failure(RetrofitError error) {
            }
        };
        // The request goes from the signed-in user, whose cookie is current, to the other.
        ApiClient.getMainService().requestChat(other, "hi", passed);
        waitFor(done::get);
        // Cleared so that the second wait sees only the accept's answer.
        done.set(false);
        // Acts as the other user to accept the request.
        UserPreferences.saveCookie(Call.COOKIE + "=" + server.store.newSession(other));
        // The other user accepts the request that me sent.
        ApiClient.getMainService().acceptChatRequest(me, passed);
        waitFor(done::get);
        // Me's session is restored; the saved user data was never changed, so me stays the
        // signed-in user.
        UserPreferences.saveCookie(Call.COOKIE + "=" + server.store.newSession(me));
    }

    private BusinessPlaceActivity openPlace(String placeId) {
        // The place is opened by its id alone, under argPlaceId.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), BusinessPlaceActivity.class).putExtra("argPlaceId", placeId);
        return Robolectric.buildActivity(BusinessPlaceActivity.class, open).setup().get();
    }

    /**
     * Bea and Ada check in at one place; its screen shows the count and name, and its people list
     * shows them.
     */
    @Test
    public void peopleCheckedInAtAPlaceShowOnItsScreenAndItsPeopleList() throws Exception {
        signIn("Bea");
        checkIn("gp18", "Cafe Blue");
        signIn("Ada");
        checkIn("gp18", "Cafe Blue");
        final BusinessPlaceActivity place = openPlace("gp18");
        final TextView count = (TextView) place.findViewById(R.id.textview_placecheckin_people_count);
        // The count shows 2 once both check-ins load.
        waitFor(() -> "2".equals(count.getText().toString()));
        // The place's name comes with its details, a call of its own.
        final TextView name = (TextView) place.findViewById(R.id.textview_placecheckin_name);
        waitFor(() -> "Cafe Blue".equals(name.getText().toString()));

        Screens.tap(place.findViewById(R.id.linearlayout_placecheckin_people_checkin));
        Intent people = shadowOf(place).getNextStartedActivity();
        final PeopleListActivity list = Robolectric.buildActivity(PeopleListActivity.class, people).setup().get();
        final android.widget.ListView listView = (android.widget.ListView) list.findViewById(R.id.checked_in_people_list);
        // The adapter holds three items for the two people checked in.
        waitFor(() -> listView.getAdapter() != null && listView.getAdapter().getCount() == 3);
        // Position 1 is expected to be Ada's card.
        View card = listView.getAdapter().getView(1, null, listView);
        assertEquals("Ada Test", ((TextView) card.findViewById(R.id.people_card_name)).getText().toString());
        // The list's own count must read 2 too.
        assertEquals("2", ((TextView) list.findViewById(R.id.checked_in_count)).getText().toString());
    }

    /**
     * A place whose details never load must open no people list when its people row is tapped.
     */
    @Test
    public void thePeopleRowOfAPlaceWhoseDetailsDidNotLoadOpensNothing() throws Exception {
        signIn("Ada");
        // No details are stored for this place, so they never load.
        final BusinessPlaceActivity place = openPlace("gp41");
        // The overlay over the screen goes once the details request has answered.
        final View overlay = place.findViewById(R.id.blue_alpha_overlay);
        // The overlay's alpha reaching 0 is the sign that the details request has answered.
        waitFor(() -> overlay.getAlpha() == 0);
        Screens.tap(place.findViewById(R.id.linearlayout_placecheckin_people_checkin));
        // No activity may have started from the tap.
        assertNull(shadowOf(place).getNextStartedActivity());
    }

    /**
     * A whitespace-only message is tried first; only the real one may reach the store, and a
     * second visitor must see it.
     */
    @Test
    public void aMessageSentInAPlacesConversationIsKeptForItsVisitors() throws Exception {
        signIn("Ada");
        checkIn("gp20", "Book Bar");
        BusinessPlaceActivity place = openPlace("gp20");
        EditText field = (EditText) place.findViewById(R.id.edittext_place_checkin_conversation);
        field.setText("   ");
        // Three spaces are sent before the real text; the checks below expect only the real one
        // stored first.
        Screens.tap(place.findViewById(R.id.imageview_place_checkin_conv_send_action));
        field.setText("Anyone up for chess?");
        Screens.tap(place.findViewById(R.id.imageview_place_checkin_conv_send_action));
        waitFor(() -> !server.store.all("place_conversations").isEmpty()
                && "gp20".equals(server.store.all("place_conversations").get(0).get("place_id").getAsString()));
        // The first stored conversation must be the real text, so the blank one was not kept.
        assertEquals("Anyone up for chess?", server.store.all("place_conversations").get(0).get("text").getAsString());

        signIn("Bea");
        final BusinessPlaceActivity visitor = openPlace("gp20");
        final android.widget.ListView feed = (android.widget.ListView) visitor.findViewById(R.id.list_view_place_checkin_feed);
        // One item beyond the headers means exactly one message.
        waitFor(() -> feed.getAdapter().getCount() == feed.getHeaderViewsCount() + 1);
        View bubble = feed.getAdapter().getView(feed.getHeaderViewsCount(), null, feed);
        // Only the start is checked, since the bubble's text may carry more after the message.
        assertTrue(((TextView) bubble.findViewById(R.id.textview_place_conv_message)).getText().toString().startsWith("Anyone up for chess?"));
    }

    /**
     * With the user at 48.8566, 2.3522, Cafe Near at 48.8570, 2.3530 is about 0.0004 and 0.0008
     * degrees away, while Cafe Far at 48.9000, 2.4000 is about 0.04 and 0.05 away. Only one nearby
     * place is expected, so Cafe Near is picked.
     */
    @Test
    public void aPlacePickedNearbyIsCheckedIntoAndLeavingItChecksOut() throws Exception {
        String me = signIn("Ada");
        // The user's position comes from these preferences, the point the distances above are
        // measured from.
        UserPreferences.editor.putFloat("latitude", 48.8566f).putFloat("longitude", 2.3522f).commit();
        server.store.insert("places", JsonParser.parseString("{id:'gp30',google_id:'gp30',name:'Cafe Near',type:'BUSINESS',"
                + "category:'cafe',vicinity:'Old Town',image:'',lat:48.8570,lng:2.3530,checked_in:[]}").getAsJsonObject());
        server.store.insert("places", JsonParser.parseString("{id:'gp31',google_id:'gp31',name:'Cafe Far',type:'BUSINESS',"
                + "category:'cafe',vicinity:'Suburb',image:'',lat:48.9000,lng:2.4000,checked_in:[]}").getAsJsonObject());
        EventsListActivty events = Robolectric.buildActivity(EventsListActivty.class, new Intent()).setup().get();
        events.findViewById(R.id.textview_events_list_checkin_place_name).performClick();
        // The picker is opened from the intent the events list started for a result.
        Intent pick = shadowOf(events).getNextStartedActivityForResult().intent;
        LocationPickerActivity picker = Robolectric.buildActivity(LocationPickerActivity.class, pick).setup().get();
        final ListView nearby = (ListView) picker.findViewById(R.id.location_picker_nearby);
        waitFor(() -> nearby.getAdapter() != null);
        // Exactly one nearby place is expected, Cafe Near.
        assertEquals(1, nearby.getAdapter().getCount());
        shadowOf(nearby).performItemClick(0);
        // The picker's own result intent is passed back to the events list, as the system would
        // do.
        shadowOf(events).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // Check-in ids are "p" + place id + "u" + user id.
        waitFor(() -> server.store.get("checkins", "pgp30u" + me) != null);
        Intent opened = Screens.started(events, BusinessPlaceActivity.class);
        // firstTime marks the place screen as opened straight after the check-in.
        assertTrue(opened.getBooleanExtra("firstTime", false));
        assertEquals("gp30", opened.getStringExtra("argPlaceId"));
        assertEquals("gp30", UserPreferences.getActiveCheckinPlaceId());

        final BusinessPlaceActivity place = Robolectric.buildActivity(BusinessPlaceActivity.class, opened).setup().get();
        final TextView name = (TextView) place.findViewById(R.id.textview_placecheckin_name);
        waitFor(() -> "Cafe Near".equals(name.getText().toString()));
        Screens.assertDrawn(name);
        // The place's header opens its events.
        android.widget.ListView feed = (android.widget.ListView) place.findViewById(R.id.list_view_place_checkin_feed);
        // Feed row 1 is the place's header, whose click opens its events.
        feed.getAdapter().getView(1, null, feed).performClick();
        EventsListActivty placeEvents = Robolectric.buildActivity(EventsListActivty.class, shadowOf(place).getNextStartedActivity()).setup().get();
        final TextView placeName = (TextView) placeEvents.findViewById(R.id.textview_events_list_checkin_place_name);
        waitFor(() -> "Cafe Near".equals(placeName.getText().toString()));
        // Leaving the place asks whether to check out.
        place.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_no_yes).performClick();
        // Both the finish and the cleared active check-in are needed before the store is checked.
        waitFor(() -> place.isFinishing() && UserPreferences.getActiveCheckinPlaceId() == null);
        // The check-in record must be gone from the store.
        assertNull(server.store.get("checkins", "pgp30u" + me));
    }

    /**
     * An event is made with a stored place picked from the location suggestions, three hours long
     * and with a theme photo; the stored event must carry the place's coordinates and the chosen
     * duration.
     */
    @Test
    public void anEventCreatedWithATypedPlaceIsStoredAtThatPlace() throws Exception {
        signIn("Ada");
        // Harbour Hall matches the typed word "harbour".
        server.store.insert("places", JsonParser.parseString("{id:'gp40',google_id:'gp40',name:'Harbour Hall',type:'BUSINESS',"
                + "category:'hall',vicinity:'Pier 3',image:'',lat:52.5200,lng:13.4050,checked_in:[]}").getAsJsonObject());
        Intent open = new Intent(RuntimeEnvironment.getApplication(), CreateEventActivity.class)
                .putExtra("interestId", "88").putExtra("interestName", "Travel").putExtra("interestColor", "1e88e5");
        CreateEventActivity screen = Robolectric.buildActivity(CreateEventActivity.class, open).setup().get();
        ((EditText) screen.findViewById(R.id.c_event_edit_what_activity)).setText("Harbour walk");
        // The adapter should hold two rows: the stored place, then one made from the words typed.
        final LocationAutoCompleteTextView where = (LocationAutoCompleteTextView) screen.findViewById(R.id.event_location_edit);
        where.setText("harbour");
        // The stored place, then the one made from the words typed.
        waitFor(() -> where.getAdapter() != null && where.getAdapter().getCount() == 2);
        // The suggestion is tapped as in the drop-down list; its place's location comes back.
        ListView rows = new ListView(screen);
        // A throwaway ListView is laid out at 320 by 400 so that row 0 exists as a view to pass to
        // the click listener, as the drop-down would.
        rows.setAdapter(where.getAdapter());
        rows.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 320, 400);
        where.getOnItemClickListener().onItemClick(rows, rows.getChildAt(0), 0, 0);
        // The screen keeps the place's location to itself until it sends the event.
        final java.lang.reflect.Field latitude = CreateEventActivity.class.getDeclaredField("placeLatitude");
        // placeLatitude is private, so it is read by reflection; 0 means the place's location has
        // not come back yet.
        latitude.setAccessible(true);
        waitFor(() -> latitude.getDouble(screen) != 0);
        // Three hours picked: the event ends three hours after it starts.
        screen.findViewById(R.id.c_event_duration).performClick();
        // Item 3 of the duration dialog is "3 hours".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals("3 hours", ((TextView) screen.findViewById(R.id.c_event_duration)).getText().toString());
        // The theme photo that the server ships for the event's interest is its poster.
        String themeId = server.store.all("themes").stream().filter(theme -> "88".equals(theme.get("topic_id").getAsString()))
                .findFirst().get().get("id").getAsString();
        // The theme id was looked up above from the themes stored for topic 88; findFirst().get()
        // throws if there is none.
        screen.findViewById(R.id.c_event_edit_photo).performClick();
        PopupMenu photoMenu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(photoMenu).getOnMenuItemClickListener().onMenuItemClick(photoMenu.getMenu().findItem(R.id.menu_pick_from_theme));
        Intent pickTheme = shadowOf(screen).getNextStartedActivityForResult().intent;
        ThemePhotoPickerActivity themes = Robolectric.buildActivity(ThemePhotoPickerActivity.class, pickTheme).setup().get();
        final android.widget.GridView grid = (android.widget.GridView) themes.findViewById(R.id.theme_picker_grid);
        // One theme is expected for the interest.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.theme_photo).performClick();
        // The theme picker's own result is passed back to the form.
        shadowOf(screen).receiveResult(pickTheme, Activity.RESULT_OK, shadowOf(themes).getResultIntent());
        screen.findViewById(R.id.event_create_done).performClick();
        waitFor(() -> !server.store.all("events").isEmpty());
        JsonObject event = server.store.all("events").get(0);
        assertEquals("Harbour walk", event.get("title").getAsString());
        // No description was typed, so an empty string is stored.
        assertEquals("", event.get("description").getAsString());
        assertEquals(themeId, event.get("theme_id").getAsString());
        assertEquals(where.getText().toString(), event.get("location").getAsString());
        // Coordinates are stored as strings, so they are parsed before being compared.
        assertEquals(52.52, Double.parseDouble(event.get("latitude").getAsString()), 1e-6);
        assertEquals(13.405, Double.parseDouble(event.get("longitude").getAsString()), 1e-6);
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Three hours is 3 × 3,600,000 = 10,800,000 ms between start and end.
        assertEquals(3 * 3600_000L, format.parse(event.get("end_time").getAsString()).getTime()
                - format.parse(event.get("start_time").getAsString()).getTime());
        // The screen opened after creating must be the new event's details.
        assertEquals(event.get("id").getAsString(), Screens.started(screen, EventDetailActivity.class).getStringExtra("event_id"));
    }

    /**
     * The reminder opens the calendar's edit action with the event's start as beginTime.
     */
    @Test
    public void theReminderGivesTheCalendarTheEventsStartTime() throws Exception {
        final String eventId = seedEvent(signIn("Ada"), "Picnic");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), EventDetailActivity.class).putExtra("event_id", eventId);
        final EventDetailActivity screen = Robolectric.buildActivity(EventDetailActivity.class, open).setup().get();
        final View remind = screen.findViewById(R.id.reminder_action);
        // The reminder's listener is the ready signal before the tap.
        waitFor(() -> remind.hasOnClickListeners());
        Screens.tap(remind);
        Intent calendar = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        // The calendar's editor reads the start as milliseconds.
        assertEquals(DateTimeUtils.parseCalendar("2030-01-01 10:00:00").getTimeInMillis(), calendar.getLongExtra("beginTime", -1));
    }

    /**
     * The host sees edit, delete and share; renames the event through the editor and then deletes
     * it.
     */
    @Test
    public void theHostEditsTheirEventThenDeletesIt() throws Exception {
        final String eventId = seedEvent(signIn("Host"), "Picnic");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), EventDetailActivity.class).putExtra("event_id", eventId);
        final EventDetailActivity screen = Robolectric.buildActivity(EventDetailActivity.class, open).setup().get();
        final View invite = screen.findViewById(R.id.invite_friends_button_pink);
        // The invite button's listener is the ready signal for the host's screen.
        waitFor(() -> invite.hasOnClickListeners());
        Screens.tap(screen.findViewById(R.id.header_menu));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The host's menu: edit, delete and share; not the guest's message and profile.
        assertEquals("Edit, Delete, Share", visibleTitles(menu));
        // The shadow's listener is called with the edit item to select it.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_action_edit_event));
        CreateEventActivity editor = Robolectric.buildActivity(CreateEventActivity.class,
                shadowOf(screen).getNextStartedActivityForResult().intent).setup().get();
        EditText title = (EditText) editor.findViewById(R.id.c_event_edit_what_activity);
        assertEquals("Picnic", title.getText().toString());
        title.setText("Picnic by the lake");
        editor.findViewById(R.id.event_create_done).performClick();
        // The stored event's title must change.
        waitFor(() -> "Picnic by the lake".equals(server.store.get("events", eventId).get("title").getAsString()));

        Screens.tap(screen.findViewById(R.id.header_menu));
        menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_action_delete_event));
        // The delete is sent only once the dialog is agreed.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        // The event must be gone from the store.
        waitFor(() -> server.store.get("events", eventId) == null);
    }

    /**
     * Only the title is edited; the stored location, latitude and longitude must come through
     * unchanged.
     */
    @Test
    public void anEventEditedInItsTitleAloneKeepsItsPlace() throws Exception {
        final String eventId = seedEvent(signIn("Host"), "Picnic");
        final JsonObject stored = server.store.get("events", eventId);
        // Coordinates are seeded as strings, the form the server stores them in.
        stored.addProperty("latitude", "52.52");
        stored.addProperty("longitude", "13.405");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), EventDetailActivity.class).putExtra("event_id", eventId);
        final EventDetailActivity screen = Robolectric.buildActivity(EventDetailActivity.class, open).setup().get();
        final View invite = screen.findViewById(R.id.invite_friends_button_pink);
        waitFor(() -> invite.hasOnClickListeners());
        Screens.tap(screen.findViewById(R.id.header_menu));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_action_edit_event));
        CreateEventActivity editor = Robolectric.buildActivity(CreateEventActivity.class,
                shadowOf(screen).getNextStartedActivityForResult().intent).setup().get();
        ((EditText) editor.findViewById(R.id.c_event_edit_what_activity)).setText("Picnic by the lake");
        editor.findViewById(R.id.event_create_done).performClick();
        waitFor(() -> "Picnic by the lake".equals(stored.get("title").getAsString()));
        // Double.toString gives "52.52" and "13.405" here, so the whole string reads "Park at
        // 52.52, 13.405".
        assertEquals("Park at 52.52, 13.405", stored.get("location").getAsString() + " at "
                + Double.parseDouble(stored.get("latitude").getAsString()) + ", " + Double.parseDouble(stored.get("longitude").getAsString()));
    }

    /**
     * Without an activity chosen, the tap sends nothing: the form neither submits nor finishes,
     * and no meetup is stored.
     */
    @Test
    public void aMeetupWithoutAnActivityIsNotSent() throws Exception {
        signIn("Ada");
        CreateMeetupActivity screen = openCreateMeetup();
        Screens.tap(screen.findViewById(R.id.location_layout));
        Intent picked = new Intent().putExtra("pickType", 1).putExtra("lat", 52.5).putExtra("lng", 13.4).putExtra("address", "Cafe Street 1");
        shadowOf(screen).receiveResult(new Intent(screen, LocationPickerActivity.class), Activity.RESULT_OK, picked);
        ((EditText) screen.findViewById(R.id.create_post_title)).setText("Morning coffee");
        Screens.tap(screen.findViewById(R.id.activity_create_post_button));
        assertTrue(!screen.isSubmitting && !screen.isFinishing());
        assertTrue(server.store.all("meetups").isEmpty());
    }

    /**
     * A live comment with the same words as the last one, from another author, must still be
     * added.
     */
    @Test
    public void aLiveCommentWithTheSameWordsAsTheLastOneShowsToo() throws Exception {
        final String meetupId = createMeetup(signIn("Host"), openCreateMeetup(), "Evening walk");
        // Live comments are pushed to the realtime database under meetup/<id>/comment, the path
        // the details screen listens on.
        com.google.firebase.database.DatabaseReference comments = com.google.firebase.database.FirebaseDatabase.getInstance()
                .getReferenceFromUrl("https://chat.example").child("meetup/" + meetupId + "/comment");
        JsonObject bea = TestUsers.create("Bea");
        JsonObject comment = JsonParser.parseString("{meetup_id:'" + meetupId + "',text:'See you there',timestamp:'2030-01-01 10:00:00',user_mentions:[]}").getAsJsonObject();
        comment.add("created_by", bea);
        // The comment is stored on the server and pushed live in the same shape.
        comments.push().setValue(liveComment(server.store.insert("comments", comment), bea));
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MeetupDetailsActivity.class).putExtra("meetupId", meetupId);
        final MeetupDetailsActivity details = Robolectric.buildActivity(MeetupDetailsActivity.class, open).setup().get();
        // initialCommentsLoaded must be true, so the second push arrives as a live comment and not
        // with the first load.
        waitFor(() -> details.commentAdapter != null && details.commentAdapter.getContentItemCount() == 1 && details.initialCommentsLoaded);

        // Another guest writes the same words, as the server passes a new comment on.
        JsonObject cy = TestUsers.create("Cy");
        // Same text, another author and a later timestamp; the count reaching 2 shows it was not
        // dropped as a repeat.
        comment = JsonParser.parseString("{meetup_id:'" + meetupId + "',text:'See you there',timestamp:'2030-01-01 10:01:00',user_mentions:[]}").getAsJsonObject();
        comment.add("created_by", cy);
        comments.push().setValue(liveComment(server.store.insert("comments", comment), cy));
        waitFor(() -> details.commentAdapter.getContentItemCount() == 2);
    }

    /**
     * The host leaves the meetup screen and comes back to it; another user must then see one
     * viewer.
     */
    @Test
    public void aHostBackOnTheMeetupsScreenIsSeenViewingItAgain() throws Exception {
        final String meetupId = createMeetup(signIn("Host"), openCreateMeetup(), "Evening walk");
        Robolectric.buildActivity(TabScreenActivity.class).setup(); // home keeps the signed-in user, whom presence writes
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MeetupDetailsActivity.class).putExtra("meetupId", meetupId);
        // Pause and stop, then restart, start and resume, as a user leaving the screen and
        // returning.
        org.robolectric.android.controller.ActivityController<MeetupDetailsActivity> details = Robolectric.buildActivity(MeetupDetailsActivity.class, open).setup();
        details.pause().stop();
        details.restart().start().resume();

        signIn("Bea");
        Intent viewing = new Intent(RuntimeEnvironment.getApplication(), com.fenroza.app.features.posts.details.ListUserViewingPostActivity.class)
                .putExtra("KEY_ARG_MEETUP_ID", meetupId);
        // The viewers screen is opened as Bea for this meetup.
        final TextView count = (TextView) Robolectric.buildActivity(com.fenroza.app.features.posts.details.ListUserViewingPostActivity.class, viewing)
                .setup().get().findViewById(R.id.activity_post_following_count);
        // The count reads "(1)", the host alone.
        waitFor(() -> "(1)".equals(count.getText().toString()));
    }

    /** A stored comment as the realtime database carries it. */
    private static java.util.Map<String, Object> liveComment(JsonObject comment, JsonObject author) {
        // The author's id, first name, last name and picture are copied as strings; a missing key
        // would throw here.
        java.util.Map<String, Object> by = new java.util.HashMap<>();
        for (String key : new String[]{"id", "first_name", "last_name", "profile_picture"}) {
            by.put(key, author.get(key).getAsString());
        }
        java.util.Map<String, Object> live = new java.util.HashMap<>();
        // The live form keeps only id, text, timestamp and the author map.
        live.put("id", comment.get("id").getAsString());
        live.put("text", comment.get("text").getAsString());
        live.put("timestamp", comment.get("timestamp").getAsString());
        live.put("created_by", by);
        return live;
    }

    /** The share screen as the event's share popup opens it, to invite people to the event. */
    static Intent inviteScreen(String eventId) {
        // Event mode with all people, the extras the event's share popup passes.
        return new Intent(RuntimeEnvironment.getApplication(), FenrozaShareActivity.class)
                .putExtra(FenrozaShareActivity.EVENT_ID_KEY, eventId)
                .putExtra(FenrozaShareActivity.INVITE_OBJECT_KEY, FenrozaShareActivity.EVENT_MODE)
                .putExtra(FenrozaShareActivity.INVITE_PEOPLE_KEY, FenrozaShareActivity.ALL_MODE);
    }

    /** The first person card that the share screen lists. */
    static View firstPerson(FenrozaShareActivity picker) {
        final android.support.v7.widget.RecyclerView people = (android.support.v7.widget.RecyclerView) picker.findViewById(R.id.fragment_invite_people_listview);
        final View[] person = new View[1];
        waitFor(() -> {
            // Layout is requested on each poll so that rows appear as the people load.
            people.requestLayout();
            for (int i = 0; i < people.getChildCount(); i++) {
                // Without a break a later match overwrites an earlier one, so the card kept is the
                // last PersonCardView child; with one listed friend that is her card.
                if (people.getChildAt(i) instanceof com.fenroza.app.PersonCardView) {
                    person[0] = people.getChildAt(i);
                }
            }
            return person[0] != null;
        });
        return person[0];
    }

    /**
     * The share screen is recreated before the pick, as a rotation would; the friend picked
     * afterwards must still be invited.
     */
    @Test
    public void aFriendPickedAfterTheInviteScreenTurnsIsInvited() throws Exception {
        String beaId = signIn("Bea");
        final String eventId = seedEvent(TestUsers.create("Host").get("id").getAsString(), "Dinner");
        String adaId = signIn("Ada");
        friends(adaId, beaId);
        Intent share = inviteScreen(eventId);
        // Ada turns her phone before picking: the screen is made again and its tabs restored.
        FenrozaShareActivity picker = Robolectric.buildActivity(FenrozaShareActivity.class, share).setup().recreate().get();
        // The pick happens on the recreated screen.
        Screens.tap(firstPerson(picker).findViewById(R.id.c_checkbox_image));
        // Picking one person updates the selected count to "1 selected".
        assertEquals("1 selected", ((TextView) picker.findViewById(R.id.num_users_selected_textview)).getText().toString());
        picker.findViewById(R.id.done).performClick();
        waitFor(() -> !server.store.all("event_invites").isEmpty());
        // The invite stored must be for Bea.
        assertEquals(beaId, server.store.all("event_invites").get(0).get("user_id").getAsString());
    }
}
