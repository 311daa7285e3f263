package com.fenroza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenroza.app.datamodel.User;
import com.fenroza.app.features.account.UpdateUserStatusActivity;
import com.fenroza.app.features.account.UserAccountSettingActivity;
import com.fenroza.app.features.credits.CreditsActivity;
import com.fenroza.app.features.account.UserAccountActivity;
import com.fenroza.app.features.posts.details.ListUserFollowingPostActivity;
import com.fenroza.app.features.polls.UserTopicPollsActivity;
import com.fenroza.app.features.tabscreen.TabScreenActivity;
import com.fenroza.app.features.userprofile.ReportUserActivity;
import com.fenroza.app.features.userprofile.ListUserFollowerActivity;
import com.fenroza.app.features.userprofile.UserProfileActivity;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/**
 * Profiles, reports, settings and status against the local server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private RestServer server;
    private String me;

    @Before
    public void signIn() throws Exception {
        server = LocalServers.start();
        me = TestUsers.signIn("Ann").get("id").getAsString();
        // A verified account (as VerifyAccountActivity keeps it) that has seen the community rules.
        UserPreferences.editor.putBoolean("KEY_IS_VERIFIED", true).commit();
        AppPreferences.editor.putBoolean("KEY_SHOWN_COMMUNITY_RULES", true).commit();
    }

    @Test
    public void profileShowsTheStoredUserAndSendsAFriendRequest() throws Exception {
        String bob = newUser("Bob");
        Activity profile = Screens.open(
                new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class).putExtra("argUserID", bob));
        TextView name = (TextView) profile.findViewById(R.id.activity_user_profile_user_name);
        waitFor(() -> "Bob Test".equals(name.getText().toString()));

        Screens.tap(profile.findViewById(R.id.linearlayout_user_profile_chat_status));
        Dialog request = ShadowDialog.getLatestDialog();
        ((EditText) request.findViewById(R.id.edittext_message)).setText("Hi Bob");
        request.findViewById(R.id.btn_send).performClick();
        waitFor(() -> server.store.get("chats", TextFormatter.getRoomId(bob)) != null);
        assertEquals("Hi Bob", server.store.get("chats", TextFormatter.getRoomId(bob)).get("request_message").getAsString());
        // Sending a request turns notify-me on for that user too.
        waitFor(() -> server.store.all("follows").stream().anyMatch(
                row -> row.get("follower").getAsString().equals(me) && row.get("user").getAsString().equals(bob)));
    }

    @Test
    public void aProfilesFollowerCountListsItsFollowers() throws Exception {
        String bob = newUser("Bob"), eve = newUser("Eve");
        JsonObject follow = new JsonObject();
        follow.addProperty("follower", eve);
        follow.addProperty("user", bob);
        server.store.insert("follows", follow);
        Activity profile = Screens.open(new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class).putExtra("argUserID", bob));
        TextView followers = (TextView) profile.findViewById(R.id.activity_user_profile_followers);
        waitFor(() -> "1 followers".equals(followers.getText().toString()));
        Screens.tap(followers);
        Activity list = Screens.next(profile, ListUserFollowerActivity.class);
        RecyclerView people = (RecyclerView) list.findViewById(R.id.activity_user_follower_listview);
        // Pages may come back in any order; an empty one adds the list's end row.
        waitFor(() -> people.getAdapter() != null && ((PeopleRecyclerAdapter) people.getAdapter()).items.toString().contains("\"id\":\"" + eve + "\""));
        Screens.assertRowDrawn(people, 1);
    }

    @Test
    public void theAccountsSavedTabShowsTheSavedPosts() throws Exception {
        JsonObject post = JsonParser.parseString("{type:'RECOMMEND',title:'Ramen',text:'Try it',urlized_text:'Try it',"
                + "topic:{id:'t1',topic:'Food'},user_mentions:[],people_to_meet:[],locations:[],image:'',image_width:0,"
                + "image_height:0,preview_link:'',preview_image:'',preview_source:'',preview_source_icon:'',is_video:false,"
                + "book_author:'',privacy:'ALL',timestamp:'2024-01-01 10:00:00',num_likes:0,num_comments:0,"
                + "comments_enabled:true,blocked_by:'',percentage_match_with_op:0,likers:[],savers:['" + me + "']}").getAsJsonObject();
        post.add("created_by", TestUsers.create("Bo"));
        // The author as a post names one (is_online too), since the tab lays its card out.
        post.getAsJsonObject("created_by").addProperty("is_online", false);
        String saved = server.store.insert("posts", post).get("id").getAsString();
        Activity account = Screens.open(new Intent(RuntimeEnvironment.getApplication(), UserAccountActivity.class));
        ((android.support.v4.view.ViewPager) account.findViewById(R.id.tabs_screen_pager)).setCurrentItem(3);
        waitFor(() -> account.findViewById(R.id.fragment_user_account_saved_posts_list_view) != null);
        RecyclerView list = (RecyclerView) account.findViewById(R.id.fragment_user_account_saved_posts_list_view);
        waitFor(() -> ((SavedPostsAdapter) list.getAdapter()).items.size() == 1);
        assertEquals(saved, ((SavedPostsAdapter) list.getAdapter()).items.get(0).getAsJsonObject().get("id").getAsString());
    }

    @Test
    public void aFailedNotifyMeCallPutsTheIconBack() throws Exception {
        String cid = newUser("Cid");
        Activity profile = Screens.open(
                new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class).putExtra("argUserID", cid));
        TextView name = (TextView) profile.findViewById(R.id.activity_user_profile_user_name);
        waitFor(() -> "Cid Test".equals(name.getText().toString()) && profile.findViewById(R.id.ll_notify_me).isShown());
        server.store.remove("users", cid);
        Screens.tap(profile.findViewById(R.id.ll_notify_me));
        ImageView icon = (ImageView) profile.findViewById(R.id.iv_notify_me);
        waitFor(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.notify_users_posts_off);
        assertTrue(server.store.all("follows").stream().noneMatch(row -> row.get("user").getAsString().equals(cid)));
    }

    @Test
    public void aSettingChangeIsSavedOnTheServer() {
        Activity settings = Screens.open(new Intent(RuntimeEnvironment.getApplication(), UserAccountSettingActivity.class));
        ImageView push = (ImageView) settings.findViewById(R.id.user_account_push_notification);
        waitFor(() -> Boolean.TRUE.equals(push.getTag()));
        Screens.tap(push);
        waitFor(() -> !server.store.get("settings", me).get("push_notification").getAsBoolean());
        assertEquals(Boolean.FALSE, push.getTag());
    }

    @Test
    public void theStatusIsSavedAndAnEmptyOneCannotBe() {
        server.store.get("users", me).addProperty("status", "old");
        Activity status = Screens.open(new Intent(RuntimeEnvironment.getApplication(), UpdateUserStatusActivity.class));
        EditText text = (EditText) status.findViewById(R.id.user_status_edit_text);
        waitFor(() -> "old".equals(text.getText().toString()));
        text.setText("");
        assertFalse(status.findViewById(R.id.user_status_update_button).isEnabled());

        text.setText("Off to Lisbon");
        assertTrue(status.findViewById(R.id.user_status_update_button).isEnabled());
        Screens.tap(status.findViewById(R.id.user_status_update_button));
        waitFor(status::isFinishing);
        assertEquals("Off to Lisbon", server.store.get("users", me).get("status").getAsString());
    }

    @Test
    public void aReportIsSentOnlyWithItsIssue() throws Exception {
        String dan = newUser("Dan");
        JsonObject row = server.store.get("users", dan).deepCopy();
        for (String field : new String[]{"username", "gender", "age", "location", "profile_picture", "type"}) {
            row.addProperty(field, "");
        }
        Activity report = Screens.open(
                new Intent(RuntimeEnvironment.getApplication(), ReportUserActivity.class).putExtra("user_obj", new User(row)).putExtra("blocked_by_id", ""));
        Screens.tap(report.findViewById(R.id.activity_report_issue_submit));
        assertEquals("Please pick an issue to report", ShadowToast.getTextOfLatestToast());
        assertFalse(report.isFinishing());

        Screens.tap(report.findViewById(R.id.linear_layout_report_user_fake));
        Screens.tap(report.findViewById(R.id.activity_report_issue_submit));
        waitFor(() -> server.store.all("reports").stream().anyMatch(r -> r.has("reporter")
                && r.get("reporter").getAsString().equals(me) && r.get("user_id").getAsString().equals(dan)
                && r.get("issue_text").getAsString().equals("This is a fake account.")));
    }

    @Test
    public void theFollowersListShowsWhoFollowsMe() throws Exception {
        String eve = newUser("Eve");
        JsonObject follow = new JsonObject();
        follow.addProperty("follower", eve);
        follow.addProperty("user", me);
        server.store.insert("follows", follow);
        Activity list = Screens.open(
                new Intent(RuntimeEnvironment.getApplication(), ListUserFollowingPostActivity.class).putExtra("KEY_USER_ID", me).putExtra("KEY_LIST_TYPE", "KEY_USER_FAVOURITE"));
        TextView count = (TextView) list.findViewById(R.id.activity_post_following_count);
        waitFor(() -> "(1)".equals(count.getText().toString()));
        PeopleRecyclerAdapter people = (PeopleRecyclerAdapter) ((RecyclerView) list.findViewById(R.id.activity_post_following_listview)).getAdapter();
        assertEquals(eve, people.items.get(0).getAsJsonObject().get("id").getAsString());
    }

    @Test
    public void theCreditsScreenShowsTheServersAmounts() {
        JsonObject credits = new JsonObject();
        credits.addProperty("id", "credits");
        String[] actions = {"sign_up", "active_user", "daily_active", "like", "invite_friend", "chat_request", "create_meetup", "join_meetup"};
        for (int i = 0; i < actions.length; i++) {
            credits.addProperty(actions[i], 10 + i);
        }
        server.store.insert("settings", credits);
        Robolectric.buildActivity(TabScreenActivity.class, new Intent()).setup();
        waitFor(() -> UserPreferences.getSharedPreferences().getInt("KEY_JOIN_MEETUP_CREDITS", 0) == 17);
        Activity screen = Screens.open(new Intent(RuntimeEnvironment.getApplication(), CreditsActivity.class));
        assertEquals("+10", ((TextView) screen.findViewById(R.id.textview_signup_credits)).getText().toString());
        assertEquals("-16", ((TextView) screen.findViewById(R.id.textview_create_meetup_credits)).getText().toString());
    }

    @Test
    public void aProfileShowsTheSharedInterestsWhichOpenTheirTopicsPolls() throws Exception {
        JsonObject bob = TestUsers.create("Bob");
        bob.addProperty("people_to_meet", "30,2");
        server.store.get("users", me).addProperty("people_to_meet", "30,107");
        Activity profile = Screens.open(new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class)
                .putExtra("argUserID", bob.get("id").getAsString()).putExtra("whichTab", 0));
        TextView name = (TextView) profile.findViewById(R.id.activity_user_profile_user_name);
        waitFor(() -> "Bob Test".equals(name.getText().toString()));
        UserProfileInterestFragment[] tab = new UserProfileInterestFragment[1];
        waitFor(() -> {
            for (android.support.v4.app.Fragment each : ((android.support.v4.app.FragmentActivity) profile).getSupportFragmentManager().getFragments()) {
                tab[0] = each instanceof UserProfileInterestFragment ? (UserProfileInterestFragment) each : tab[0];
            }
            return tab[0] != null && tab[0].preferencesSection != null && Screens.withText(tab[0].preferencesSection, "Backpacking") != null
                    && Screens.find(tab[0].topicMatchView, UserInterestItemView.class) != null;
        });
        // The list's headers: the shared interests (third), the topics' match (fifth).
        Screens.assertRowDrawn(tab[0].recyclerView, 2);
        Screens.assertDrawn(Screens.withText(tab[0].preferencesSection, "Backpacking"));
        assertEquals(null, Screens.withText(tab[0].preferencesSection, "Scuba Diving"));
        Screens.assertRowDrawn(tab[0].recyclerView, 4);
        UserInterestItemView travel = Screens.find(tab[0].topicMatchView, UserInterestItemView.class);
        assertEquals("Travel", travel.nameView.getText().toString());
        Screens.tap(travel.findViewById(R.id.fragment_user_profile_interest_layout));
        assertEquals("88", Screens.started(profile, UserTopicPollsActivity.class).getStringExtra("argTopicID"));
    }

    private static String newUser(String name) throws Exception {
        return TestUsers.create(name).get("id").getAsString();
    }

    /** Runs the main looper until condition holds, for up to 5 s. */
    private static void waitFor(BooleanSupplier condition) {
        Waits.until(5000, false, condition::getAsBoolean);
    }
}
