/*
 * Lays out three children, 20 px tall and 60, 60 and 30 px wide, in a HorizontalFlowLayout that is
 * exactly 100 px wide, and checks where each one lands. The first row holds only one child, since
 * 60 + 60 = 120 exceeds 100. The second row takes 60 + 30 = 90, which fits. Two rows of 20 px give
 * a measured height of 40.
 */
package com.fenroza.app.custom.widgets;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HorizontalFlowLayoutTest {

    /**
     * No margins are set, so the children's widths add up exactly.
     */
    private View child(HorizontalFlowLayout flow, int width) {
        View view = new View(RuntimeEnvironment.getApplication());
        flow.addView(view, new ViewGroup.MarginLayoutParams(width, 20));
        return view;
    }

    @Test
    public void aChildThatDoesNotFitGoesToTheNextRow() {
        HorizontalFlowLayout flow = new HorizontalFlowLayout(RuntimeEnvironment.getApplication());
        View first = child(flow, 60);
        View second = child(flow, 60);
        View third = child(flow, 30);

        // An unspecified height lets the layout take its height from its rows.
        flow.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        flow.layout(0, 0, 100, flow.getMeasuredHeight());

        assertEquals(0, first.getTop());
        assertEquals(20, second.getTop());
        assertEquals(0, second.getLeft());
        // The third still fits beside the second on the second row.
        assertEquals(20, third.getTop());
        assertEquals(60, third.getLeft());
        assertEquals(40, flow.getMeasuredHeight());
        assertEquals(2, flow.getRows());
    }
}
