/*
 * Drives the profile, account, settings, status, report, follower and credits screens against a
 * local RestServer and checks what each reads from or writes to the server's store. Before each
 * test, signIn starts the server, signs Ann in and sets her preference flags. Tests add users,
 * seed rows by inserting them or editing stored rows in place, open a screen through Screens, and
 * poll with waitFor. Failures are made by removing a user row from the store after a screen has
 * loaded. Some tests switch the signed-in user partway through to act as someone else.
 */
package com.fenroza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenroza.app.datamodel.User;
import com.fenroza.app.features.account.UpdateUserStatusActivity;
import com.fenroza.app.features.account.UserAccountSettingActivity;
import com.fenroza.app.features.credits.CreditsActivity;
import com.fenroza.app.features.account.UserAccountActivity;
import com.fenroza.app.features.posts.details.ListUserFollowingPostActivity;
import com.fenroza.app.features.posts.details.PostDetailActivity;
import com.fenroza.app.features.polls.UserTopicPollsActivity;
import com.fenroza.app.features.tabscreen.TabScreenActivity;
import com.fenroza.app.features.userprofile.ReportUserActivity;
import com.fenroza.app.features.userprofile.ListUserFollowerActivity;
import com.fenroza.app.features.userprofile.UserProfileActivity;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Profiles, reports, settings and status against the local server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * The local server for the current test. Its store is read and seeded directly throughout.
     */
    private RestServer server;
    /**
     * Ann's user id. She is the signed-in user unless a test signs in someone else.
     */
    private String me;

    /**
     * Runs before each test: it starts the local server, signs in Ann and keeps her id in me.
     */
    @Before
    public void signIn() throws Exception {
        server = LocalServers.start();
        me = TestUsers.signIn("Ann").get("id").getAsString();
        // A verified account (as VerifyAccountActivity keeps it) that has seen the community rules.
        UserPreferences.editor.putBoolean("KEY_IS_VERIFIED", true).commit();
        // Set in AppPreferences, apart from the verified flag, which is kept in UserPreferences.
        AppPreferences.editor.putBoolean("KEY_SHOWN_COMMUNITY_RULES", true).commit();
    }

    /**
     * Once Bob's profile has loaded his name, a chat request with a message is sent from the
     * dialog that the chat-status tap opens. The test checks the stored chat row and that Ann now
     * follows Bob.
     */
    @Test
    public void profileShowsTheStoredUserAndSendsAFriendRequest() throws Exception {
        String bob = newUser("Bob");
        Activity profile = Screens.open(
                new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class).putExtra("argUserID", bob));
        TextView name = (TextView) profile.findViewById(R.id.activity_user_profile_user_name);
        // Users made by TestUsers are expected to show their first name followed by "Test", so
        // "Bob" appears as "Bob Test".
        waitFor(() -> "Bob Test".equals(name.getText().toString()));

        Screens.tap(profile.findViewById(R.id.linearlayout_user_profile_chat_status));
        // ShadowDialog.getLatestDialog returns the dialog that the tap just opened.
        Dialog request = ShadowDialog.getLatestDialog();
        ((EditText) request.findViewById(R.id.edittext_message)).setText("Hi Bob");
        request.findViewById(R.id.btn_send).performClick();
        // Chat rows are keyed by TextFormatter.getRoomId of the other user, here Bob's id.
        waitFor(() -> server.store.get("chats", TextFormatter.getRoomId(bob)) != null);
        assertEquals("Hi Bob", server.store.get("chats", TextFormatter.getRoomId(bob)).get("request_message").getAsString());
        // Sending a request turns notify-me on for that user too.
        waitFor(() -> server.store.all("follows").stream().anyMatch(
                row -> row.get("follower").getAsString().equals(me) && row.get("user").getAsString().equals(bob)));
    }

    /**
     * A follow row inserted directly, with Eve following Bob, must show as "1 followers" on Bob's
     * profile. Tapping the count must list Eve.
     */
    @Test
    public void aProfilesFollowerCountListsItsFollowers() throws Exception {
        String bob = newUser("Bob"), eve = newUser("Eve");
        JsonObject follow = new JsonObject();
        follow.addProperty("follower", eve);
        follow.addProperty("user", bob);
        server.store.insert("follows", follow);
        Activity profile = Screens.open(new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class).putExtra("argUserID", bob));
        TextView followers = (TextView) profile.findViewById(R.id.activity_user_profile_followers);
        // The count is expected as the number followed by " followers", with no singular form for
        // 1.
        waitFor(() -> "1 followers".equals(followers.getText().toString()));
        Screens.tap(followers);
        Activity list = Screens.next(profile, ListUserFollowerActivity.class);
        RecyclerView people = (RecyclerView) list.findViewById(R.id.activity_user_follower_listview);
        // Pages may come back in any order; an empty one adds the list's end row.
        waitFor(() -> people.getAdapter() != null && ((PeopleRecyclerAdapter) people.getAdapter()).items.toString().contains("\"id\":\"" + eve + "\""));
        // Position 1 must be drawn once Eve's entry is among the adapter's items.
        Screens.assertRowDrawn(people, 1);
    }

    /**
     * A post whose savers list holds Ann's id must be the one item in the saved tab of her
     * account.
     */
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
        // The insert returns the stored row with its new id, which the final assertion compares
        // with the adapter's item.
        String saved = server.store.insert("posts", post).get("id").getAsString();
        Activity account = Screens.open(new Intent(RuntimeEnvironment.getApplication(), UserAccountActivity.class));
        ((android.support.v4.view.ViewPager) account.findViewById(R.id.tabs_screen_pager)).setCurrentItem(3);
        // setCurrentItem(3) picks the fourth page. Its list may not exist right after the switch,
        // so the test waits for the view before reading it.
        waitFor(() -> account.findViewById(R.id.fragment_user_account_saved_posts_list_view) != null);
        RecyclerView list = (RecyclerView) account.findViewById(R.id.fragment_user_account_saved_posts_list_view);
        // Counted on the adapter's items, not on drawn rows.
        waitFor(() -> ((SavedPostsAdapter) list.getAdapter()).items.size() == 1);
        assertEquals(saved, ((SavedPostsAdapter) list.getAdapter()).items.get(0).getAsJsonObject().get("id").getAsString());
    }

    /**
     * Removing Cid from the store after his profile has loaded makes the notify-me call fail. The
     * icon must return to the notify_users_posts_off drawable, and no follow of Cid may be stored.
     */
    @Test
    public void aFailedNotifyMeCallPutsTheIconBack() throws Exception {
        String cid = newUser("Cid");
        Activity profile = Screens.open(
                new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class).putExtra("argUserID", cid));
        TextView name = (TextView) profile.findViewById(R.id.activity_user_profile_user_name);
        // Waits for both the name and the notify-me control, because the tap needs the control on
        // screen.
        waitFor(() -> "Cid Test".equals(name.getText().toString()) && profile.findViewById(R.id.ll_notify_me).isShown());
        server.store.remove("users", cid);
        Screens.tap(profile.findViewById(R.id.ll_notify_me));
        ImageView icon = (ImageView) profile.findViewById(R.id.iv_notify_me);
        // getCreatedFromResId gives the drawable resource the icon was loaded from, so this
        // compares resources rather than bitmaps.
        waitFor(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.notify_users_posts_off);
        assertTrue(server.store.all("follows").stream().noneMatch(row -> row.get("user").getAsString().equals(cid)));
    }

    /**
     * The push-notification toggle starts on, as its TRUE tag shows once settings have loaded. One
     * tap must turn it off both on the server and in the tag.
     */
    @Test
    public void aSettingChangeIsSavedOnTheServer() {
        Activity settings = Screens.open(new Intent(RuntimeEnvironment.getApplication(), UserAccountSettingActivity.class));
        ImageView push = (ImageView) settings.findViewById(R.id.user_account_push_notification);
        // The tag holds the toggle's state as a Boolean. Waiting for TRUE makes sure the settings
        // have arrived before the tap.
        waitFor(() -> Boolean.TRUE.equals(push.getTag()));
        Screens.tap(push);
        waitFor(() -> !server.store.get("settings", me).get("push_notification").getAsBoolean());
        assertEquals(Boolean.FALSE, push.getTag());
    }

    /**
     * Seeds a status on Ann's stored row and checks that the screen shows it. The update button
     * must be disabled for empty text and enabled otherwise, and a tap must save the text and
     * close the screen.
     */
    @Test
    public void theStatusIsSavedAndAnEmptyOneCannotBe() {
        // Edits Ann's row in the store in place, before the screen asks for it.
        server.store.get("users", me).addProperty("status", "old");
        Activity status = Screens.open(new Intent(RuntimeEnvironment.getApplication(), UpdateUserStatusActivity.class));
        EditText text = (EditText) status.findViewById(R.id.user_status_edit_text);
        waitFor(() -> "old".equals(text.getText().toString()));
        text.setText("");
        assertFalse(status.findViewById(R.id.user_status_update_button).isEnabled());

        text.setText("Off to Lisbon");
        assertTrue(status.findViewById(R.id.user_status_update_button).isEnabled());
        Screens.tap(status.findViewById(R.id.user_status_update_button));
        // The screen finishing is taken as the sign that the save has completed.
        waitFor(status::isFinishing);
        assertEquals("Off to Lisbon", server.store.get("users", me).get("status").getAsString());
    }

    /**
     * With Ann's row removed, the update fails. The button must come back, the progress bar be
     * gone, a toast explain, and the screen stay open.
     */
    @Test
    public void aStatusThatCannotBeSavedGivesTheButtonBack() {
        server.store.get("users", me).addProperty("status", "old");
        Activity status = Screens.open(new Intent(RuntimeEnvironment.getApplication(), UpdateUserStatusActivity.class));
        EditText text = (EditText) status.findViewById(R.id.user_status_edit_text);
        waitFor(() -> "old".equals(text.getText().toString()));
        text.setText("Off to Lisbon");
        // Removed only after the status has loaded, so only the update call meets the missing row.
        server.store.remove("users", me);
        Screens.tap(status.findViewById(R.id.user_status_update_button));
        waitFor(() -> status.findViewById(R.id.user_status_update_button).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, status.findViewById(R.id.done_progress_bar).getVisibility());
        assertEquals("Could not update status", ShadowToast.getTextOfLatestToast());
        assertFalse(status.isFinishing());
    }

    /** The report screen for the user, shown with the profile fields all empty. */
    Activity reportScreen(String dan) throws Exception {
        // deepCopy leaves Dan's stored row unchanged while six profile fields of the copy are set
        // to empty strings. A User built from the copy goes in as user_obj, along with an empty
        // blocked_by_id.
        JsonObject row = server.store.get("users", dan).deepCopy();
        for (String field : new String[]{"username", "gender", "age", "location", "profile_picture", "type"}) {
            row.addProperty(field, "");
        }
        return Screens.open(
                new Intent(RuntimeEnvironment.getApplication(), ReportUserActivity.class).putExtra("user_obj", new User(row)).putExtra("blocked_by_id", ""));
    }

    /**
     * Submitting with no issue picked only shows a toast and keeps the screen open. After the
     * fake-account issue is picked, a report row with Ann as reporter, Dan as user and that
     * issue's text must be stored.
     */
    @Test
    public void aReportIsSentOnlyWithItsIssue() throws Exception {
        String dan = newUser("Dan");
        Activity report = reportScreen(dan);
        Screens.tap(report.findViewById(R.id.activity_report_issue_submit));
        assertEquals("Please pick an issue to report", ShadowToast.getTextOfLatestToast());
        assertFalse(report.isFinishing());

        Screens.tap(report.findViewById(R.id.linear_layout_report_user_fake));
        Screens.tap(report.findViewById(R.id.activity_report_issue_submit));
        // r.has("reporter") skips rows that lack the field before getAsString is called on it.
        waitFor(() -> server.store.all("reports").stream().anyMatch(r -> r.has("reporter")
                && r.get("reporter").getAsString().equals(me) && r.get("user_id").getAsString().equals(dan)
                && r.get("issue_text").getAsString().equals("This is a fake account.")));
    }

    /**
     * A follow row with Eve as Ann's follower must show in ListUserFollowingPostActivity when it
     * is opened with KEY_LIST_TYPE KEY_USER_FAVOURITE. The count must read "(1)" and the first
     * item must be Eve.
     */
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
        // The adapter is read only after the count has shown.
        PeopleRecyclerAdapter people = (PeopleRecyclerAdapter) ((RecyclerView) list.findViewById(R.id.activity_post_following_listview)).getAdapter();
        assertEquals(eve, people.items.get(0).getAsJsonObject().get("id").getAsString());
    }

    /**
     * Bob likes Ann's question and thanks her for her answer, then opens her profile. It must show
     * 2 likes and 1 thanks, and the user details answer must report 1 view.
     */
    @Test
    public void anotherUsersLikesThanksAndVisitCountOnTheProfile() throws Exception {
        // Ann's question and her answer to it, as the app keeps them.
        JsonObject ann = server.store.get("users", me);
        // Stored with num_comments 1 from postBy, matching the single answer inserted next.
        String postId = server.store.insert("posts", postBy(ann, "QUESTION")).get("id").getAsString();
        JsonObject answer = TestUsers.json("{text:'Go early',urlized_text:'Go early',user_mentions:[],timestamp:'2024-01-01 11:00:00',"
                + "num_likes:0,likers:[],preview_link:'',preview_image:'',preview_title:'',preview_source:'',is_video:false}");
        // Links the answer to the question by the new post's id, with Ann's stored row as its
        // author.
        answer.addProperty("post_id", postId);
        answer.add("created_by", ann);
        server.store.insert("comments", answer);

        // Bob likes the question and thanks her for the answer, then opens her profile from the post.
        TestUsers.signIn("Bob");
        // Opens the post's detail screen, now signed in as Bob.
        PostDetailActivity post = FeedCardsTest.details(postId, "Try it");
        RecyclerView comments = post.findViewById(R.id.postCommentsListView);
        // Waits until the answer is the one content item before anything is tapped.
        waitFor(() -> ((BaseRecyclerAdapter) comments.getAdapter()).getContentItemCount() == 1);
        // This tap likes the question, as the wait below checks through the post's likers.
        Screens.tap(post.findViewById(R.id.linearlayout_activity_post_details_follow_post));
        // Scrolls to the first position after the headers, which is the answer, so that its like
        // control is bound.
        comments.scrollToPosition(((BaseRecyclerAdapter) comments.getAdapter()).getHeaderCount());
        // A one-element array, so the lambda can hand the found view out.
        View[] thank = new View[1];
        Waits.until(5000, true, () -> (thank[0] = comments.findViewById(R.id.activity_post_detail_comment_like)) != null);
        Screens.tap(thank[0]);
        // Waits until both the answer and the question have exactly one liker each.
        waitFor(() -> answer.getAsJsonArray("likers").size() == 1 && server.store.get("posts", postId).getAsJsonArray("likers").size() == 1);
        Screens.tap(post.findViewById(R.id.linearlayout_feed_post_match_layout));
        UserProfileActivity profile = Screens.next(post, UserProfileActivity.class);
        TextView likes = (TextView) profile.findViewById(R.id.textview_total_likes);
        // After one like on the question and one on the answer, the profile is expected to total 2
        // likes and 1 thanks.
        waitFor(() -> "2".equals(likes.getText().toString()));
        assertEquals("1", ((TextView) profile.findViewById(R.id.textview_total_thanks)).getText().toString());
        // No screen shows the views: the profile's answer holds them, one for Bob however often he looks.
        String[] views = new String[1];
        // The view count is read straight from the getUserDetails answer, as users[0].views. On
        // failure views[0] stays null, so the wait below never sees "1".
        ApiClient.getMainService().getUserDetails(me, new Callback<JsonElement>() {
            @Override
            public void success(JsonElement answer, Response response) {
                views[0] = answer.getAsJsonObject().getAsJsonArray("users").get(0).getAsJsonObject().get("views").getAsString();
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
        // Bob opened the profile once, so the count is 1.
        waitFor(() -> "1".equals(views[0]));
    }

    /**
     * Ann opens the app, Bob likes her post, and then Ann sends Bob a chat request. The credits
     * screen must show what she earned and spent, and the amount for each action.
     */
    @Test
    public void theCreditsScreenCountsWhatTheUserEarnedAndSpent() throws Exception {
        // Ann opens the app: the launcher checks her session (a day she used it), home brings the amount of each action.
        Screens.next(Screens.launch(), TabScreenActivity.class);
        // A positive KEY_CHAT_REQUEST_CREDIT shows that home has stored the per-action amounts.
        waitFor(() -> UserPreferences.getSharedPreferences().getInt("KEY_CHAT_REQUEST_CREDIT", 0) > 0);
        JsonObject ann = server.store.get("users", me);
        String postId = server.store.insert("posts", postBy(ann, "RECOMMEND")).get("id").getAsString();

        // Bob likes Ann's post on his device; Ann asks Bob to chat from his profile.
        String bob = TestUsers.signIn("Bob").get("id").getAsString();
        // Opened as Bob, who has just signed in.
        PostDetailActivity post = FeedCardsTest.details(postId, "Try it");
        Screens.tap(post.findViewById(R.id.linearlayout_activity_post_details_follow_post));
        // Waits for Bob's like on the stored post before the user is switched.
        waitFor(() -> server.store.get("posts", postId).getAsJsonArray("likers").size() == 1);
        // Switches back to Ann without TestUsers.signIn. It saves her user data as
        // AccountRoutes.answer builds it, plus a cookie for a new server session under her id.
        UserPreferences.saveUserData(AccountRoutes.answer(ann));
        UserPreferences.saveCookie(Call.COOKIE + "=" + server.store.newSession(me));
        Activity profile = Screens.open(new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class).putExtra("argUserID", bob));
        waitFor(() -> "Bob Test".equals(((TextView) profile.findViewById(R.id.activity_user_profile_user_name)).getText().toString()));
        Screens.tap(profile.findViewById(R.id.linearlayout_user_profile_chat_status));
        // The request is sent with no message typed.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_send).performClick();
        waitFor(() -> server.store.get("chats", TextFormatter.getRoomId(bob)) != null);

        Activity credits = Screens.open(new Intent(RuntimeEnvironment.getApplication(), CreditsActivity.class));
        TextView total = (TextView) credits.findViewById(R.id.textview_total_credits);
        // Signing up (50), the day (5) and a like (2) earned 57; the chat request cost 10.
        waitFor(() -> "57".equals(total.getText().toString()));
        // Remaining is the 57 earned minus the 10 spent on the chat request: 57 - 10 = 47.
        assertEquals("47", ((TextView) credits.findViewById(R.id.textview_remaining_credits)).getText().toString());
        // Each pair is a view id and an amount shown with a plus sign. Invite friends shows 25
        // though nothing was earned that way, so these rows give each action's amount, not what
        // was earned.
        for (int[] row : new int[][]{{R.id.textview_signup_credits, 50}, {R.id.textview_daily_login_credits, 5},
                {R.id.textview_like_credits, 2}, {R.id.textview_invite_friends_credits, 25}}) {
            assertEquals("+" + row[1], ((TextView) credits.findViewById(row[0])).getText().toString());
        }
        // Costs are shown with a minus sign. Only the chat request was actually spent here.
        for (int[] row : new int[][]{{R.id.textview_chat_request_credits, 10}, {R.id.textview_create_meetup_credits, 20},
                {R.id.textview_join_meetup_credits, 10}}) {
            assertEquals("-" + row[1], ((TextView) credits.findViewById(row[0])).getText().toString());
        }
    }

    /**
     * Bob's and Ann's people_to_meet lists share one entry. Bob's profile, opened on tab 0, must
     * list only the shared interest, plus a topic match whose tap opens that topic's polls.
     */
    @Test
    public void aProfileShowsTheSharedInterestsWhichOpenTheirTopicsPolls() throws Exception {
        JsonObject bob = TestUsers.create("Bob");
        // Comma-separated entries: "30" is in both lists, while "2" and "107" are each in one.
        bob.addProperty("people_to_meet", "30,2");
        server.store.get("users", me).addProperty("people_to_meet", "30,107");
        // whichTab 0 opens the profile on its first tab.
        Activity profile = Screens.open(new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class)
                .putExtra("argUserID", bob.get("id").getAsString()).putExtra("whichTab", 0));
        TextView name = (TextView) profile.findViewById(R.id.activity_user_profile_user_name);
        waitFor(() -> "Bob Test".equals(name.getText().toString()));
        UserProfileInterestFragment[] tab = new UserProfileInterestFragment[1];
        // Scans the fragments on each poll and keeps the last UserProfileInterestFragment found.
        // The wait ends once its sections hold the shared interest and a topic item.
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
        // The interest found only in Bob's list must be absent.
        assertEquals(null, Screens.withText(tab[0].preferencesSection, "Scuba Diving"));
        Screens.assertRowDrawn(tab[0].recyclerView, 4);
        UserInterestItemView travel = Screens.find(tab[0].topicMatchView, UserInterestItemView.class);
        assertEquals("Travel", travel.nameView.getText().toString());
        Screens.tap(travel.findViewById(R.id.fragment_user_profile_interest_layout));
        // The topic item's tap starts UserTopicPollsActivity with the topic's id as argTopicID.
        assertEquals("88", Screens.started(profile, UserTopicPollsActivity.class).getStringExtra("argTopicID"));
    }

    /**
     * Picking the other issue, typing text and then clearing it leaves nothing to report.
     * Submitting shows the same toast as with no issue, and the screen stays open.
     */
    @Test
    public void anOtherIssueWhoseTextWasClearedIsNotReported() throws Exception {
        String dan = newUser("Dan");
        Activity report = reportScreen(dan);
        Screens.tap(report.findViewById(R.id.linear_layout_report_issue_other));
        EditText other = (EditText) report.findViewById(R.id.edittext_report_issue_other);
        other.setText("Spam");
        other.setText("");
        Screens.tap(report.findViewById(R.id.activity_report_issue_submit));
        assertEquals("Please pick an issue to report", ShadowToast.getTextOfLatestToast());
        assertFalse(report.isFinishing());
    }

    /** A post of the type by the author, as the app's create screens have the server keep one. */
    private static JsonObject postBy(JsonObject author, String type) {
        // num_comments is 1, matching the single answer that the likes-and-thanks test inserts.
        JsonObject post = TestUsers.json("{type:'" + type + "',title:'Ramen',text:'Try it',urlized_text:'Try it',topic:{id:'t1',topic:'Food'},"
                + "user_mentions:[],people_to_meet:[],locations:[],image:'',image_width:0,image_height:0,preview_link:'',preview_image:'',preview_title:'',"
                + "preview_source:'',preview_source_icon:'',is_video:false,book_author:'',privacy:'ALL',timestamp:'2024-01-01 10:00:00',"
                + "num_likes:0,num_comments:1,comments_enabled:true,blocked_by:'',percentage_match_with_op:0,likers:[],savers:[]}");
        // The author as a post names one (is_online too), since a profile's Posts tab lays its card out.
        JsonObject by = author.deepCopy();
        by.addProperty("is_online", false);
        // The author is a deepCopy, so adding is_online leaves the caller's row unchanged. In
        // these tests that row is Ann's stored one.
        post.add("created_by", by);
        return post;
    }

    /**
     * Creates a user through TestUsers and returns only its id.
     */
    private static String newUser(String name) throws Exception {
        return TestUsers.create(name).get("id").getAsString();
    }

    /** Runs the main looper until condition holds, for up to 5 s. */
    private static void waitFor(BooleanSupplier condition) {
        Waits.until(5000, false, condition::getAsBoolean);
    }
}
