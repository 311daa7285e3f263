/*
 * Runs the poll screens end to end against a local server that each test starts afresh. The
 * @Before signs in a new user by saving a profile and a session cookie. It then takes the first
 * stored poll and that poll's first topic as the subject every test works on. Helpers find the
 * poll's card in a RecyclerView by its question text, scrolling until it shows, and tap one of its
 * options. Each test confirms the vote by scanning the store's "answers" table for the user and
 * option id. Replies arrive off the main thread, so tests wait on conditions through await rather
 * than sleeping a fixed time. The poll field is shared state: one test reassigns it, so card() and
 * option() then target another poll.
 */
package com.fenroza.app.features.polls;

import static com.fenroza.app.TestUsers.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenroza.app.AppPreferences;
import com.fenroza.app.CreatePostActivity;
import com.fenroza.app.PollView;
import com.fenroza.app.Screens;
import com.fenroza.app.TestUsers;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.Waits;
import com.fenroza.app.features.improvenetwork.ImproveNetworkActivity;
import com.fenroza.app.features.posts.details.PostDetailActivity;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Answering polls against the local server: the side pane's polls screen, a topic's polls that
 * open the caller's screen once enough are answered, a user's answers, more polls from a poll's
 * topic, the polls that improve a post author's match, and the popup of matches
 * that the opinion count brings up.
 */
@RunWith(RobolectricTestRunner.class)
public class PollsTest {

    RestServer server;
    String me;
    String topicId;
    /**
     * The poll the helpers work on: card() matches its question text and option() reads its option
     * ids, so reassigning it retargets both.
     */
    JsonObject poll;

    @Before
    public void signIn() throws Exception {
        server = LocalServers.start();
        me = user("Ana");
        // The saved profile marks the user as onboarded and carries num_poll_recommendations 1 and
        // two match thresholds, 0.5 and 0.75; the cookie then ties this user to a session the
        // server created.
        UserPreferences.saveUserData(json("{user:{id:'" + me + "',first_name:'Ana',is_onboarded_rove:true,num_poll_recommendations:1,user_match_threshold_1:0.5,user_match_threshold_2:0.75}}"));
        UserPreferences.saveCookie("sessionid=" + server.store.newSession(me));
        // The poll that the lists show first, as the server ships it.
        poll = server.store.all("polls").get(0);
        // The topic the topic-based screens are opened with is the first entry of the poll's
        // "topics" array.
        topicId = poll.getAsJsonArray("topics").get(0).getAsJsonObject().get("id").getAsString();
    }

    String user(String name) {
        // Inserts a bare user row with just a first name and an empty picture, and returns the id
        // the store assigned it.
        return server.store.insert("users", json("{first_name:'" + name + "',profile_picture:''}")).get("id").getAsString();
    }

    long option(int index) {
        // Reads the option id as a long, which is the type answered() compares it with.
        return poll.getAsJsonArray("options").get(index).getAsJsonObject().get("id").getAsLong();
    }

    static void await(Callable<Boolean> done) {
        // Hands the condition to Waits.until with a 5000 limit and the flag set to true, so tests
        // can pass a short lambda.
        Waits.until(5000, true, done);
    }

    /** Waits for the poll's card in the list and taps its option. */
    void answer(Activity activity, int listId, final int index) throws Exception {
        // Index counts the card's option rows in display order: the tap goes to the inner
        // opinion_layout of the index-th child of opinions_layout, after card() has waited for the
        // card to show.
        Screens.tap(((ViewGroup) card(activity, listId).findViewById(R.id.opinions_layout)).getChildAt(index).findViewById(R.id.opinion_layout));
    }

