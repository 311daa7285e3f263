package com.fenroza.app.features.mcp;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenroza.app.Screens;
import com.fenroza.app.TestUsers;
import com.fenroza.app.Waits;
import com.fenroza.server.LocalServers;
import com.fenroza.server.RestServer;
import com.rove.travel.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The share-what-you-love screen on a fresh start: the words a user types find what they love. */
@RunWith(RobolectricTestRunner.class)
public class MCPActivityTest {

    @Test
    public void aFilmASongAndABookAreFoundByTheWordsTyped() throws Exception {
        TestUsers.signIn("Ana");
        MCPActivity screen = (MCPActivity) Screens.open(new Intent(RuntimeEnvironment.getApplication(), MCPActivity.class)
                .putExtra("ARG_SHOW_INTRO", false));
        EditText search = screen.findViewById(R.id.edittext_search);
        RecyclerView results = screen.findViewById(R.id.listview_mcp_search_results);
        ViewGroup picker = screen.findViewById(R.id.topic_selection_layout);
        for (String[] topicAndWords : new String[][]{{"Movies", "The Long Night Train"}, {"Music", "Songs of the Harbour"},
                {"Books", "A Winter in Porto"}}) {
            // After the first pick, the picked topic's header opens the list again.
            if (picker.getChildAt(1).getVisibility() != View.VISIBLE) {
                Screens.tap(picker.getChildAt(0));
            }
            Waits.until(5000, true, () -> topicRow((ListView) picker.getChildAt(1), topicAndWords[0]) != null);
            Screens.tap(topicRow((ListView) picker.getChildAt(1), topicAndWords[0]));
            search.setText(topicAndWords[1]);
            // As a user sees them: the suggestions for the words typed come before Done is pressed.
            Waits.until(5000, true, () -> screen.findViewById(R.id.linearlayout_mcp_autosuggest).getVisibility() == View.VISIBLE);
            search.onEditorAction(EditorInfo.IME_ACTION_DONE);
            Waits.until(5000, true, () -> results.getAdapter() != null && results.findViewHolderForAdapterPosition(0) != null
                    && Screens.withText(results.findViewHolderForAdapterPosition(0).itemView, topicAndWords[1]) != null);
            Screens.assertRowDrawn(results, 0);
        }
        assertEquals(1, results.getAdapter().getItemCount());
    }

    @Test
    public void aFilmSearchThatFailsEndsWithNoResults() throws Exception {
        TestUsers.signIn("Ana");
        // The film search service is down for this case: its route answers with a server error.
        RestServer.Route films = LocalServers.start().route("GET", "/3/search/movie", call -> {
            throw new IllegalStateException("down");
        });
        try {
            MCPActivity screen = (MCPActivity) Screens.open(new Intent(RuntimeEnvironment.getApplication(), MCPActivity.class)
                    .putExtra("ARG_SHOW_INTRO", false));
            ViewGroup picker = screen.findViewById(R.id.topic_selection_layout);
            Waits.until(5000, true, () -> topicRow((ListView) picker.getChildAt(1), "Movies") != null);
            Screens.tap(topicRow((ListView) picker.getChildAt(1), "Movies"));
            EditText search = screen.findViewById(R.id.edittext_search);
            search.setText("The Long Night Train");
            search.onEditorAction(EditorInfo.IME_ACTION_DONE);
            Waits.until(5000, true, () -> screen.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
            assertEquals(screen.getString(R.string.list_header_no_results),
                    ((TextView) screen.findViewById(R.id.textview_tap_select_card)).getText().toString());
        } finally {
            LocalServers.start().route("GET", "/3/search/movie", films);
        }
    }

    @Test
    public void wordsSearchedBeforeATopicIsPickedLeaveTheSearchWorking() throws Exception {
        TestUsers.signIn("Ana");
        MCPActivity screen = (MCPActivity) Screens.open(new Intent(RuntimeEnvironment.getApplication(), MCPActivity.class)
                .putExtra("ARG_SHOW_INTRO", false));
        EditText search = screen.findViewById(R.id.edittext_search);
        ViewGroup picker = screen.findViewById(R.id.topic_selection_layout);
        // Done before any topic is picked searches nothing and leaves no spinner.
        search.setText("The Long Night Train");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(View.GONE, screen.findViewById(R.id.progress_bar).getVisibility());
        // Once a topic is picked, the words typed bring their suggestions again.
        Waits.until(5000, true, () -> topicRow((ListView) picker.getChildAt(1), "Movies") != null);
        Screens.tap(topicRow((ListView) picker.getChildAt(1), "Movies"));
        search.setText("The Long Night Train");
        Waits.until(5000, true, () -> screen.findViewById(R.id.linearlayout_mcp_autosuggest).getVisibility() == View.VISIBLE);
    }

    @Test
    public void nextTappedBeforeATopicIsPickedLeavesTheScreenUsable() throws Exception {
        TestUsers.signIn("Ana");
        MCPActivity screen = (MCPActivity) Screens.open(new Intent(RuntimeEnvironment.getApplication(), MCPActivity.class)
                .putExtra("ARG_SHOW_INTRO", false));
        ((EditText) screen.findViewById(R.id.edittext_search)).setText("The Long Night Train");
        Screens.tap(screen.findViewById(R.id.linearlayout_mcp_post_action));
        // Nothing is sent without a topic: no spinner is left turning and skip is shown again.
        assertEquals(View.GONE, screen.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.textview_skip_mcp).getVisibility());
    }

    /** The row of the topic list that shows the topic's name, or null while the list scrolls on to it. */
    static View topicRow(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Screens.withText(list.getChildAt(i), name) != null) {
                return list.getChildAt(i).findViewById(R.id.topic_layout);
            }
        }
        list.setSelection(list.getLastVisiblePosition() >= list.getCount() - 1 ? 0 : list.getLastVisiblePosition());
        return null;
    }
}
