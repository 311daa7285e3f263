/*
 * A horizontally scrolling TabStrip holds one tab view per page of the ViewPager's adapter, built
 * by populateTabStrip from a custom layout or a plain centered TextView. A PageListener on the
 * pager copies the scroll position and offset into the strip so the indicator slides between tabs.
 * It also sets alpha, selected state and the scroll position when a page is selected, and forwards
 * every callback to pageChangeListener. The styling setters affect only tabs built by a later
 * setViewPager call, which also detaches the listener from any previous pager.
 */
package com.fenroza.app.custom.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Row of tabs for a ViewPager, one per page title, with an indicator under the selected tab that
 * follows the pager while it scrolls. Clicking a tab tells the OnTabClickListener and selects the
 * page.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    /**
     * Both default to 1, so no tab is dimmed until a caller changes them; read in onTabSelected.
     */
    public float selectedTabAlpha = 1.0f;
    public float unselectedTabAlpha = 1.0f;

    private int tabViewLayoutId;
    private int tabViewTextViewId;
    private boolean distributeEvenly;
    private boolean tabTitleBold;
    /**
     * Null leaves each title's own text color in place.
     */
    private Integer tabTitleTextColor;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private OnTabClickListener tabClickListener;
    private final TabStrip tabStrip;
    private final PageListener pageListener = new PageListener();

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setCustomTabColorizer(TabColorizer colorizer) {
        // The colorizer is read at each draw; invalidating redraws with it at once.
        tabStrip.colorizer = colorizer;
        tabStrip.invalidate();
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setTabTitleTextColor(int color) {
        tabTitleTextColor = color;
    }

    public void setTabTileTextBold(boolean bold) {
        tabTitleBold = bold;
    }

    /**
     * Each tab is inflated from layoutResId, and its title goes into the TextView textViewId.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setOnTabClickListener(OnTabClickListener listener) {
        tabClickListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        // Old tabs are removed first, and the listener moves to the new pager so the old one stops
        // driving the strip.
        tabStrip.removeAllViews();
        if (this.viewPager != null) this.viewPager.removeOnPageChangeListener(pageListener);
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(pageListener);
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        // A pager with no adapter leaves the strip empty, so its adapter must be set before this
        // call.
        if (adapter == null) return;
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView;
            TextView titleView;
            // A layout id of 0 means no custom tab view was set.
            if (tabViewLayoutId != 0) {
                tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
                // If the id is not found, titleView is null and the title text and styling below
                // are skipped.
                titleView = (TextView) tabView.findViewById(tabViewTextViewId);
            } else {
                titleView = new TextView(getContext());
                titleView.setGravity(Gravity.CENTER);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                // 16 dp of padding on every side.
                int padding = (int) (16 * getResources().getDisplayMetrics().density);
                titleView.setPadding(padding, padding, padding, padding);
                tabView = titleView;
            }
            if (titleView != null) {
                titleView.setText(adapter.getPageTitle(i));
                if (tabTitleTextColor != null) titleView.setTextColor(tabTitleTextColor);
                if (tabTitleBold) titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
            }
            if (distributeEvenly) {
                // The cast expects a custom layout's params from inflating against tabStrip; the
                // default TextView has none, so new params are made. Width 0 with weight 1 splits
                // the strip evenly, and setFillViewport makes the strip as wide as this view.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                if (lp == null) lp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
                lp.width = 0;
                lp.weight = 1;
                tabView.setLayoutParams(lp);
            }
            // Final copy so each click listener keeps its own page index.
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (tabClickListener != null) tabClickListener.onTabClick(position);
                    // The click listener is told before the page changes.
                    viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tabView);
        }
        // Marks the pager's current page at offset 0 once all tabs exist.
        onTabSelected(viewPager.getCurrentItem(), 0f);
    }

    private void onTabSelected(int position, float offset) {
        tabStrip.selectedPosition = position;
        tabStrip.selectionOffset = offset;
        tabStrip.invalidate();
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setAlpha(i == position ? selectedTabAlpha : unselectedTabAlpha);
            tabStrip.getChildAt(i).setSelected(i == position);
        }
        View selected = tabStrip.getChildAt(position);
        if (selected != null) {
            // Scrolls so the selected tab's center, moved by the offset's share of its width, is
            // centered in this view. A tab at left 600 and width 200 in a 720 px view gives 600 -
            // 360 + 100 = 340. Negative results become 0.
            int target = selected.getLeft() + (int) (offset * selected.getWidth());
            scrollTo(Math.max(0, target - getWidth() / 2 + selected.getWidth() / 2), 0);
        }
    }

    private final class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Only the indicator follows a drag; alpha, selected state and scroll change in
            // onPageSelected.
            if (position < tabStrip.getChildCount()) {
                tabStrip.selectedPosition = position;
                tabStrip.selectionOffset = positionOffset;
                tabStrip.invalidate();
            }
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            onTabSelected(position, 0f);
            if (pageChangeListener != null) pageChangeListener.onPageSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (pageChangeListener != null) pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    /**
     * Tab container that draws the dividers between tabs and the indicator under the selection.
     */
    private static final class TabStrip extends LinearLayout {
        TabColorizer colorizer;
        int selectedPosition;
        float selectionOffset;
        private final Paint paint = new Paint();
        private final float density;

        TabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
            density = getResources().getDisplayMetrics().density;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int height = getHeight();
            int count = getChildCount();
            if (count == 0) return;
            // One divider at the right edge of each tab except the last, over the middle half of
            // the height and 1 dp wide; it is transparent without a colorizer.
            for (int i = 0; i < count - 1; i++) {
                View child = getChildAt(i);
                paint.setColor(colorizer != null ? colorizer.getDividerColor(i) : Color.TRANSPARENT);
                paint.setStrokeWidth(density);
                canvas.drawLine(child.getRight(), height / 4f, child.getRight(), height * 3 / 4f, paint);
            }
            // Clamped so a position past the last tab still draws under the last one.
            View selected = getChildAt(Math.min(selectedPosition, count - 1));
            int left = selected.getLeft();
            int right = selected.getRight();
            if (selectionOffset > 0f && selectedPosition < count - 1) {
                View next = getChildAt(selectedPosition + 1);
                // Moves each edge part of the way toward the next tab. At offset 0.25, from left 0
                // and right 200 toward 200 and 400, this gives left 50 and right 250.
                left = (int) (selectionOffset * next.getLeft() + (1f - selectionOffset) * left);
                right = (int) (selectionOffset * next.getRight() + (1f - selectionOffset) * right);
            }
            paint.setColor(colorizer != null ? colorizer.getIndicatorColor(selectedPosition) : Color.WHITE);
            // A bar 3 dp tall along the bottom, white unless a colorizer sets the color.
            canvas.drawRect(left, height - 3 * density, right, height, paint);
        }
    }

    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    public interface OnTabClickListener {
        void onTabClick(int position);
    }
}
