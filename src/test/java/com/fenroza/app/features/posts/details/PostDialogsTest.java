/*
 * Drives the menus of a post and of a comment on the post detail screen, then confirms through the
 * dialog each choice opens and checks the local server store. The signed-in user's JSON is used as
 * the author when a post or comment should be theirs. The post() and myComment() helpers store
 * data directly; open() waits for the screen to load. From there, commentCard() finds a comment's
 * card, and pick() chooses a menu item and returns its confirmation dialog.
 */
package com.fenroza.app.features.posts.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupMenu;

import com.fenroza.app.CommentCardView;
import com.fenroza.app.Screens;
import com.fenroza.app.TestUsers;
import com.fenroza.app.Waits;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** A post's and a comment's menus and the dialogs that confirm what they do. */
@RunWith(RobolectricTestRunner.class)
public class PostDialogsTest {

    RestServer server;
    /**
     * The same object is embedded as created_by in the user's own posts and comments, so the
     * screen can recognise them as theirs.
     */
    JsonObject me;

    @Before
    public void signIn() throws Exception {
        server = LocalServers.start();
        me = TestUsers.signIn("Ana");
        // Added so that cards showing this user as author find an online mark in the author JSON.
        me.addProperty("is_online", false);
    }

    String post(JsonObject author) {
        JsonObject post = JsonParser.parseString("{type:'RECOMMEND',title:'Ramen',text:'Try Ichiran',urlized_text:'Try Ichiran',"
                + "topic:{id:'t1',topic:'Food'},user_mentions:[],people_to_meet:[],locations:[],image:'',image_width:0,"
                + "image_height:0,preview_link:'',preview_image:'',preview_source:'',preview_source_icon:'',is_video:false,"
                + "book_author:'',privacy:'ALL',timestamp:'2024-01-01 10:00:00',num_likes:0,num_comments:0,"
                + "comments_enabled:true,blocked_by:'',percentage_match_with_op:0,likers:[],savers:[]}").getAsJsonObject();
        post.add("created_by", author);
        // Returns the id the store assigned on insert.
        return server.store.insert("posts", post).get("id").getAsString();
    }

    PostDetailActivity open(String postId) {
        PostDetailActivity detail = Robolectric.buildActivity(PostDetailActivity.class,
                new Intent().putExtra("argPostId", postId)).setup().get();
        // Tests read postJson and commentsAdapter, so both must be set before the screen is
        // returned.
        Waits.until(5000, true, () -> detail.postJson != null && detail.commentsAdapter != null);
        return detail;
    }

    /** My comment on the post, stored as the server keeps it; returns its id. */
    String myComment(String postId) {
        JsonObject comment = JsonParser.parseString("{post_id:'" + postId + "',text:'Too salty',urlized_text:'Too salty',"
                + "user_mentions:[],timestamp:'2024-01-01 10:00:00',num_likes:0,likers:[],preview_link:'',preview_image:'',"
                + "preview_title:'',preview_source:'',is_video:false}").getAsJsonObject();
        comment.add("created_by", me);
        String commentId = server.store.insert("comments", comment).get("id").getAsString();
        // The stored post is changed in place to count the comment, keeping it consistent with the
        // one comment inserted.
        server.store.get("posts", postId).addProperty("num_comments", 1);
        return commentId;
    }

    /** The comment's card. The post's own card comes first and is taller than the window: the comment is below it. */
    static View commentCard(PostDetailActivity detail) {
        RecyclerView list = (RecyclerView) detail.findViewById(R.id.postCommentsListView);
        View[] card = new View[1];
        // Each poll scrolls to the last adapter item and asks for a new layout, since the card
        // appears only once the list has moved past the post's card. It keeps the last comment
        // card among the current children.
        Waits.until(5000, true, () -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            list.requestLayout();
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (row instanceof CommentCardView) {
                    card[0] = row;
                }
            }
            return card[0] != null;
        });
        return card[0];
    }

    /** Picks the item from the menu that was shown last, and returns the dialog it opens, drawn. */
    static Dialog pick(int item) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called directly with the item looked up by id, instead of clicking the
        // shown popup.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails unless the newest dialog has a drawn Yes button, so callers can click it right
        // away.
        Screens.assertDrawn(dialog.findViewById(R.id.btnYes));
        return dialog;
    }

    @Test
    public void anotherUsersPostIsReportedFromItsMenu() throws Exception {
        String postId = post(TestUsers.create("Bo"));
        open(postId).findViewById(R.id.imageview_post_detail_menu).performClick();
        pick(R.id.report_post).findViewById(R.id.btnYes).performClick();
        Waits.until(5000, true, () -> server.store.all("reports").size() == 1);
        JsonObject report = server.store.all("reports").get(0);
        // Joining type, object id and reporter lets one assertion check all three and show them
        // together on failure.
        assertEquals("POST " + postId + " " + me.get("id").getAsString(), report.get("type").getAsString() + " "
                + report.get("object_id").getAsString() + " " + report.get("reported_by").getAsString());
    }

    @Test
    public void theAuthorDeletesTheirPostFromItsMenu() throws Exception {
        String postId = post(me);
        PostDetailActivity detail = open(postId);
        detail.findViewById(R.id.imageview_post_detail_menu).performClick();
        pick(R.id.delete_post).findViewById(R.id.btnYes).performClick();
        // A confirmed delete of the whole post closes the screen; only then is the store checked.
        Waits.until(5000, true, detail::isFinishing);
        assertNull(server.store.get("posts", postId));
    }

    @Test
    public void theAuthorDeletesTheirCommentFromItsMenu() throws Exception {
        String postId = post(TestUsers.create("Bo"));
        String commentId = myComment(postId);
        PostDetailActivity detail = open(postId);
        View menuButton = commentCard(detail).findViewById(R.id.comment_menu);
        Screens.assertDrawn(menuButton);
        menuButton.performClick();
        pick(R.id.delete).findViewById(R.id.btnYes).performClick();
        // The store losing the comment comes first; the adapter is emptied only after the app gets
        // the reply.
        Waits.until(5000, true, () -> server.store.get("comments", commentId) == null);
        // The list drops the comment once the app has the server's answer.
        Waits.until(5000, true, () -> detail.commentsAdapter.getContentItemCount() == 0);
    }

    @Test
    public void anEditTheServerRefusesGivesTheSendButtonBack() throws Exception {
        String postId = post(TestUsers.create("Bo"));
        String commentId = myComment(postId);
        PostDetailActivity detail = open(postId);
        commentCard(detail).findViewById(R.id.comment_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Choosing Edit puts the comment into the input box, so the new text replaces it rather
        // than starting a comment.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.edit));
        detail.commentEditText.setText("Too salty for me");
        // Meanwhile Bo, the post's author, deletes the comment: the server refuses the edit.
        server.store.remove("comments", commentId);
        View send = detail.findViewById(R.id.comment_action_send);
        send.performClick();
        // Checked straight after the click, before the reply: sending hides the button at once.
        assertEquals(View.GONE, send.getVisibility());
        Waits.until(5000, true, () -> send.getVisibility() == View.VISIBLE);
        // After the refusal, the progress shown while sending must be gone, as well as the button
        // back.
        assertEquals(View.GONE, detail.findViewById(R.id.done_progress_bar).getVisibility());
    }
}
