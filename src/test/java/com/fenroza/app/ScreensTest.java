/*
 * Checks that screens which other tests never open draw their main content, reaching each one
 * through the app's own navigation. Navigation starts from the launcher, from sign-up, or from
 * home via the home helper. Each test gets a fresh local server in startServers and seeds or edits
 * its store to choose which screen the app goes to. Each test then drives the app with the Screens
 * helpers: next waits for an activity to start the given screen and opens it, tap and assertDrawn
 * need a shown view with a size of its own, and assertRowDrawn does the same for a list row.
 */
package com.fenroza.app;

import static com.fenroza.app.TestUsers.json;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;

import com.fenroza.app.datamodel.SuggestionToMeet;
import com.fenroza.app.datamodel.Topic;
import com.fenroza.app.features.account.UserAccountActivity;
import com.fenroza.app.features.account.VerifyAccountActivity;
import com.fenroza.app.features.events.create.LocationPickerActivity;
import com.fenroza.app.features.improvenetwork.ImproveNetworkActivity;
import com.fenroza.app.features.login.NoConnectionActivity;
import com.fenroza.app.features.login.ServerMaintenanceActivity;
import com.fenroza.app.features.meetups.CreateMeetupActivity;
import com.fenroza.app.features.meetups.MeetupDetailsActivity;
import com.fenroza.app.features.meetups.MeetupRequestsListActivity;
import com.fenroza.app.features.meetups.UsersJoiningMeetupActivity;
import com.fenroza.app.features.onboarding.CollectNewUserDetailsActivity;
import com.fenroza.app.features.posts.create.TopicSubSelectionLayout;
import com.fenroza.app.features.tabscreen.TabScreenActivity;
import com.fenroza.server.LocalServers;
import com.fenroza.server.RestServer;
import com.google.gson.JsonObject;
import com.rove.travel.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The screens that no job's test opens draw their content, each reached as the app reaches it:
 * its main content has a size of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Assigned anew before every test; tests edit the JSON rows in its store to decide what the
     * app receives.
     */
    private RestServer server;

    @Before
    public void startServers() throws Exception {
        // Runs before each test, so no stored row left by one test reaches another.
        server = LocalServers.start();
    }

    /** A signed-in user at the launcher lands home. */
    private static Activity home() throws Exception {
        // Signs in first, so a session already exists when the launcher starts below.
        TestUsers.signIn("Ann");
        // Committed before the launch; unlike apply, commit writes the value before it returns, so
        // it is stored by the time the launcher runs.
        AppPreferences.editor.putBoolean("KEY_SHOWN_COMMUNITY_RULES", true).commit();
        // Opens the launcher, then waits for it to start the tab screen and opens that as well.
        return Screens.next(Screens.launch(), TabScreenActivity.class);
    }

    @Test
    public void theLaunchersMaintenanceAndNoConnectionScreensDraw() throws Exception {
        // With the app settings row flagged for maintenance, the launcher is expected to start the
        // maintenance screen.
        server.store.insert("settings", json("{id:'app',server_maintenance:'true'}"));
        Activity maintenance = Screens.next(Screens.launch(), ServerMaintenanceActivity.class);
        Screens.assertDrawn(maintenance.findViewById(R.id.tv_message));

        // Offline, and the server's answer unreadable: the launcher cannot check the version.
        server.store.get("settings", "app").addProperty("min_app_version", "unreadable");
        // Maintenance is switched off on the same stored row, so the second launch is not sent
        // back to the maintenance screen.
        server.store.get("settings", "app").addProperty("server_maintenance", "false");
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the app sees no connection.
        shadowOf(network).setActiveNetworkInfo(null);
        // A new launcher instance; started skips the intents already taken from the shared list,
        // so the maintenance intent is not found again.
        Activity offline = Screens.next(Screens.launch(), NoConnectionActivity.class);
        Screens.assertDrawn(offline.findViewById(R.id.network_error_view));
    }

    @Test
    public void aNewUsersInterestsAndDetailsScreensDraw() throws Exception {
        Activity interests = Onboarding.signUp("fb-token-details");
        ViewGroup tiles = interests.findViewById(R.id.flowlayout_whom_to_meet);
        // Only the first tile is checked for a size of its own; the taps below check the others.
        Screens.assertDrawn(tiles.getChildAt(0));
        // The loop needs at least five tiles under the flow layout, because it reads children 0
        // through 4.
        for (int i = 0; i < 5; i++) {
            Screens.tap(tiles.getChildAt(i).findViewById(R.id.linearlayout_whom_to_meet_tile));
        }
        Screens.tap(interests.findViewById(R.id.linearlayout_whom_to_meet_next));
        // The interests screen is the activity that started the details screen.
        Activity details = Screens.next(interests, CollectNewUserDetailsActivity.class);
        Screens.assertDrawn(details.findViewById(R.id.date_picker));
    }

    @Test
    public void theAccountItsVerificationAndItsLikeMindedTabDraw() throws Exception {
        Activity home = home();
        // Set on the stored user before the account screen opens, so what that screen loads
        // includes the interest ids 30 and 34.
        server.store.get("users", UserPreferences.getUserId()).addProperty("people_to_meet", "30,34");
        // A plain click, since the icon itself is not what this test checks.
        home.findViewById(R.id.ll_account_icon).performClick();
        Activity account = Screens.next(home, UserAccountActivity.class);
        Screens.assertDrawn(account.findViewById(R.id.activity_user_account_full_name));
        Screens.assertDrawn(account.findViewById(R.id.tabs));

        Screens.tap(account.findViewById(R.id.imageview_profile_unverified_dot1));
        Activity verify = Screens.next(account, VerifyAccountActivity.class);
        Screens.assertDrawn(verify.findViewById(R.id.connect_fb));

        // The account screen is still the one that starts; started skips the verify intent it
        // already took.
        Screens.tap(account.findViewById(R.id.action_improve_network));
        Activity interests = Screens.next(account, ImproveNetworkActivity.class);
        // The My Interests tab shows the user's interests (30 and 34), as tiles in its list's header.
        RecyclerView likeMinded = interests.findViewById(R.id.listview);
        // Row 0 is the list's header holding the tiles, so it is scrolled to and laid out before
        // the tiles are looked up in it.
        Screens.assertRowDrawn(likeMinded, 0);
        ViewGroup tiles = likeMinded.findViewById(R.id.flowlayout_whom_to_meet);
        // Two tiles, one for each id in "30,34"; the tiles are filled in after the header is
        // drawn, so the test waits for them.
        Waits.until(5000, true, () -> tiles.getChildCount() == 2);
        Screens.assertDrawn(Screens.withText(tiles, "Backpacking"));
        Screens.assertDrawn(Screens.withText(tiles, "Trekking"));
    }

    @Test
    public void aMeetupPlannedFromHomeDrawsItsScreens() throws Exception {
        // Both location permissions are granted before home opens, so the create flow runs without
        // a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        Activity home = home();
        home.findViewById(R.id.create_post_button).performClick();
        // The create button opens a popup window, and its company item is clicked through
        // Robolectric's latest popup.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.p_create_post_company).performClick();
        Activity create = Screens.next(home, CreateMeetupActivity.class);
        Screens.assertDrawn(create.findViewById(R.id.activity_create_post_edit_text));
        ViewGroup activities = (ViewGroup) ((ViewGroup) create.findViewById(R.id.activity_selection_layout)).getChildAt(1);
        // The second child of the selection layout holds the activity choices, which are added
        // after the screen opens, so the test waits for at least one.
        Waits.until(5000, true, () -> activities.getChildCount() > 0);
        activities.getChildAt(0).performClick();
        ((TopicSubSelectionLayout) create.findViewById(R.id.topic_sub_selection_layout)).setTopicSubItem(new TopicMeetPair(
                new Topic(json("{id:'t1',topic:'Food'}")), new SuggestionToMeet(json("{id:'s1',name:'Ramen'}"))));
        create.findViewById(R.id.location_layout).performClick();
        // Delivers a picker result as though the location picker had returned it: pickType 1,
        // latitude 52.5, longitude 13.4 and an address.
        shadowOf(create).receiveResult(new Intent(create, LocationPickerActivity.class), Activity.RESULT_OK, new Intent()
                .putExtra("pickType", 1).putExtra("lat", 52.5).putExtra("lng", 13.4).putExtra("address", "Cafe Street 1"));
        ((EditText) create.findViewById(R.id.create_post_title)).setText("Evening walk");
        create.findViewById(R.id.activity_create_post_button).performClick();

        // The meetup is submitted with a topic, a location and a title set, and its details screen
        // is expected next.
        Activity details = Screens.next(create, MeetupDetailsActivity.class);
        Screens.assertDrawn(details.findViewById(R.id.textview_meetup_title));
        details.findViewById(R.id.meetup_manage).performClick();
        Activity requests = Screens.next(details, MeetupRequestsListActivity.class);
        Screens.assertDrawn(requests.findViewById(R.id.list_view));

        // The meetup id is read from the intent the details screen was started with.
        String meetupId = details.getIntent().getStringExtra("meetupId");
        String guest = TestUsers.create("Guest").get("id").getAsString();
        // The request id follows "m", meetup id, "u", user id; for meetup 7 and guest 12 it
        // becomes "m7u12". The request is stored as approved.
        server.store.insert("requests", json("{id:'m" + meetupId + "u" + guest + "',meetup_id:'" + meetupId
                + "',user_id:'" + guest + "',status:'APPROVED'}"));
        details.findViewById(R.id.textview_meetup_going).performClick();
        Activity going = Screens.next(details, UsersJoiningMeetupActivity.class);
        // Checks the row at adapter position 1, scrolled to and laid out again until it has a
        // size.
        Screens.assertRowDrawn((RecyclerView) going.findViewById(R.id.listview_activity_people_joining_meetup), 1);
    }
}
