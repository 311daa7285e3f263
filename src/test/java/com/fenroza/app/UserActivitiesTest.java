/*
 * Tests build posts, comments, likes and meetups through the app's own ApiClient calls, each
 * wrapped in TestUsers.answer, which waits for the answer and requires status PASS. They switch
 * who acts with TestUsers.signIn, then open an account or profile screen and read the cards its
 * RecyclerView draws. headings waits until the adapter holds exactly the expected number of
 * content rows and reads each card's topic line below the header rows; card makes sure a row is
 * drawn before its view holder is read. Deletions and edits are checked directly in server.store.
 */
package com.fenroza.app;

import static com.fenroza.app.TestUsers.answer;
import static com.fenroza.app.TestUsers.json;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.fenroza.app.datamodel.SuggestionToMeet;
import com.fenroza.app.datamodel.Topic;
import com.fenroza.app.features.account.UserAccountActivity;
import com.fenroza.app.features.comments.CreateCommentActivity;
import com.fenroza.app.features.posts.create.CreatePostRecoActivity;
import com.fenroza.app.features.posts.create.TopicSubSelectionLayout;
import com.fenroza.app.features.userprofile.UserProfileActivity;
import com.fenroza.server.LocalServers;
import com.fenroza.server.RestServer;
import com.google.gson.JsonObject;
import com.rove.travel.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * What a user posted and did, on their account's and their profile's Posts tabs, and what two
 * users liked in common, on a profile's Interests tab, against the local server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class UserActivitiesTest {

    /**
     * Kept so tests can read rows from server.store after acting through the screens.
     */
    private RestServer server;
    /**
     * Signed in at the start of every test.
     */
    private JsonObject bruno;
    /**
     * Created but not signed in; tests call TestUsers.signIn(alma) to act as her.
     */
    private JsonObject alma;

    @Before
    public void signUp() throws Exception {
        server = LocalServers.start();
        // Alma is created before Bruno signs in, so Bruno's session is the one saved when each
        // test starts.
        alma = TestUsers.create("Alma");
        bruno = TestUsers.signIn("Bruno");
    }

    @Test
    public void aPostFromTheCreateScreenIsOnTheAccountsAndTheProfilesPostsTab() throws Exception {
        // Built with an empty intent and taken through setup, so the views below exist before
        // topic and text are set.
        Activity create = Robolectric.buildActivity(CreatePostRecoActivity.class, new Intent()).setup().get();
        ((TopicSubSelectionLayout) create.findViewById(R.id.topic_sub_selection_layout)).setTopicSubItem(new TopicMeetPair(
                new Topic(json("{id:'88',topic:'Travel'}")), new SuggestionToMeet(json("{id:'30',name:'Backpacking'}"))));
        ((TextView) create.findViewById(R.id.edittext_search)).setText("Night train to Porto");
        ((TextView) create.findViewById(R.id.activity_create_post_edit_text)).setText("Book the sleeper early");
        // The screen finishing is taken as the sign that the post was sent.
        create.findViewById(R.id.activity_create_post_button).performClick();
        Waits.until(5000, true, create::isFinishing);

        // Opened as Bruno, so it lists his own activity.
        Activity account = Screens.open(new Intent(RuntimeEnvironment.getApplication(), UserAccountActivity.class));
        RecyclerView mine = account.findViewById(R.id.fragment_user_account_posts_list_view);
        // The expected heading pairs the recommendation kind with the sub-topic name chosen above.
        assertEquals(Collections.singletonList("Recommendation Backpacking"), headings(mine, 1));
        // Position 1 is the first card when the adapter has one header row, since headings starts
        // at getHeaderCount().
        assertEquals("Night train to Porto", card(mine, 1).titleView.getText().toString());

        // Alma now views Bruno's profile, so the card is seen by another user.
        TestUsers.signIn(alma);
        Activity profile = Screens.open(new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class)
                .putExtra("argUserID", id(bruno)).putExtra("whichTab", 1));
        RecyclerView theirs = profile.findViewById(R.id.fragment_user_profile_posts_list_view);
        assertEquals(Collections.singletonList("Recommendation Backpacking"), headings(theirs, 1));
        // The profile card is checked on its body text, the account card above on its title.
        assertEquals("Book the sleeper early", card(theirs, 1).textView.getText().toString());
    }

    @Test
    public void aLikeACommentAndAJoinedMeetupAreRowsNewestFirst() throws Exception {
        // Bruno makes both the post and the meetup, so Alma's actions below concern his content.
        String post = post("Tram 28 at dawn");
        String meetup = answer(call -> ApiClient.getMainService().createMeetup("Coffee in Alfama", "Before the crowds", "88",
                "coffee", "LOOKING_TO_MEET", null, "38.71", "-9.13", new ArrayList<>(), new ArrayList<>(), call)).get("meetup_id").getAsString();
        // Alma likes, comments and joins in this order; her account must list them newest first.
        TestUsers.signIn(alma);
        answer(call -> ApiClient.getMainService().likePost(post, call));
        answer(call -> ApiClient.getMainService().createPostComment(post, "Worth the early start", "", "[]", call));
        answer(call -> ApiClient.getMainService().joinLiveMeetup(meetup, call));

        Activity account = Screens.open(new Intent(RuntimeEnvironment.getApplication(), UserAccountActivity.class));
        // The join came last, so it heads the list, and the like came first, so it ends it.
        assertEquals(Arrays.asList("Joined", "Commented on Bruno's post in Backpacking", "liked the post in Backpacking"),
                headings(account.findViewById(R.id.fragment_user_account_posts_list_view), 3));

        // Unliked, the post leaves the list.
        answer(call -> ApiClient.getMainService().unlikePost(post, call));
        // A new screen is opened because the list is read when the screen opens; the one above
        // would not show the unlike.
        Activity again = Screens.open(new Intent(RuntimeEnvironment.getApplication(), UserAccountActivity.class));
        assertEquals(Arrays.asList("Joined", "Commented on Bruno's post in Backpacking"),
                headings(again.findViewById(R.id.fragment_user_account_posts_list_view), 2));
    }

    @Test
    public void twoPostsDeletedOneAfterTheOtherBothLeaveTheAccountsList() throws Exception {
        // Both posts are Bruno's, so his account lists both rows.
        List<String> posts = Arrays.asList(post("Tram 28 at dawn"), post("Sintra by bike"));
        Activity account = Screens.open(new Intent(RuntimeEnvironment.getApplication(), UserAccountActivity.class));
        deleteTopRowsInTurn(account.findViewById(R.id.fragment_user_account_posts_list_view), 2);
        // Each stored post must be gone: store.get answers null for both ids.
        assertEquals(Arrays.asList(null, null), Arrays.asList(server.store.get("posts", posts.get(0)), server.store.get("posts", posts.get(1))));
    }

    @Test
    public void aCommentsRowDeletedAfterAPostAboveItLeavesTheList() throws Exception {
        // Alma posts first, so that Bruno's comment below goes on her post.
        TestUsers.signIn(alma);
        String almas = post("Sintra by bike");
        TestUsers.signIn(bruno);
        String comment = answer(call -> ApiClient.getMainService().createPostComment(almas, "Take the 6am", "", "[]", call))
                .get("comment_id").getAsString();
        // Posted after the comment, so newest first the post row sits above the comment row and is
        // deleted first.
        post("Tram 28 at dawn");
        Activity account = Screens.open(new Intent(RuntimeEnvironment.getApplication(), UserAccountActivity.class));
        deleteTopRowsInTurn(account.findViewById(R.id.fragment_user_account_posts_list_view), 2);
        // The comment row, deleted second once it moved to the top, must be gone from the store.
        assertEquals(null, server.store.get("comments", comment));
    }

    /** Deletes the top row of the account's list through its menu, count times, each once it has gone. */
    private static void deleteTopRowsInTurn(RecyclerView rows, int count) throws Exception {
        // One adapter serves the whole loop; the rows are read again on each turn.
        CommentListAdapter adapter = (CommentListAdapter) rows.getAdapter();
        // left is how many rows are still listed, counting down from count to 1.
        for (int left = count; left > 0; left--) {
            // Waits until exactly left rows show, so the row tapped is the current top one.
            headings(rows, left);
            // The top content row sits at position getHeaderCount(), just below the header rows.
            Screens.tap(card(rows, adapter.getHeaderCount()).menuView);
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            // The delete item's listener is called directly with the menu's item instead of
            // tapping the popup.
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.delete_post));
            // Confirms deletion in the dialog that the menu item opens.
            ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
            // Copied into an effectively final local for the lambda; e.g. count 2 waits for 1 row,
            // then for 0.
            int shown = left - 1;
            Waits.until(5000, true, () -> adapter.getContentItemCount() == shown);
        }
    }

    @Test
    public void aCommentsEditFromItsRowChangesTheComment() throws Exception {
        // Bruno posts and Alma comments on it with a misspelling, so Alma's account has one
        // comment row to edit.
        String post = post("Tram 28 at dawn");
        TestUsers.signIn(alma);
        String comment = answer(call -> ApiClient.getMainService().createPostComment(post, "Wort the early start", "", "[]", call))
                .get("comment_id").getAsString();
        Activity account = Screens.open(new Intent(RuntimeEnvironment.getApplication(), UserAccountActivity.class));
        RecyclerView rows = account.findViewById(R.id.fragment_user_account_posts_list_view);
        headings(rows, 1);
        Screens.tap(card(rows, 1).menuView);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The edit item is expected to start CreateCommentActivity, whose intent is taken from the
        // account screen below.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.edit_post));

        // Made visible, the screen's layout listener lays it out again without end: created and
        // resumed only, it is tapped as the user taps.
        CreateCommentActivity edit = Robolectric.buildActivity(CreateCommentActivity.class,
                Screens.started(account, CreateCommentActivity.class)).create().start().postCreate(null).resume().get();
        // The box must open holding the comment's stored text.
        EditText box = edit.findViewById(R.id.activity_post_create_comment_edit_text);
        assertEquals("Wort the early start", box.getText().toString());
        box.setText("Worth the early start");
        edit.findViewById(R.id.activity_post_create_comment_button).performClick();
        // Finishing is taken as the edit having been sent; the stored comment text is then
        // checked.
        Waits.until(5000, false, edit::isFinishing);
        assertEquals("Worth the early start", server.store.get("comments", comment).get("text").getAsString());
    }

    @Test
    public void aProfilesInterestsTabSaysWhatBothLiked() throws Exception {
        // Cid is only created; Bruno stays signed in, so the next post is Bruno's.
        JsonObject cid = TestUsers.create("Cid");
        String mine = post("Tram 28 at dawn");
        TestUsers.signIn(cid);
        // Cid's post, liked below by both Alma and Bruno.
        String cids = post("Sintra by bike");
        // As Alma: like Bruno's post and Cid's, then comment on Bruno's post.
        TestUsers.signIn(alma);
        answer(call -> ApiClient.getMainService().likePost(mine, call));
        answer(call -> ApiClient.getMainService().likePost(cids, call));
        String almas = answer(call -> ApiClient.getMainService().createPostComment(mine, "Take the 6am", "", "[]", call))
                .get("comment_id").getAsString();
        // As Bruno: like Cid's post, which Alma also liked, and Alma's comment.
        TestUsers.signIn(bruno);
        answer(call -> ApiClient.getMainService().likePost(cids, call));
        answer(call -> ApiClient.getMainService().likeComment(almas, call));

        Activity profile = Screens.open(new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class)
                .putExtra("argUserID", id(alma)).putExtra("whichTab", 0));
        // One-element array so the polling lambda can store the fragment it finds.
        UserProfileInterestFragment[] tab = new UserProfileInterestFragment[1];
        // Polls the fragment list until an interest fragment exists and its recyclerView is set;
        // the last match in the list wins.
        Waits.until(5000, false, () -> {
            for (Fragment each : ((FragmentActivity) profile).getSupportFragmentManager().getFragments()) {
                tab[0] = each instanceof UserProfileInterestFragment ? (UserProfileInterestFragment) each : tab[0];
            }
            return tab[0] != null && tab[0].recyclerView != null;
        });
        // Read from Bruno's side, newest first: his like on her comment came last, then the post
        // they both liked, then her like on his post.
        assertEquals(Arrays.asList("You liked Alma's comment", "You both liked this post", "Alma liked your post"),
                headings(tab[0].recyclerView, 3));
    }

    /** Posts as the signed-in user, through the app's own call; the post's id. */
    private String post(String title) {
        // Uses the same topic "88" and sub-topic "30" as the create-screen test, so rows read "in
        // Backpacking"; the answer's post_id is returned.
        return answer(call -> ApiClient.getMainService().createPost(title, "", "RECOMMEND", "[]", null, null, null,
                new ArrayList<>(), null, "88", Collections.singletonList("30"), call)).get("post_id").getAsString();
    }

    /** The heading of each of the list's cards once it shows count of them, read as the user scrolls to it. */
    private static List<String> headings(RecyclerView list, int count) {
        CommentListAdapter adapter = (CommentListAdapter) list.getAdapter();
        // Requires exactly count rows; the wait does not end while more or fewer are listed.
        Waits.until(5000, true, () -> adapter.getContentItemCount() == count);
        List<String> headings = new ArrayList<>();
        // Reads positions after the header rows, e.g. one header row and count 3 read positions 1
        // to 3.
        for (int i = adapter.getHeaderCount(); i < adapter.getHeaderCount() + count; i++) {
            headings.add(card(list, i).topicView.getText().toString().trim());
        }
        return headings;
    }

    /** The list's card at the adapter position, shown as the user scrolls to it. */
    private static UserPostCardView card(RecyclerView list, int position) {
        Screens.assertRowDrawn(list, position);
        // findViewHolderForAdapterPosition gives null for rows not laid out, hence the draw check
        // just before.
        return (UserPostCardView) list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String id(JsonObject user) {
        // Ids are compared as strings throughout these tests.
        return user.get("id").getAsString();
    }
}
