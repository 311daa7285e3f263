/*
 * Exercises the post detail screen against a local REST server holding one post by another author.
 * The @Before step fills the fields that each test and open() read; open() starts the screen for
 * that post and blocks until both the post and its comments adapter have loaded. The tests then
 * check what reaches the server store, and also what the adapter and header show: a sent comment,
 * a like, a comment page size, and that event comments stay out of a post's list. The last test
 * also reads the user's status from the realtime database.
 */
package com.fenroza.app.features.posts.details;

import static com.fenroza.app.TestUsers.json;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.fenroza.app.Screens;
import com.fenroza.app.TestUsers;
import com.fenroza.app.Waits;
import com.fenroza.app.features.events.details.EventCommentsActivity;
import com.fenroza.server.LocalServers;
import com.fenroza.server.RestServer;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.JsonObject;
import com.rove.travel.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/**
 * Reading a post against the local server: writing a comment, liking the post, and comments
 * paged ten at a time.
 */
@RunWith(RobolectricTestRunner.class)
public class PostDetailTest {

    /**
     * Package-visible so that other tests in this package can reuse the sign-in and post set up
     * here.
     */
    RestServer server;
    String me;
    String postId;

    @Before
    public void signInWithPost() throws Exception {
        server = LocalServers.start();
        // Keeps only the signed-in user's id, which the like and status checks compare against.
        me = TestUsers.signIn("Ana").get("id").getAsString();
        JsonObject author = json("{id:'9',first_name:'Bo',last_name:'K',gender:'male',profile_picture:''}");
        JsonObject post = json("{type:'RECOMMEND',title:'Ramen',text:'Try Ichiran',urlized_text:'Try Ichiran',"
                + "topic:{id:'t1',topic:'Food'},user_mentions:[],people_to_meet:[],locations:[],image:'',image_width:0,"
                + "image_height:0,preview_link:'',preview_image:'',preview_source:'',preview_source_icon:'',is_video:false,"
                + "book_author:'',privacy:'ALL',timestamp:'2024-01-01 10:00:00',num_likes:0,num_comments:0,"
                + "comments_enabled:true,blocked_by:'',percentage_match_with_op:0,likers:[],savers:[]}");
        post.add("created_by", author);
        // The id is the one the store assigns on insert, not one set in the JSON.
        postId = server.store.insert("posts", post).get("id").getAsString();
    }

    static void await(Callable<Boolean> done) {
        // Fixes a five-second limit and the same flag for every wait in this class.
        Waits.until(5000, false, done);
    }

    PostDetailActivity open() throws Exception {
        // The post is named only through the "argPostId" extra.
        final PostDetailActivity activity = Robolectric.buildActivity(PostDetailActivity.class,
                new Intent().putExtra("argPostId", postId)).setup().get();
        // Tests touch postJson and commentsAdapter directly, so they must not start before both
        // are set.
        await(() -> activity.postJson != null && activity.commentsAdapter != null);
        return activity;
    }

    @Test
    public void writtenCommentReachesTheServer() throws Exception {
        final PostDetailActivity activity = open();
        activity.commentEditText.setText("Agreed, the broth is great");
        activity.findViewById(R.id.comment_action_send).performClick();
        // An emptied input box marks the send as answered, so the store is read only after that.
        await(() -> activity.commentEditText.length() == 0);
        JsonObject sent = server.store.all("comments").get(0);
        assertEquals(postId, sent.get("post_id").getAsString());
        assertEquals("Agreed, the broth is great", sent.get("text").getAsString());
        // The post was stored with num_comments 0, so 1 means the count rose by exactly this
        // comment.
        assertEquals(1, server.store.get("posts", postId).get("num_comments").getAsInt());
        // The answered comment is added to the list at once.
        assertEquals("Agreed, the broth is great", activity.commentsAdapter.getItem(activity.commentsAdapter.getContentItemCount() - 1).get("text").getAsString());
    }

    @Test
    public void likeReachesTheServer() throws Exception {
        PostDetailActivity activity = open();
        // This header row is the like control: clicking it should take num_likes from 0 to 1 and
        // put the user first in likers.
        activity.postDetailHeader.findViewById(R.id.linearlayout_activity_post_details_follow_post).performClick();
        await(() -> server.store.get("posts", postId).get("num_likes").getAsInt() == 1);
        assertEquals(me, server.store.get("posts", postId).getAsJsonArray("likers").get(0).getAsString());
    }