    /** Waits for the poll's card in the list, scrolled to. */
    View card(Activity activity, int listId) {
        final RecyclerView list = (RecyclerView) activity.findViewById(listId);
        final String question = poll.get("question").getAsString();
        // One-element arrays let the lambda write results back, since a lambda can only capture
        // locals that are effectively final.
        final View[] card = new View[1];
        final int[] turn = {0};
        await(() -> {
            // A device lays out again what asks for it during a layout (a page loaded from the
            // list's scroll callback); the test's window doesn't, so it asks once more.
            list.requestLayout();
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                // Only rows that are PollViews with the same question text match; if two rows
                // match, the later child wins.
                if (child instanceof PollView && question.equals(((TextView) child.findViewById(R.id.question)).getText().toString())) {
                    card[0] = child;
                }
            }
            // Not among the rows shown (its page may come back after the next one): the list
            // scrolls on, as a user scrolls it.
            if (card[0] == null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0) {
                // turn counts the attempts, and the modulo wraps the target position through the
                // adapter, so with 3 items it scrolls to 0, 1, 2, 0 and so on until the card is
                // laid out.
                list.scrollToPosition(turn[0]++ % list.getAdapter().getItemCount());
            }
            return card[0] != null;
        });
        return card[0];
    }

    boolean answered(String userId, long optionId) {
        // A linear scan of every stored answer; the match needs both the user and the option.
        for (JsonObject answer : server.store.all("answers")) {
            // Tests insert option_id as a quoted string, and getAsLong parses a numeric string, so
            // those rows still compare equal to option().
            if (answer.get("user_id").getAsString().equals(userId) && answer.get("option_id").getAsLong() == optionId) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void pollsScreenShowsStoredPollsAndSendsTheAnswer() throws Exception {
        // setup() takes the activity through create, start and resume, so the list's first
        // requests go out before the test looks for the card.
        PollsActivity activity = Robolectric.buildActivity(PollsActivity.class, new Intent()).setup().get();
        answer(activity, R.id.question_list, 1);
        // Both sides must agree: the server has stored the answer, and the screen has set its
        // opinionSubmitted flag.
        await(() -> answered(me, option(1)) && activity.opinionSubmitted);
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void aPollsPictureIsAsTallAsItsHeightAtTheDevicesDensity() throws Exception {
        // A picture 100 high (in dp), on a device of density 1.5: 150 pixels.
        String picture = server.store.get("topics", topicId).get("image").getAsString();
        // The image field becomes a one-element array holding the topic's picture with
        // resized_height 100, the value the height assertions scale.
        poll.add("image", json("{a:[{image:'" + picture + "',resized_height:100}]}").getAsJsonArray("a"));
        PollsActivity activity = Robolectric.buildActivity(PollsActivity.class, new Intent()).setup().get();
        View card = card(activity, R.id.question_list);
        assertEquals(150, card.findViewById(R.id.question_image).getLayoutParams().height);
        // The overlay must be sized the same as the picture it covers, so both get 150.
        assertEquals(150, card.findViewById(R.id.question_overlayimage).getLayoutParams().height);
    }

    @Test
    public void topicPollsOpenTheCallersScreenOnceEnoughAreAnswered() throws Exception {
        // With one poll left to answer, the first answer completes the topic, and the done target
        // names the create-post screen as where to go next.
        Intent intent = new Intent().putExtra("argTopicID", topicId).putExtra("argPollsLeftToAnswer", 1)
                .putExtra(MinTopicPollsActivity.ARG_ON_DONE_TARGET, MinTopicPollsActivity.TARGET_CREATE_POST);
        MinTopicPollsActivity activity = Robolectric.buildActivity(MinTopicPollsActivity.class, intent).setup().get();
        final TextView title = (TextView) activity.findViewById(R.id.activity_topic_polls_title);
        // The title is read only after it starts with "Answer at least", so the test answers after
        // the screen has loaded its topic.
        await(() -> title.getText().toString().startsWith("Answer at least"));
        answer(activity, R.id.activity_topic_polls_listview, 0);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The dialog's OK button is what starts the next screen; the intent is read after the
        // click.
        ShadowDialog.getLatestDialog().findViewById(R.id.message_dialog_ok).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreatePostActivity.class.getName(), next.getComponent().getClassName());
        // The topic goes on under the key "argTopicId", which differs in case from the
        // "argTopicID" key this screen was started with.
        assertEquals(topicId, next.getStringExtra("argTopicId"));
        assertTrue(answered(me, option(0)));
    }

    @Test
    public void userTopicPollsShowTheUsersAnswers() throws Exception {
        String bo = user("Bo");
        // The second user answers option 0 of the poll; the screen, given that user's id, is
        // expected to list this poll among their answered ones.
        server.store.insert("answers", json("{user_id:'" + bo + "',poll_id:'" + poll.get("id").getAsString() + "',option_id:'" + option(0) + "'}"));
        Intent intent = new Intent().putExtra("argTopicID", topicId).putExtra("argUserID", bo);
        final UserTopicPollsActivity activity = Robolectric.buildActivity(UserTopicPollsActivity.class, intent).setup().get();
        // Among the items, whichever of the pages asked for comes back first.
        await(() -> activity.adapter.items.toString().contains(poll.get("question").getAsString()));
        final TextView title = (TextView) activity.findViewById(R.id.improve_match_user_title);
        await(() -> "Showing questions answered by Bo".equals(title.getText().toString()));
    }

    @Test
    public void aUsersPollsOfferTheChatOnceTheOverallMatchPasses() throws Exception {
        // Bo and Ana share a topic, so the overall match passes.
        String bo = server.store.insert("users", json("{first_name:'Bo',profile_picture:'',percentage_match:0.5,topics:[{id:'" + topicId + "'}]}")).get("id").getAsString();
        server.store.get("users", me).add("topics", json("{a:[{id:'" + topicId + "'}]}").getAsJsonArray("a"));
        UserTopicPollsActivity activity = Robolectric.buildActivity(UserTopicPollsActivity.class, new Intent().putExtra("argUserID", bo)).setup().get();
        final View done = activity.findViewById(R.id.improve_match_done);
        // The done button shows only once the screen finds the match high enough; tapping it is
        // expected to start the chat screen.
        await(() -> done.getVisibility() == View.VISIBLE);
        done.performClick();
        assertEquals(com.fenroza.app.features.chat.ChatActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPollsOpinionCountListsWhoAnswered() throws Exception {
        // A user as the server keeps one, with each field that the list's card shows.
        String bo = TestUsers.create("Bo").get("id").getAsString();
        server.store.insert("answers", json("{user_id:'" + bo + "',poll_id:'" + poll.get("id").getAsString() + "',option_id:'" + option(1) + "'}"));
        PollsActivity polls = Robolectric.buildActivity(PollsActivity.class, new Intent()).setup().get();
        Screens.tap(card(polls, R.id.question_list).findViewById(R.id.opinion_count_view));
        ListUserAnsweredPollActivity who = Robolectric.buildActivity(ListUserAnsweredPollActivity.class,
                shadowOf(polls).getNextStartedActivity()).setup().get();
        // Once a row is laid out, the list asks for its next page too, which ends the list.
        await(() -> who.adapter.items.toString().contains("\"id\":\"" + bo + "\""));
        int row = 0;
        // Rows ahead of the user carry no "id" field, so the loop skips to the first row that has
        // one; the list is expected to contain it, since the wait above found the id.
        while (!who.adapter.items.get(row).getAsJsonObject().has("id")) {
            row++;
        }
        assertEquals(bo, who.adapter.items.get(row).getAsJsonObject().get("id").getAsString());
        Screens.assertRowDrawn((RecyclerView) who.findViewById(R.id.activity_polls_opinion_people_listview), row + 1);
    }

    @Test
    public void theSidePaneOpensTheOpinionsTheInterestsAndTheCredits() throws Exception {
        Intent intent = new Intent().putExtra("argTopicID", topicId).putExtra("argUserID", me);
        final UserTopicPollsActivity screen = Robolectric.buildActivity(UserTopicPollsActivity.class, intent).setup().get();
        screen.findViewById(R.id.opinions_menu).performClick();
        // peek leaves the started intent in place; the get below takes it off, so the next click's
        // intent is the one read after it.
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(PollsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // The follow row opens the interests screen, whose second tab answers polls.
        screen.findViewById(R.id.follow_menu).performClick();
        ImproveNetworkActivity interests = Screens.next(screen, ImproveNetworkActivity.class);
        ((android.support.v4.view.ViewPager) interests.findViewById(R.id.tabs_screen_pager)).setCurrentItem(1);
        answer(interests, R.id.question_list, 0);
        await(() -> answered(me, option(0)));

        // The credit row opens the credits screen, whose count is read once it has loaded.
        screen.findViewById(R.id.side_pane_credit_holder).performClick();
        Activity credits = Screens.next(screen, com.fenroza.app.features.credits.CreditsActivity.class);
        final TextView remaining = (TextView) credits.findViewById(R.id.textview_remaining_credits);
        // What signing up earned, at the shipped amount.
        await(() -> "50".equals(remaining.getText().toString()));
    }

    @Test
    public void fifteenthOpinionShowsTheMatchesPopup() throws Exception {
        String bo = user("Bo");
        // A second user's answer is stored first, on the same option the signed-in user picks
        // below.
        server.store.insert("answers", json("{user_id:'" + bo + "',poll_id:'" + poll.get("id").getAsString() + "',option_id:'" + option(1) + "'}"));
        // The stored opinion count starts at 14, so the single answer below takes it to 15.
        AppPreferences.editor.putLong("KEY_OPINION_COUNT", 14).commit();
        PollsActivity activity = Robolectric.buildActivity(PollsActivity.class, new Intent()).setup().get();
        final View backDrop = activity.findViewById(R.id.back_drop);
        // The popup's texts are its own: the screen shows none of them before it opens.
        assertNull(activity.findViewById(R.id.match_popup_improved_matches));
        answer(activity, R.id.question_list, 1);
        await(() -> backDrop.getVisibility() == View.VISIBLE);
        // The popup is taken as the application's latest popup window, not looked up in the
        // activity's views.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertTrue(((TextView) popup.findViewById(R.id.match_popup_improved_matches)).getText().length() > 0);
        assertEquals(15, AppPreferences.getPreferences().getLong("KEY_OPINION_COUNT", 0));
    }

    @Test
    public void aPollsTopicOpensMorePollsOfItUntilEnoughAreAnswered() throws Exception {
        // first keeps the answered poll, because poll is reassigned below and the intent must name
        // the first one.
        JsonObject first = poll;
        PollsActivity polls = Robolectric.buildActivity(PollsActivity.class, new Intent()).setup().get();
        answer(polls, R.id.question_list, 0);
        // The topic link on the card just answered starts the screen of more polls from that
        // topic.
        Screens.tap(card(polls, R.id.question_list).findViewById(R.id.questionTopic));
        // The next poll of the topic, the first of those left.
        poll = server.store.all("polls").get(1);
        Intent more = shadowOf(polls).getNextStartedActivity();
        assertEquals(first.get("id").getAsString(), more.getStringExtra("argPollID"));
        // The recommendation screen is built from the intent the polls screen started, so it gets
        // exactly the extras that screen put in.
        PollRecommendationActivity activity = Robolectric.buildActivity(PollRecommendationActivity.class, more).setup().get();
        final View done = activity.findViewById(R.id.improve_feed_done);
        answer(activity, R.id.activity_recommended_polls_listview, 1);
        await(() -> done.getVisibility() == View.VISIBLE && answered(me, option(1)));
    }

    @Test
    public void aPostsMatchOpensTheTopicsPollsThatImproveIt() throws Exception {
        String bo = TestUsers.create("Bo").get("id").getAsString();
        // The post's author answers option 0, which the signed-in user then matches to move the
        // score.
        server.store.insert("answers", json("{user_id:'" + bo + "',poll_id:'" + poll.get("id").getAsString() + "',option_id:'" + option(0) + "'}"));
        JsonObject post = json("{type:'RECOMMEND',title:'Ramen',text:'Try it',urlized_text:'Try it',topic:{id:'" + topicId
                + "',topic:'Food'},user_mentions:[],people_to_meet:[],locations:[],image:'',image_width:0,image_height:0,"
                + "preview_link:'',preview_image:'',preview_source:'',preview_source_icon:'',is_video:false,book_author:'',"
                + "privacy:'ALL',timestamp:'2024-01-01 10:00:00',num_likes:0,num_comments:0,comments_enabled:true,"
                + "blocked_by:'',percentage_match_with_op:0,likers:[],savers:[]}");
        // The author is embedded as the stored user object under created_by.
        post.add("created_by", server.store.get("users", bo));
        String postId = server.store.insert("posts", post).get("id").getAsString();
        final PostDetailActivity detail = Robolectric.buildActivity(PostDetailActivity.class,
                new Intent().putExtra("argPostId", postId)).setup().get();
        // The match view may not exist until the post loads, so the wait checks that it is there
        // before the click.
        await(() -> detail.findViewById(R.id.pecentage_similar_tv) != null);
        detail.findViewById(R.id.pecentage_similar_tv).performClick();
        Intent improve = shadowOf(detail).getNextStartedActivity();
        PollsToImproveMatchActivity activity = Robolectric.buildActivity(PollsToImproveMatchActivity.class, improve).setup().get();
        // A first answer, the same as Bo's, moves the score.
        answer(activity, R.id.improve_match_listview, 0);
        final TextView score = (TextView) activity.findViewById(R.id.improve_match_current_match);
        final TextView toast = (TextView) activity.findViewById(R.id.p_improve_match_text_1);
        await(() -> answered(me, option(0)));
        await(() -> "100%".equals(score.getText().toString()) && "Match improved with Bo".equals(toast.getText().toString()));
        // The score is asked for again on each vote; the last answer comes in before the next test.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    @Test
    public void resettingTheFilterUnticksTheFirstTopicToo() throws Exception {
        // Giving the user the topic is what lets the filter list show exactly one entry.
        server.store.get("users", me).add("topics", json("{a:[{id:'" + topicId + "'}]}").getAsJsonArray("a"));
        PollsActivity activity = Robolectric.buildActivity(PollsActivity.class, new Intent()).setup().get();
        activity.findViewById(R.id.filter_layout).performClick();
        await(() -> activity.filterListLayout.getChildCount() == 1);
        View card = activity.filterListLayout.getChildAt(0);
        // Clicking the entry ticks it; the reset inside the filter popup must then untick it.
        card.performClick();
        assertEquals(View.VISIBLE, card.findViewById(R.id.tick_mark).getVisibility());
        activity.filterPopup.getContentView().findViewById(R.id.reset).performClick();
        assertEquals(View.INVISIBLE, card.findViewById(R.id.tick_mark).getVisibility());
    }

    @Test
    public void topicPollsReachTheirEndWhenTheTopicDidNotLoad() throws Exception {
        // The topic's details don't come (the server no longer has the topic); its polls do.
        server.store.remove("topics", topicId);
        // No done target is passed here, so the test checks only that the dialog opens and the
        // done button shows.
        Intent intent = new Intent().putExtra("argTopicID", topicId).putExtra("argPollsLeftToAnswer", 1);
        MinTopicPollsActivity activity = Robolectric.buildActivity(MinTopicPollsActivity.class, intent).setup().get();
        answer(activity, R.id.activity_topic_polls_listview, 0);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.improve_match_done).getVisibility());
    }
}
