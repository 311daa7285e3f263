package com.fenroza.app.features.posts.details;

import android.content.Intent;
import android.net.Uri;

import com.fenroza.app.TestUsers;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.Waits;
import com.fenroza.app.features.tabscreen.TabScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Who else is reading a post, through the realtime database, as the post's header shows them. */
@RunWith(RobolectricTestRunner.class)
public class PostViewersTest {

    @Test
    public void aReaderSeesWhoElseReadsThePost() throws Exception {
        // Ana signs in on an install that an earlier user left signed out, as the launcher leaves it.
        UserPreferences.clearAll();
        PostDetailTest post = new PostDetailTest();
        post.signInWithPost();
        // The home feed's card of the post reads its author's online mark.
        post.server.store.get("posts", post.postId).getAsJsonObject("created_by").addProperty("is_online", false);
        Robolectric.buildActivity(TabScreenActivity.class, new Intent()).setup();
        post.open();
        // Ana keeps reading; Bo signs in on another phone and opens the same post.
        UserPreferences.clearAll();
        TestUsers.signIn("Bo");
        Robolectric.buildActivity(TabScreenActivity.class, new Intent()).setup();
        final PostDetailActivity bo = post.open();
        Waits.until(5000, false, () -> bo.postDetailHeader.usersById.containsKey(post.me));
    }

    @Test
    public void aReaderWhoOpenedThePostFromALinkIsSeenByOthers() throws Exception {
        UserPreferences.clearAll();
        PostDetailTest post = new PostDetailTest();
        post.signInWithPost();
        post.server.store.get("posts", post.postId).getAsJsonObject("created_by").addProperty("is_online", false);
        Robolectric.buildActivity(TabScreenActivity.class, new Intent()).setup();
        // Ana opens the post from a link that names it by its path alone.
        final PostDetailActivity ana = Robolectric.buildActivity(PostDetailActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://fenroza.example/post/" + post.postId))).setup().get();
        Waits.until(5000, false, () -> ana.postJson != null && ana.commentsAdapter != null);
        UserPreferences.clearAll();
        TestUsers.signIn("Bo");
        Robolectric.buildActivity(TabScreenActivity.class, new Intent()).setup();
        final PostDetailActivity bo = post.open();
        Waits.until(5000, false, () -> bo.postDetailHeader.usersById.containsKey(post.me));
    }
}