    @Test
    public void aPostsCommentsStillShowOnceAnEventHasComments() throws Exception {
        // One comment belongs to the post; the second, written from an event screen, lands in the
        // same comments collection.
        JsonObject comment = json("{post_id:'" + postId + "',text:'Go early',urlized_text:'Go early',user_mentions:[],timestamp:'2024-01-01 10:00:00',"
                + "num_likes:0,likers:[],preview_link:'',preview_image:'',preview_title:'',preview_source:'',is_video:false}");
        comment.add("created_by", json("{id:'9',first_name:'Bo',last_name:'K',profile_picture:''}"));
        server.store.insert("comments", comment);
        // Written on an event's comments screen, an event comment is kept among the comments too.
        String eventId = server.store.insert("events", json("{title:'Quiz night',privacy:'PUBLIC',start_time:'2030-01-01 10:00:00',"
                + "end_time:'2030-01-01 12:00:00',location:'Park',host_id:'9'}")).get("id").getAsString();
        EventCommentsActivity event = Robolectric.buildActivity(EventCommentsActivity.class, new Intent().putExtra("event_id", eventId)).setup().get();
        ((EditText) event.findViewById(R.id.comment_edit_text)).setText("Count me in");
        Screens.tap(event.findViewById(R.id.comment_action_send));
        // Both comments must be stored before the post is opened, or the check would pass without
        // the event comment present.
        await(() -> server.store.all("comments").size() == 2);
        PostDetailActivity activity = open();
        // Of the two stored comments, only the one with this post_id may be listed.
        await(() -> activity.commentsAdapter.getContentItemCount() == 1);
        assertEquals("Go early", activity.commentsAdapter.getItem(0).get("text").getAsString());
    }

    @Test
    public void commentsComeTenAPage() throws Exception {
        // Twelve comments, c0 to c11, all with the same timestamp, so a page of ten leaves two
        // unshown.
        for (int i = 0; i < 12; i++) {
            JsonObject comment = json("{post_id:'" + postId + "',text:'c" + i + "',urlized_text:'c" + i + "',user_mentions:[],"
                    + "timestamp:'2024-01-01 10:00:00',num_likes:0,likers:[],preview_link:'',preview_image:'',preview_title:'',"
                    + "preview_source:'',is_video:false}");
            comment.add("created_by", json("{id:'9',first_name:'Bo',last_name:'K',profile_picture:''}"));
            server.store.insert("comments", comment);
        }
        final PostDetailActivity activity = open();
        await(() -> activity.commentsAdapter.getContentItemCount() == 10);
        // The first row holds c11, the last one inserted, so the page is the ten newest.
        assertEquals("c11", activity.commentsAdapter.getItem(0).get("text").getAsString());
        // With 12 stored and 10 shown, the control for older comments must be visible.
        assertEquals(View.VISIBLE, activity.postDetailHeader.findViewById(R.id.show_previous_comments).getVisibility());
    }

    @Test
    public void aCommenterStaysOnlineOnceTheCommentsShowAgain() throws Exception {
        JsonObject comment = json("{post_id:'" + postId + "',text:'Go early',urlized_text:'Go early',user_mentions:[],timestamp:'2024-01-01 10:00:00',"
                + "num_likes:0,likers:[],preview_link:'',preview_image:'',preview_title:'',preview_source:'',is_video:false}");
        comment.add("created_by", json("{id:'9',first_name:'Bo',last_name:'K',profile_picture:''}"));
        server.store.insert("comments", comment);
        final PostDetailActivity activity = open();
        await(() -> activity.commentsAdapter.getContentItemCount() == 1);
        // The single comment's card sits right after the header rows; the new comment is expected
        // one position further on.
        Screens.assertRowDrawn(activity.commentsList, activity.commentsAdapter.getHeaderCount());
        activity.commentEditText.setText("Agreed, the broth is great");
        activity.findViewById(R.id.comment_action_send).performClick();
        await(() -> activity.commentsAdapter.getContentItemCount() == 2);
        Screens.assertRowDrawn(activity.commentsList, activity.commentsAdapter.getHeaderCount() + 1);
        // The comments' cards show their authors' online marks again; the writer, still reading,
        // is Online to the others.
        final Object[] status = new Object[1];
        FirebaseDatabase.getInstance().getReferenceFromUrl("https://realtime-db.example/users/" + me + "/status")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        status[0] = snapshot.getValue();
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        await(() -> status[0] != null);
        assertEquals("Online", status[0]);
    }
}
