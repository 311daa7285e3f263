/*
 * Tests that actions taken in the app's screens reach the local server with the values the user
 * entered. Each test starts its own server, signs in a test user, opens a screen directly or by
 * the app's navigation, drives it through clicks, touches and typed text, and then waits until the
 * server's store shows the change. The assertions read the JSON objects the test received from
 * sign-in or the store, or inserted itself, so they depend on the store changing those same
 * objects. The login-token system property is the only state a test sets outside the server, and
 * it is cleared after each test.
 */
package com.fenroza.app;

import static com.fenroza.app.TestUsers.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.fenroza.app.features.account.UserAccountSettingActivity;
import com.fenroza.app.features.college.EditCollegeInfoActivity;
import com.fenroza.app.features.college.SearchCollegeActivity;
import com.fenroza.app.features.externalShare.ShareTopicSelection;
import com.fenroza.app.features.posts.details.PostDetailActivity;
import com.fenroza.app.features.tabscreen.TabScreenActivity;
import com.fenroza.server.LocalServers;
import com.fenroza.server.RestServer;
import com.google.gson.JsonObject;
import com.rove.travel.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Jobs whose calls reach the local server replacement with what the user gave: reactivating a
 * deactivated account, signing out, editing a comment, the settings' college and city
 * suggestions, a picked college saved and listed once, and a text shared from another app.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {

    private RestServer server;

    @Before
    public void startServers() throws Exception {
        // Runs before each test, so no stored users, posts or colleges carry over between tests.
        server = LocalServers.start();
    }

    @After
    public void clearToken() {
        // A system property stays set for the whole JVM, so it is cleared after each test and
        // cannot reach a later one.
        System.clearProperty("facebook.login.token");
    }

    @Test
    public void aDeactivatedAccountIsReactivatedAndLandsHome() throws Exception {
        // The returned user object is kept; its is_deactivated field is checked at the end.
        JsonObject user = TestUsers.signIn("Dee");
        Activity settings = Screens.open(new Intent(RuntimeEnvironment.getApplication(), UserAccountSettingActivity.class));
        // The dialog's decor view is taken once and reused for both taps on yes, before and after
        // the feedback is typed.
        Screens.tap(settings.findViewById(R.id.user_account_delete));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Screens.tap(dialog.findViewById(R.id.btn_popup_delete_acc_yes));
        ((EditText) dialog.findViewById(R.id.edittext_popup_delete_acc_feedback)).setText("A break");
        Screens.tap(dialog.findViewById(R.id.btn_popup_delete_acc_yes));
        // Polls until the app is no longer logged in, which marks the deactivation as done.
        waitUntil(() -> !UserPreferences.isLoggedIn());

        // Set before the login button is clicked and cleared in clearToken.
        System.setProperty("facebook.login.token", user.get("access_token").getAsString());
        // The intent the app started when the user was signed out, taken from Robolectric's list;
        // it is opened twice below.
        Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Screens.open(launch).findViewById(R.id.fb_login_button).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ActivateAccountDialog);
        // Opened again later, the app asks again; the launcher's intro ends while the user reads it.
        Activity launcher = Screens.open(launch);
        // Moves the main looper's clock forward 5 s, so tasks posted with a delay, such as the
        // launcher's intro, run while the dialog is open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The latest dialog is the one shown by the second launcher.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_popup_reactivate_acc).performClick();
        Screens.started(launcher, TabScreenActivity.class);
        assertFalse(user.get("is_deactivated").getAsBoolean());
    }

    @Test
    public void aReferralCodeFromSettingsReachesTheServer() throws Exception {
        JsonObject user = TestUsers.signIn("Ria");
        Activity settings = Screens.open(new Intent(RuntimeEnvironment.getApplication(), UserAccountSettingActivity.class));
        ((EditText) settings.findViewById(R.id.referral_code_edittext)).setText("42");
        Screens.tap(settings.findViewById(R.id.referral_code_submit_button));
        // The field is missing until the call arrives, so the test waits for it before comparing.
        waitUntil(() -> user.has("referred_user_id"));
        assertEquals("42", user.get("referred_user_id").getAsString());
    }

    @Test
    public void signingOutEndsTheSessionOnTheServer() throws Exception {
        TestUsers.signIn("Sam");
        // The cookie is split at the first "=" only, so "sid=a=b" yields "a=b" as the session
        // value.
        String session = UserPreferences.getCookie().split("=", 2)[1];
        Activity settings = Screens.open(new Intent(RuntimeEnvironment.getApplication(), UserAccountSettingActivity.class));
        Screens.tap(settings.findViewById(R.id.sign_out));
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_no_yes).performClick();
        waitUntil(() -> !UserPreferences.isLoggedIn());
        // A null lookup for the old session value shows the server ended it.
        assertNull(server.store.userOf(session));
    }

    @Test
    public void anEditedCommentChangesOnTheServer() throws Exception {
        JsonObject me = TestUsers.signIn("Eda");
        // The post lists every field the detail screen is given, with a single comment counted.
        JsonObject post = json("{type:'RECOMMEND',title:'Ramen',text:'Try it',urlized_text:'Try it',topic:{id:'t1',topic:'Food'},"
                + "user_mentions:[],people_to_meet:[],locations:[],image:'',image_width:0,image_height:0,preview_link:'',"
                + "preview_image:'',preview_source:'',preview_source_icon:'',is_video:false,book_author:'',privacy:'ALL',"
                + "timestamp:'2024-01-01 10:00:00',num_likes:0,num_comments:1,comments_enabled:true,blocked_by:'',"
                + "percentage_match_with_op:0,likers:[],savers:[]}");
        // The post's author is a second user, separate from the signed-in user who writes the
        // comment.
        post.add("created_by", TestUsers.create("Bo"));
        // insert returns the stored row carrying its new id.
        String postId = server.store.insert("posts", post).get("id").getAsString();
        JsonObject comment = json("{text:'Gret broth',urlized_text:'Gret broth',user_mentions:[],timestamp:'2024-01-01 11:00:00',"
                + "num_likes:0,likers:[],preview_link:'',preview_image:'',preview_title:'',preview_source:'',is_video:false}");
        comment.addProperty("post_id", postId);
        comment.add("created_by", me);
        server.store.insert("comments", comment);

        PostDetailActivity screen = (PostDetailActivity) Screens.open(new Intent(RuntimeEnvironment.getApplication(),
                PostDetailActivity.class).putExtra("argPostId", postId));
        RecyclerView comments = screen.findViewById(R.id.postCommentsListView);
        BaseRecyclerAdapter rows = (BaseRecyclerAdapter) comments.getAdapter();
        // The content count leaves out headers, so it reaches 1 once the one comment has loaded.
        waitUntil(() -> rows.getContentItemCount() == 1);
        // Scrolls down, as the user does, past the post to its comment.
        comments.scrollToPosition(rows.getHeaderCount());
        View[] menu = new View[1];
        // The array lets the lambda keep the found view; rows exist only after layout, so the
        // search repeats until the menu appears.
        waitUntil(() -> (menu[0] = find(comments, R.id.comment_menu)) != null);
        menu[0].performClick();
        PopupMenu options = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's click listener directly with the edit item, as if the user had chosen
        // it.
        shadowOf(options).getOnMenuItemClickListener().onMenuItemClick(options.getMenu().findItem(R.id.edit));
        EditText box = screen.findViewById(R.id.emojicon_edit_text);
        // Editing puts the comment's current text into the input box.
        assertEquals("Gret broth", box.getText().toString());
        box.setText("Great broth");
        screen.findViewById(R.id.comment_action_send).performClick();
        // The screen takes the answer: the box empties. The comment's card keeps its old text (the
        // screen does not update it), so the new text is read on the server.
        waitUntil(() -> "Great broth".equals(comment.get("text").getAsString()) && box.getText().length() == 0);
        assertEquals("Great broth", comment.get("text").getAsString());
        // One stored comment shows the send edited the existing comment and did not add a new one.
        assertEquals(1, server.store.all("comments").size());
    }

    @Test
    public void collegeAndCitySuggestionsComeFromTheServer() throws Exception {
        String me = TestUsers.signIn("Col").get("id").getAsString();
        Activity settings = Screens.open(new Intent(RuntimeEnvironment.getApplication(), UserAccountSettingActivity.class));
        Screens.tap(settings.findViewById(R.id.textview_edit_college));
        // Opens whichever screen the settings tap started, without naming its class.
        Activity screen = Screens.open(shadowOf(settings).getNextStartedActivity());
        ListView results = screen.findViewById(R.id.listview_autosuggestion_results);

        // The field is touched, not clicked, so it receives the down and up events a finger gives.
        touch(screen.findViewById(R.id.edittext_college));
        // On a fresh start, what the user typed is found.
        ((EditText) screen.findViewById(R.id.edittext_search_box)).setText("Stanford University");
        waitUntil(() -> results.getAdapter().getCount() == 1);
        Screens.assertDrawn(results);
        // Builds the first result row outside the list and clicks it, so the row's own click
        // handling picks the result.
        results.getAdapter().getView(0, null, results).performClick();
        assertEquals("Stanford University", ((EditText) screen.findViewById(R.id.edittext_college)).getText().toString());

        touch(screen.findViewById(R.id.edittext_next_destination));
        ((EditText) screen.findViewById(R.id.edittext_search_box)).setText("Lisbon");
        waitUntil(() -> results.getAdapter().getCount() == 1);
        results.getAdapter().getView(0, null, results).performClick();
        screen.findViewById(R.id.linearlayout_next_action).performClick();
        // The next action is expected to save, and the test waits for the stored field before
        // comparing.
        waitUntil(() -> server.store.get("users", me).has("next_destination"));
        assertEquals("Lisbon", server.store.get("users", me).get("next_destination").getAsString());
    }

    @Test
    public void aPickedCollegeIsSavedAfterTheSearchIsOpenedAgain() throws Exception {
        String me = TestUsers.signIn("Uma").get("id").getAsString();
        String stanford = server.store.insert("colleges", json("{name:'Stanford University',status:'APPROVED'}")).get("id").getAsString();
        // The controller is kept so the test can pause and resume the edit screen around the
        // search, as happens when another screen covers it.
        ActivityController<EditCollegeInfoActivity> edit = Robolectric.buildActivity(EditCollegeInfoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditCollegeInfoActivity.class)).setup();
        Activity screen = edit.get();
        TextView name = screen.findViewById(R.id.activity_edit_college_name_edittext);

        Screens.tap(name);
        edit.pause();
        Activity search = Screens.next(screen, SearchCollegeActivity.class);
        ((EditText) search.findViewById(R.id.activity_search_college_name)).setText("Stan");
        ListView results = search.findViewById(R.id.search_college_list_view);
        // The adapter stays null until the first answer, which is why both checks are made.
        waitUntil(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1);
        results.getAdapter().getView(0, null, results).performClick();
        // Resumed after the pick, so the check reads the name as the resumed screen shows it.
        edit.resume();
        assertEquals("Stanford University", name.getText().toString());

        // The search opened again and left without a pick keeps the college picked before.
        Screens.tap(name);
        edit.pause();
        // Back without a pick must leave the earlier choice in place.
        Screens.next(screen, SearchCollegeActivity.class).onBackPressed();
        edit.resume();
        assertEquals("Stanford University", name.getText().toString());
        Screens.tap(screen.findViewById(R.id.activity_edit_college_save));
        waitUntil(() -> server.store.get("users", me).has("college_id"));
        // The saved college id must equal the id the store gave the inserted college.
        assertEquals(stanford, server.store.get("users", me).get("college_id").getAsString());
    }

    @Test
    public void aCollegeTypedQuicklyIsListedOnce() throws Exception {
        TestUsers.signIn("Ivo");
        server.store.insert("colleges", json("{name:'Stanford University',status:'APPROVED'}"));
        Activity search = Screens.open(new Intent(RuntimeEnvironment.getApplication(), SearchCollegeActivity.class));
        EditText box = search.findViewById(R.id.activity_search_college_name);
        // Three quick keystrokes, each starting its own search; answers can arrive in any order.
        box.setText("S");
        box.setText("St");
        box.setText("Sta");
        ListView results = search.findViewById(R.id.search_college_list_view);
        waitUntil(() -> results.getAdapter() != null && results.getAdapter().getCount() > 0);
        // The answers to the earlier keystrokes come in too.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // Exactly one row means the answers to earlier keystrokes did not add duplicates.
        assertEquals(1, results.getAdapter().getCount());
    }

    @Test
    public void aTextSharedFromAnotherAppBecomesAPost() throws Exception {
        TestUsers.signIn("Sha");
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://ramen.example/ichiran");
        List<ResolveInfo> targets = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(share, 0);
        // Exactly one manifest activity must accept a plain-text send, and that activity is the
        // one opened.
        assertEquals(1, targets.size());
        Activity screen = Screens.open(share.setClassName(RuntimeEnvironment.getApplication(), targets.get(0).activityInfo.name));
        // A tap on the description spreads the sheet over the screen, laid out again.
        screen.findViewById(R.id.description_edit_text).performClick();
        // Runs the main-looper tasks due within 100 ms, so the expanded sheet is laid out before
        // text is entered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ((EditText) screen.findViewById(R.id.description_edit_text)).setText("Best noodles in town");
        // The first of the interests offered, as its row binds it. The list is the selection's own:
        // each row of its topic list, once laid out, holds a view of the same id.
        RecyclerView list = ((ShareTopicSelection) screen.findViewById(R.id.topic_sub_selection_layout)).preferenceRecycler;
        BaseRecyclerAdapter interests = (BaseRecyclerAdapter) list.getAdapter();
        // The list is not laid out here, so a row at the first content position, just after the
        // headers, is created and bound directly and then clicked.
        RecyclerView.ViewHolder row = interests.createViewHolder(list, interests.getItemViewType(interests.getHeaderCount()));
        interests.bindViewHolder(row, interests.getHeaderCount());
        row.itemView.performClick();
        // The post is created in the background, so the test waits until the store holds at least
        // one and reads the first.
        waitUntil(() -> !server.store.all("posts").isEmpty());
        JsonObject post = server.store.all("posts").get(0);
        assertEquals("https://ramen.example/ichiran", post.get("preview_link").getAsString());
        assertEquals("Best noodles in town", post.get("text").getAsString());
    }

    /** A tap as the finger gives it: down, then up. */
    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        // Down and up share one timestamp and land at point (1, 1) inside the view, so they count
        // as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The first view with the id under root, in drawing order. */
    private static View find(View root, int id) {
        // Depth-first and in child order, so of several views sharing an id, the first one found
        // is returned.
        if (root.getId() == id) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void waitUntil(BooleanSupplier done) {
        // Uses the same 5000 ms limit as the Screens helpers.
        Waits.until(5000, true, done::getAsBoolean);
    }
}
