/*
 * When headerInfos has entries, setAdapter wraps the adapter in HeaderViewAdapter, so the grid
 * sees headers.size() times the column count extra cells before the real items. In each header
 * row, the first cell returns the header's container and the other cells return invisible fillers.
 * Positions at or past that count are shifted down by it and sent to the wrapped adapter. The
 * adapter holds headerInfos itself rather than a copy, so later changes to the list change its
 * counts, but the choice to wrap is made only in setAdapter.
 */
package com.fenroza.app.custom.widgets;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;

/**
 * GridView with header rows above its items. Each header in headerInfos fills a whole row: it sits
 * in the row's first cell inside a HeaderContainer as wide as the grid, and the other cells of the
 * row are empty. Headers must be added before setAdapter.
 */
public class HeaderGridView extends GridView {
    /**
     * Public and mutable; the same list object is passed to HeaderViewAdapter.
     */
    public final ArrayList<HeaderInfo> headerInfos = new ArrayList<>();

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // With no headers, or a null adapter, the adapter is passed on unwrapped.
        if (!headerInfos.isEmpty() && adapter != null) {
            super.setAdapter(new HeaderViewAdapter(headerInfos, adapter, this));
        } else {
            super.setAdapter(adapter);
        }
    }

    /**
     * A header row: its view, the container that holds it, and whether it can be clicked.
     */
    public static final class HeaderInfo {
        /**
         * container is what the grid shows, data is the item for the row's first cell, and
         * selectable decides whether that cell is enabled.
         */
        public View view;
        public ViewGroup container;
        public Object data;
        public boolean selectable;

        /**
         * The argument is ignored; the fields start null or false and the caller sets them
         * directly.
         */
        public HeaderInfo(byte unused) {
        }
    }

    /**
     * Frame for a header view that measures itself as wide as the whole grid.
     */
    public final class HeaderContainer extends FrameLayout {
        public HeaderContainer(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Grid's measured width minus its horizontal padding, measured EXACTLY so one header
            // spans every column. For example, a 1080 px grid with 16 px padding on each side
            // gives 1048. This depends on the grid already having a measured width.
            int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft() - HeaderGridView.this.getPaddingRight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    /**
     * Puts the header rows before the wrapped adapter's items.
     */
    public static final class HeaderViewAdapter implements WrapperListAdapter {
        /**
         * Observers are registered both here and on the wrapped adapter, so the wrapped adapter's
         * change notices reach the grid directly.
         */
        public final DataSetObservable dataSetObservable = new DataSetObservable();
        private final ArrayList<HeaderInfo> headers;
        private final ListAdapter adapter;
        private final GridView grid;

        HeaderViewAdapter(ArrayList<HeaderInfo> headers, ListAdapter adapter, GridView grid) {
            this.headers = headers;
            this.adapter = adapter;
            this.grid = grid;
        }

        /**
         * The floor of 1 keeps the divisions and remainders below valid when getNumColumns returns
         * zero or less.
         */
        private int columns() {
            return Math.max(1, grid.getNumColumns());
        }

        /**
         * For example, 2 headers in 3 columns take 6 cells, so item 0 of the wrapped adapter sits
         * at position 6.
         */
        private int headerCells() {
            return headers.size() * columns();
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public int getCount() {
            return headerCells() + adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            if (position < headerCells()) {
                // With 3 columns, position 3 is the first cell of header row 1 and returns
                // headers.get(1).data; position 4 is a filler and returns null.
                return position % columns() == 0 ? headers.get(position / columns()).data : null;
            }
            return adapter.getItem(position - headerCells());
        }

        @Override
        public long getItemId(int position) {
            // Header cells report id -1, and items keep their own ids.
            return position < headerCells() ? -1 : adapter.getItemId(position - headerCells());
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position >= headerCells()) {
                return adapter.getView(position - headerCells(), convertView, parent);
            }
            HeaderInfo info = headers.get(position / columns());
            // Only the first cell of a header row returns the container, which HeaderContainer
            // stretches across all the columns.
            if (position % columns() == 0) {
                return info.container;
            }
            // The other cells of a header row are empty views as tall as the header.
            View filler = new View(parent.getContext());
            filler.setVisibility(View.INVISIBLE);
            // Uses the container's current height, which is 0 before it has been laid out.
            filler.setMinimumHeight(info.container.getHeight());
            return filler;
        }

        @Override
        public int getItemViewType(int position) {
            // Header cells get the header-or-footer type, which AbsListView's recycler does not
            // hand back as convertView.
            return position < headerCells() ? AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER : adapter.getItemViewType(position - headerCells());
        }

        @Override
        public int getViewTypeCount() {
            // Counts only the wrapped adapter's types, since header cells use the separate
            // header-or-footer type.
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return getCount() == 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // False because filler cells, and headers that are not selectable, are disabled.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            if (position < headerCells()) {
                // Only the first cell of a header row can be enabled, and only if its header is
                // selectable.
                return position % columns() == 0 && headers.get(position / columns()).selectable;
            }
            return adapter.isEnabled(position - headerCells());
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            dataSetObservable.registerObserver(observer);
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            dataSetObservable.unregisterObserver(observer);
            adapter.unregisterDataSetObserver(observer);
        }
    }
}
