/*
 * Drives the post-creating screens against a local server started for each test, with a user
 * signed in through TestUsers. fill() builds the recommend screen, sets a topic pair, a title and
 * a description, taps create and returns at once, so each test waits for the outcome itself.
 * Outcomes are read from the store's "posts" table, from the intent the screen starts next and
 * from the latest toast. A refused request is set up by overwriting the session cookie with an
 * expired id. Tests that edit a post insert it first and open the screen with its id.
 */
package com.fenroza.app.features.posts.create;

import static com.fenroza.app.TestUsers.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.fenroza.app.Screens;
import com.fenroza.app.TestUsers;
import com.fenroza.app.TopicMeetPair;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.Waits;
import com.fenroza.app.datamodel.SuggestionToMeet;
import com.fenroza.app.datamodel.Topic;
import com.fenroza.app.features.externalShare.ExternalShareActivity;
import com.fenroza.app.features.externalShare.ShareTopicSelection;
import com.fenroza.app.features.meetups.AskRecomendationActivity;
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
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * Creating a post or a question against the local server, a pasted link's preview, and the rules
 * they rest on: a too short title is refused before any request, and a refused create keeps the
 * user on the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CreatePostTest {

    RestServer server;

    @Before
    public void signIn() throws Exception {
        server = LocalServers.start();
        TestUsers.signIn("Ana");
    }

    static void await(Callable<Boolean> done) {
        Waits.until(5000, true, done);
    }

    CreatePostRecoActivity fill(String title) {
        CreatePostRecoActivity activity = Robolectric.buildActivity(CreatePostRecoActivity.class, new Intent()).setup().get();
        // The topic and the thing recommended are set directly on the selection layout, skipping
        // its pickers.
        activity.topicSelectionLayout.setTopicSubItem(new TopicMeetPair(new Topic(json("{id:'t1',topic:'Food'}")),
                new SuggestionToMeet(json("{id:'s1',name:'Ramen'}"))));
        activity.titleEditText.setText(title);
        activity.descriptionEditText.setText("Go to Ichiran");
        // The click only starts the create; nothing here waits for the server.
        activity.findViewById(R.id.activity_create_post_button).performClick();
        return activity;
    }

    @Test
    public void aPickedPlaceShowsItsMap() throws Exception {
        CreatePostRecoActivity activity = Robolectric.buildActivity(CreatePostRecoActivity.class, new Intent()).setup().get();
        Screens.tap(activity.findViewById(R.id.location_layout));
        // The location tap starts a picker for a result; the test answers it itself with pickType
        // 1, a latitude and longitude and an address.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("pickType", 1)
                .putExtra("lat", 48.8566).putExtra("lng", 2.3522).putExtra("address", "Old Town"));
        ImageView map = (ImageView) activity.findViewById(R.id.location_thumbnail);
        // The map comes from the server (a placeholder of the size asked), off the main thread.
        Waits.until(5000, false, () -> map.getDrawable() instanceof BitmapDrawable);
        // A bitmap wider than zero shows that an image really arrived and was decoded, not just
        // that a drawable was set.
        assertTrue(((BitmapDrawable) map.getDrawable()).getBitmap().getWidth() > 0);
    }

    @Test
    public void postReachesServerAndOpens() throws Exception {
        final CreatePostRecoActivity activity = fill("Best ramen");
        // A finished screen is the sign that the create succeeded; the stored title is checked
        // after.
        await(() -> activity.isFinishing());
        JsonObject post = server.store.all("posts").get(0);
        assertEquals("Best ramen", post.get("title").getAsString());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PostDetailActivity.class.getName(), next.getComponent().getClassName());
        // The detail screen is built from the started intent and is expected to load the
        // description as its post text.
        final PostDetailActivity detail = Robolectric.buildActivity(PostDetailActivity.class, next).setup().get();
        await(() -> {
            android.widget.TextView text = detail.findViewById(R.id.textview_post_detail_text);
            return text != null && "Go to Ichiran".equals(text.getText().toString());
        });
    }

    @Test
    public void askRecommendationReachesServerAndOpens() throws Exception {
        // The topic reaches the screen through the "keyPostTopic" extra, so no pick is needed
        // before sending.
        final AskRecomendationActivity activity = Robolectric.buildActivity(AskRecomendationActivity.class,
                new Intent().putExtra("keyPostTopic", new Topic(json("{id:'t1',topic:'Food'}")))).setup().get();
        ((android.widget.EditText) activity.findViewById(R.id.activity_create_post_edit_text)).setText("Where to eat ramen in Tokyo?");
        Screens.tap(activity.findViewById(R.id.activity_create_post_button));
        await(() -> activity.isFinishing());
        JsonObject post = server.store.all("posts").get(0);
        assertEquals("ASK_RECOMMENDATION", post.get("type").getAsString());
        assertEquals("Where to eat ramen in Tokyo?", post.get("text").getAsString());
        // The screen opens next on the id the server gave the new post.
        assertEquals(post.get("id").getAsString(), shadowOf(activity).getNextStartedActivity().getStringExtra("argPostId"));
    }

    @Test
    public void aQuestionGoesUnderTheTopicTheUserPicks() throws Exception {
        final AskRecomendationActivity activity = Robolectric.buildActivity(AskRecomendationActivity.class, new Intent()).setup().get();
        android.support.v7.widget.RecyclerView topics = ((TopicSubSelectionLayout) activity.findViewById(R.id.topic_sub_selection_layout)).topicRecycler;
        // A first pick closes the list under the picked topic; a tap on the picked topic opens it again.
        Screens.assertRowDrawn(topics, 4);
        Screens.tap(topics.findViewHolderForAdapterPosition(4).itemView);
        Screens.tap(activity.findViewById(R.id.selected_topic_container));
        Screens.assertRowDrawn(topics, 5);
        Screens.tap(topics.findViewHolderForAdapterPosition(5).itemView);
        assertEquals("Photography", ((android.widget.TextView) activity.findViewById(R.id.selected_item_title)).getText().toString());
        ((android.widget.EditText) activity.findViewById(R.id.activity_create_post_edit_text)).setText("Where to shoot the sunrise?");
        Screens.tap(activity.findViewById(R.id.activity_create_post_button));
        await(() -> activity.isFinishing());
        // The stored post's topic name must be the one picked in the list, not the one first
        // tapped.
        assertEquals("Photography", server.store.all("posts").get(0).getAsJsonObject("topic").get("topic").getAsString());
    }

    @Test
    public void pastedLinkShowsItsPreview() throws Exception {
        CreatePostRecoActivity activity = Robolectric.buildActivity(CreatePostRecoActivity.class, new Intent()).setup().get();
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("link", "https://www.ichiran.com/menu"));
        // The paste goes through the text field's context menu path, as a user's paste does, so
        // the screen's paste handling runs.
        activity.titleEditText.onTextContextMenuItem(android.R.id.paste);
        await(() -> activity.selectedResult != null);
        assertEquals("https://www.ichiran.com/menu", activity.selectedResult.url);
        // The preview's source line shows the link's host without its www prefix.
        assertEquals("ichiran.com", ((android.widget.TextView) activity.selectedResultView.findViewById(R.id.textview_mcp_result_source)).getText().toString());
    }

    @Test
    public void shortTitleSendsNothing() throws Exception {
        // The count is taken first, so the check below does not depend on how many posts the store
        // starts with.
        int before = server.store.all("posts").size();
        CreatePostRecoActivity activity = fill("Hi");
        // The real sleep gives a request time to reach the server, and idling the looper runs any
        // callback queued in the meantime.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, server.store.all("posts").size());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void refusedCreateStaysOnScreen() throws Exception {
        // An unknown session id makes the server refuse the create.
        UserPreferences.saveCookie("sessionid=expired");
        final CreatePostRecoActivity activity = fill("Best ramen");
        String refused = activity.getString(R.string.cannot_post);
        // The wait ends only on the cannot_post toast, so an earlier toast cannot pass it.
        await(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!activity.isFinishing());
    }

    /** Another app shares a link, and the user picks, from the list that shows, the row it names. */
    static ExternalShareActivity shareLinkTo(boolean interest, int row) {
        final ExternalShareActivity share = Robolectric.buildActivity(ExternalShareActivity.class, new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://www.ichiran.com/menu")).setup().get();
        ShareTopicSelection selection = (ShareTopicSelection) share.findViewById(R.id.topic_sub_selection_layout);
        android.support.v7.widget.RecyclerView rows = interest ? (android.support.v7.widget.RecyclerView) share.findViewById(R.id.recycler_view_preference_list) : selection.topicRecycler;
        Screens.assertRowDrawn(rows, row);
        Screens.tap(rows.findViewHolderForAdapterPosition(row).itemView);
        return share;
    }

    @Test
    public void aLinkSharedFromAnotherAppIsPostedUnderThePickedTopic() throws Exception {
        final ExternalShareActivity share = shareLinkTo(false, 4);
        await(share::isFinishing);
        // A successful share finishes the screen, shows the success toast and stores exactly one
        // post.
        assertEquals("Posted successfully on Postwave!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.store.all("posts").size());
    }

    @Test
    public void aRefusedShareFromAnotherAppStaysOnScreen() throws Exception {
        UserPreferences.saveCookie("sessionid=expired");
        // With the session refused, no topics load: the interests show, and the user picks the first,
        // after the "Show all interests" link and the spacer.
        final ExternalShareActivity share = shareLinkTo(true, 2);
        // The refused share is expected to show a failure toast and keep the screen open so the
        // user can retry.
        await(() -> "Could not post. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!share.isFinishing());
    }

    @Test
    public void aQuestionWithoutATopicIsNotSent() throws Exception {
        final AskRecomendationActivity activity = Robolectric.buildActivity(AskRecomendationActivity.class, new Intent()).setup().get();
        ((android.widget.EditText) activity.findViewById(R.id.activity_create_post_edit_text)).setText("Where to eat ramen in Tokyo?");
        Screens.tap(activity.findViewById(R.id.activity_create_post_button));
        // With no topic picked, the tap opens the topic list instead of sending, so nothing is
        // stored and the screen stays.
        assertTrue(((TopicSubSelectionLayout) activity.findViewById(R.id.topic_sub_selection_layout)).expanded);
        assertTrue(server.store.all("posts").isEmpty() && !activity.isFinishing());
    }

    @Test
    public void aRefusedPostCanBeSentAgain() throws Exception {
        UserPreferences.saveCookie("sessionid=expired");
        final CreatePostRecoActivity activity = fill("Best ramen");
        String refused = activity.getString(R.string.cannot_post);
        await(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        // Signed in again, the user sends the same post from the same screen.
        TestUsers.signIn("Ana");
        Screens.tap(activity.findViewById(R.id.activity_create_post_button));
        await(() -> activity.isFinishing());
        // The last stored post is read, since the store may hold others by then.
        assertEquals("Best ramen", server.store.all("posts").get(server.store.all("posts").size() - 1).get("title").getAsString());
    }

    @Test
    public void pastingALinkAsAUriKeepsTheScreen() throws Exception {
        CreatePostRecoActivity activity = Robolectric.buildActivity(CreatePostRecoActivity.class, new Intent()).setup().get();
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newRawUri("link", android.net.Uri.parse("https://www.ichiran.com/menu")));
        activity.titleEditText.onTextContextMenuItem(android.R.id.paste);
        shadowOf(Looper.getMainLooper()).idle();
        // The title ends up holding the link as text, and the screen stays open.
        assertEquals("https://www.ichiran.com/menu", activity.titleEditText.getText().toString());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void aCityOnlyQuestionSavedUntouchedStaysCityOnly() throws Exception {
        JsonObject me = TestUsers.signIn("Ana");
        // The saved city matches the post's place_id, the setting a city-only question is expected
        // to keep.
        UserPreferences.editor.putString("KEY_CITY_PLACE_ID", "g-lis").putString("KEY_CITY_NAME", "Lisbon").commit();
        final JsonObject post = json("{type:'ASK_RECOMMENDATION',title:'',text:'Where to eat?',urlized_text:'Where to eat?',user_mentions:[],"
                + "topic:{id:'t1',topic:'Food'},people_to_meet:[],image:'',privacy:'CITY',place_id:'g-lis',lat:'0',long:'0',"
                + "timestamp:'2024-01-01 10:00:00',num_likes:0,num_comments:0,likers:[],savers:[],locations:[]}");
        // A deep copy keeps the embedded author apart from the signed-in user's object.
        post.add("created_by", me.deepCopy());
        server.store.insert("posts", post);
        final AskRecomendationActivity activity = Robolectric.buildActivity(AskRecomendationActivity.class,
                new Intent().putExtra("argPostId", post.get("id").getAsString())).setup().get();
        final android.widget.EditText text = (android.widget.EditText) activity.findViewById(R.id.activity_create_post_edit_text);
        await(() -> "Where to eat?".equals(text.getText().toString()));
        text.setText("Where to eat fish?");
        Screens.tap(activity.findViewById(R.id.activity_create_post_button));
        // The wait watches the inserted object itself, which the edit is expected to update in the
        // store.
        await(() -> "Where to eat fish?".equals(post.get("text").getAsString()));
        // After an edit that only changed the text, privacy and place must still read CITY and the
        // saved place.
        assertEquals("CITY g-lis", post.get("privacy").getAsString() + " " + post.get("place_id").getAsString());
    }

    @Test
    public void editingALinkPostWithNoOneToMeetShowsItsCard() throws Exception {
        JsonObject me = TestUsers.signIn("Ana");
        JsonObject post = json("{type:'RECOMMEND',title:'Ichiran menu',text:'Go early',urlized_text:'Go early',user_mentions:[],"
                + "topic:{id:'t1',topic:'Food'},people_to_meet:[],image:'',preview_image:'',preview_link:'https://www.ichiran.com/menu',"
                + "preview_title:'Menu',preview_source:'ichiran.com',book_author:'',privacy:'ALL',lat:'48.8566',long:'2.3522',"
                + "timestamp:'2024-01-01 10:00:00',num_likes:0,num_comments:0,likers:[],savers:[],locations:[]}");
        post.add("created_by", me.deepCopy());
        server.store.insert("posts", post);
        final CreatePostRecoActivity activity = Robolectric.buildActivity(CreatePostRecoActivity.class,
                new Intent().putExtra("argPostId", post.get("id").getAsString())).setup().get();
        // An edited post with a preview link and no one to meet is expected to load its link as
        // the selected result.
        await(() -> activity.selectedResult != null);
        assertEquals("https://www.ichiran.com/menu", activity.selectedResult.url);
        assertEquals("Go early", activity.descriptionEditText.getText().toString());
    }
}
