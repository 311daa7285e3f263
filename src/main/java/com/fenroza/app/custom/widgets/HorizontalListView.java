/*
 * After a data change, onLayout builds a view for every adapter position, measures each at its
 * natural width, and places them side by side, shifted left by scrollOffset. Scrolling only
 * changes scrollOffset, clamped to 0..maxOffset, and requests a new layout. Drags move it through
 * the GestureDetector, and flings through a Scroller that computeScroll reads each frame. Child
 * index equals adapter position, which the tap handler and setSelection rely on.
 */
package com.fenroza.app.custom.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * Adapter view that lays its items out in one horizontal row and scrolls sideways. All items are
 * kept as children; a tap on one reports it to the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
    private ListAdapter adapter;
    /**
     * Pixels the content is shifted left; 0 shows the first item at the left edge.
     */
    private int scrollOffset;
    /**
     * Total width of all children, recomputed in each layout and used for the scroll limit.
     */
    private int contentWidth;
    /**
     * Starts true so the first layout builds the children.
     */
    private boolean dataChanged = true;
    private final Scroller scroller;
    private final GestureDetector gestureDetector;

    /**
     * Both callbacks only mark the data dirty and request a layout; the children are rebuilt in
     * onLayout.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A finger going down stops a running fling; returning true lets the detector go
                // on to report scrolls and flings.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is positive when the finger moves left, which raises the offset and
                // moves the content left.
                scrollToOffset(scrollOffset + (int) distanceX);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Velocity is negated because the content moves opposite to the finger. x is
                // bounded to 0..maxOffset, and y stays at 0.
                scroller.fling(scrollOffset, 0, (int) -velocityX, 0, 0, maxOffset(), 0, 0);
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    // Child lefts already include the scroll shift, so the touch x is compared to
                    // them directly; the child index is used as the adapter position.
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        performItemClick(child, i, adapter.getItemId(i));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Unregistering the old adapter stops its changes from re-laying out this view.
        if (this.adapter != null) this.adapter.unregisterDataSetObserver(observer);
        this.adapter = adapter;
        if (adapter != null) adapter.registerDataSetObserver(observer);
        scrollOffset = 0;
        // A new adapter starts scrolled to the left and forces a rebuild at the next layout.
        observer.onChanged();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * Scrolls so that the item at position starts at the left edge, as far as the row allows.
     */
    @Override
    public void setSelection(int position) {
        if (getChildCount() == 0) return;
        View child = getChildAt(Math.max(0, Math.min(position, getChildCount() - 1)));
        // getLeft is the child's on-screen position; adding scrollOffset gives its position in the
        // content. At offset 100, a child at left 150 maps to 250, and scrollToOffset clamps that
        // to maxOffset.
        scrollToOffset(child.getLeft() + scrollOffset);
    }

    private int maxOffset() {
        // Content 900 px wide in a 400 px view gives 500. Content narrower than the view gives 0,
        // so it cannot scroll.
        return Math.max(0, contentWidth - getWidth());
    }

    private void scrollToOffset(int offset) {
        // Position is applied in onLayout, not through scrollTo, so a new layout is requested.
        scrollOffset = Math.max(0, Math.min(offset, maxOffset()));
        requestLayout();
    }

    @Override
    public void computeScroll() {
        // True while a fling runs; each frame applies the Scroller's x and asks for another frame.
        if (scroller.computeScrollOffset()) {
            scrollToOffset(scroller.getCurrX());
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Without an adapter, every child is dropped.
        if (adapter == null) {
            removeAllViewsInLayout();
            return;
        }
        int height = bottom - top;
        if (dataChanged) {
            dataChanged = false;
            removeAllViewsInLayout();
            contentWidth = 0;
            for (int i = 0; i < adapter.getCount(); i++) {
                View child = adapter.getView(i, null, this);
                LayoutParams lp = child.getLayoutParams();
                // Children without params fill the height and wrap their width.
                if (lp == null) lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                // addViewInLayout with preventRequestLayout true adds the child without asking for
                // another layout while this one runs.
                addViewInLayout(child, -1, lp, true);
                // Natural width, with height capped at this view's height.
                child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
                contentWidth += child.getMeasuredWidth();
            }
        }
        // Clamped again because the content width or view width may have changed since the last
        // scroll.
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxOffset()));
        int x = -scrollOffset;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Each child is placed at the top at its own measured height, not stretched to this
            // view's height.
            child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        // Sum of the widths of the placed children.
        contentWidth = x + scrollOffset;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        gestureDetector.onTouchEvent(ev);
        // The detector sees every event, including the down, so it can measure drag distances. Any
        // move is then taken from the children, while downs and ups still reach them.
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events the detector does not consume fall back to the default handling.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
