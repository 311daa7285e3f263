/*
 * Before each test, starts a local server, signs in Ana and stores two posts by Bo, each holding a
 * different hashtag. One test opens search the way a tapped hashtag does, with the query as an
 * extra, and counts the POST items its results adapter holds. The other types into the search box
 * and checks that the suggestion panel stays hidden at two characters and shows at three.
 */
package com.fenroza.app.features.search;

import static com.fenroza.app.TestUsers.json;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenroza.app.SearchResultsAdapter;
import com.fenroza.app.TestUsers;
import com.fenroza.app.Waits;
import com.fenroza.server.LocalServers;
import com.fenroza.server.RestServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rove.travel.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/**
 * The hashtag search against the local server: a tapped hashtag finds the posts that hold it, and
 * suggestions are asked for from three characters on.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * This server is started fresh before each test, and post() writes straight into its store.
     */
    RestServer server;
    /**
     * A copy of this user goes into each stored post's created_by.
     */
    JsonObject author;

    @Before
    public void signInWithPosts() throws Exception {
        server = LocalServers.start();
        TestUsers.signIn("Ana");
        author = TestUsers.create("Bo");
        post("Best ramen in town #tokyo");
        post("Quiet beaches #goa");
    }

    /**
     * Builds a post with the fields the app reads and sets both text and urlized_text to the given
     * text.
     */
    void post(String text) {
        JsonObject post = json("{type:'RECOMMEND',title:'',urlized_text:'',user_mentions:[],timestamp:'2024-01-01 10:00:00',"
                + "num_likes:0,num_comments:0,likers:[],savers:[],locations:[],privacy:'ALL',"
                + "topic:{id:'7',topic:'Travel'},people_to_meet:[{id:'3',name:'Travellers'}]}");
        post.addProperty("text", text);
        post.addProperty("urlized_text", text);
        // deepCopy gives each post its own created_by object, so the rows do not share one
        // JsonObject.
        post.add("created_by", author.deepCopy());
        server.store.insert("posts", post);
    }

    static void await(Callable<Boolean> done) {
        Waits.until(5000, false, done);
    }

    @Test
    public void hashtagFindsItsPosts() throws Exception {
        // As a tapped hashtag (HashtagSpan) starts the screen.
        final SearchActivity activity = Robolectric.buildActivity(SearchActivity.class,
                new Intent().putExtra("argQuery", "#tokyo")).setup().get();
        // ListView wraps its adapter in a HeaderViewListAdapter once a header or footer is added.
        // The wait therefore lasts until the results have been set up, not just until the list
        // exists.
        await(() -> activity.findViewById(R.id.search_results_list_view) != null
                && ((ListView) activity.findViewById(R.id.search_results_list_view)).getAdapter() instanceof HeaderViewListAdapter);
        ListView list = (ListView) activity.findViewById(R.id.search_results_list_view);
        // Unwraps the header adapter to reach the app's own adapter and its items.
        SearchResultsAdapter adapter = (SearchResultsAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // The one post that holds the hashtag; the next page, empty, only adds the end of the results.
        int found = 0;
        for (JsonElement item : adapter.items) {
            // Only items whose obj_type is POST are counted, so other kinds of entry in the list
            // do not change the number.
            found += "POST".equals(item.getAsJsonObject().get("obj_type").getAsString()) ? 1 : 0;
        }
        assertEquals(1, found);
        // The first item must be the #tokyo post. The #goa post must not be among the matches.
        assertEquals("Best ramen in town #tokyo", adapter.items.get(0).getAsJsonObject().get("text").getAsString());
        // The query from the extra also fills the search box.
        assertEquals("#tokyo", activity.searchEditBox.getText().toString());
    }

    @Test
    public void suggestionsNeedThreeCharacters() throws Exception {
        final SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // The box is focused before the text is set, as a user typing would have it.
        activity.searchEditBox.requestFocus();
        activity.searchEditBox.setText("#t");
        // Idles the main looper ten times with 50 ms sleeps, about half a second in all. Any
        // suggestion request has time to answer before the check that the panel stayed hidden.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(View.GONE, activity.autosuggestLayout.getVisibility());
        // "#t" is two characters and "#to" is three, counting the '#'. Only the second reaches the
        // threshold.
        activity.searchEditBox.setText("#to");
        await(() -> activity.autosuggestLayout.getVisibility() == View.VISIBLE);
        // "#to" matches #tokyo but not #goa, so the header counts one result.
        assertEquals("1 results", ((TextView) activity.autosuggestHeader.findViewById(R.id.post_summary_result)).getText().toString());
    }
}
