/*
 * Exercises the header and footer handling of BaseRecyclerAdapter through a real RecyclerView laid
 * out under Robolectric. A small subclass supplies three word rows, and layOut attaches it with a
 * vertical LinearLayoutManager, then forces a measure and layout pass so that row views exist to
 * inspect. The tests read the laid-out children in order: a header wrapped in a ViewGroup, then
 * the content TextViews, then a wrapped footer. After notifyDataSetChanged, changes to the content
 * and the headers must move the rows to match.
 */
package com.fenroza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseRecyclerAdapterTest {

    /** Content rows show their item; the hooks see content positions only. */
    static final class WordsAdapter extends BaseRecyclerAdapter {
        /**
         * A mutable list, so a test can append a word and see the footer move down after a data
         * change.
         */
        final List<String> words = new ArrayList<>(Arrays.asList("a", "b", "c"));

        @Override
        protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
            };
        }

        @Override
        protected void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(words.get(position));
        }

        @Override
        public int getContentItemCount() {
            return words.size();
        }
    }

    private static RecyclerView layOut(Context context, RecyclerView.Adapter adapter) {
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        // Exact bounds of 480 by 2000 pixels give the list room for every row, so all of them
        // become children and getChildCount counts each one.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    @Test
    public void listShowsHeaderThenContentAtContentIndexesThenFooter() {
        Context context = RuntimeEnvironment.getApplication();
        WordsAdapter adapter = new WordsAdapter();
        View header = new View(context);
        View footer = new View(context);
        adapter.addHeaderView(header);
        adapter.addFooterView(footer);

        // One header plus three words plus one footer gives 5.
        assertEquals(5, adapter.getItemCount());
        RecyclerView list = layOut(context, adapter);
        assertEquals(5, list.getChildCount());
        // Header and footer rows are ViewGroups that wrap the added view, so the view is found as
        // the row's first child rather than as the row itself.
        assertSame(header, ((ViewGroup) list.getChildAt(0)).getChildAt(0));
        assertEquals("a", ((TextView) list.getChildAt(1)).getText().toString());
        assertEquals("c", ((TextView) list.getChildAt(3)).getText().toString());
        assertSame(footer, ((ViewGroup) list.getChildAt(4)).getChildAt(0));
    }

    @Test
    public void footerFollowsGrowingContentAndRemovedHeaderShiftsRowsUp() {
        Context context = RuntimeEnvironment.getApplication();
        WordsAdapter adapter = new WordsAdapter();
        View header = new View(context);
        View footer = new View(context);
        adapter.addHeaderView(header);
        adapter.addFooterView(footer);
        // Adding the same footer twice still yields one footer row, as the count of 5 below
        // confirms.
        adapter.addFooterView(footer); // a view shows once, however often it is added
        RecyclerView list = layOut(context, adapter);

        adapter.words.add("d");
        adapter.removeHeaderView(header);
        // The list is notified and then measured and laid out again, so that the rows after the
        // change exist as children before the checks.
        adapter.notifyDataSetChanged();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);

        assertEquals(0, adapter.getHeaderCount());
        // With no header, four words plus one footer give 5 rows, and content starts at child 0.
        assertEquals(5, list.getChildCount());
        assertEquals("a", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("d", ((TextView) list.getChildAt(3)).getText().toString());
        assertSame(footer, ((ViewGroup) list.getChildAt(4)).getChildAt(0));
    }
}
