/*
 * Opens another user's post, picks the suggest-changes entry in its popup menu, types a suggestion
 * and sends it. It then checks the row that the local server stored in "reports". It reuses
 * PostDetailTest for the sign-in, the post, the screen and the server it reads at the end.
 */
package com.fenroza.app.features.posts.details;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.PopupMenu;

import com.fenroza.app.Waits;
import com.google.gson.JsonObject;
import com.rove.travel.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

/** Suggesting a change to someone else's post from its menu. */
@RunWith(RobolectricTestRunner.class)
public class SuggestChangesTest {

    @Test
    public void aSuggestionNamesItsPost() throws Exception {
        // The setup of PostDetailTest is borrowed here. signInWithPost runs before open, and its
        // server and postId are read in the checks.
        PostDetailTest post = new PostDetailTest();
        post.signInWithPost();
        PostDetailActivity detail = post.open();
        detail.findViewById(R.id.imageview_post_detail_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup is not tapped through the UI. Its click listener is called directly with the
        // suggest-changes item, which has the same effect as a tap.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.suggest_changes));
        // The suggest screen is built from the intent that the detail screen started, so it gets
        // the same extras that a real start would pass.
        SuggestChangesActivity suggest = Robolectric.buildActivity(SuggestChangesActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        ((EditText) suggest.findViewById(R.id.user_feedback_edit_text)).setText("Ichiran closes at ten");
        suggest.findViewById(R.id.send_feedback_button).performClick();

        // Once the screen is finishing, the send has gone out. The wait gives up after 5000 ms.
        Waits.until(5000, false, suggest::isFinishing);
        JsonObject suggestion = post.server.store.all("reports").get(0);
        assertEquals("POST_CHANGE_SUGGESTION", suggestion.get("issue").getAsString());
        // The post id line is put ahead of the text. With a post id of 7, for example, the
        // feedback is "Post id - 7 \n\nIchiran closes at ten".
        assertEquals("Post id - " + post.postId + " \n\nIchiran closes at ten", suggestion.get("feedback").getAsString());
    }
}
