package com.fenroza.app.custom.widgets;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Lays out items horizontally, in a single row.
 * To prevent items from breaking onto multiple rows,
 * the view sets the visibility of all child views beyond
 * the max item count to INVISIBLE.
 */
public class OverlappingQueueLayout extends RelativeLayout {


    /**
     * Horizontal amount, in pixels, by which each child after the first one that is not GONE is
     * pulled left over its predecessor.
     */
    private int overlap = 0;
    /**
     * Children at this index or beyond are laid out but set to INVISIBLE, so they still take up
     * horizontal space.
     */
    private int maxItemCount = 7;

    public OverlappingQueueLayout(Context context) {
        super(context);
        initLayoutTransition();
    }

    public OverlappingQueueLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OverlappingQueueLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayoutTransition();
    }

    @Override
    public void removeView(View view) {
        super.removeView(view);
    }

    /**
     * Width is always the spec size. Height is the tallest non-GONE child plus its vertical
     * margins and padding, used only when the spec is UNSPECIFIED, or when it is AT_MOST and this
     * is smaller. Example: padding 4 + 4, child 40 with margins 2 + 2 gives 52.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Lets RelativeLayout measure the children first, so getMeasuredHeight below is current.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();
        int contentHeight = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if(child.getVisibility() == View.GONE)
                continue;

            int childHeight =  child.getMeasuredHeight();

            int topMargin = 0, bottomMargin = 0;
            if (child.getLayoutParams() != null && child.getLayoutParams() instanceof MarginLayoutParams) {
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                topMargin = lp.topMargin;
                bottomMargin = lp.bottomMargin;
            }

            contentHeight = Math.max(contentHeight, topMargin + childHeight + bottomMargin);
        }

        int requiredHeight = paddingTop + contentHeight + paddingBottom;

        setMeasuredDimension(
                measuredWidth,
                (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ||
                        (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST &&
                                requiredHeight < measuredHeight)) ? requiredHeight : measuredHeight);

    }

    /**
     * Places children left to right, ignoring RelativeLayout rules, and centres each vertically in
     * the padded height, after its own vertical margins.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int currX = getPaddingLeft();

        int paddingTop = getPaddingTop();
        boolean placedAny = false;

        for (int i = 0; i < getChildCount() ; ++i) {
            View child = getChildAt(i);

            if (child.getVisibility() == View.GONE) continue;

            int childWidth = child.getMeasuredWidth();
            int childHeight =  child.getMeasuredHeight();


            int leftMargin = 0, topMargin = 0, rightMargin = 0, bottomMargin = 0;
            if (child.getLayoutParams() != null && child.getLayoutParams() instanceof MarginLayoutParams) {
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                // Overlap is skipped by the first child that is not GONE. Example:
                // widths 40 and overlap 10 put the lefts at 0, 30 and 60.
                leftMargin = !placedAny ? lp.leftMargin : lp.leftMargin - overlap;
                topMargin = lp.topMargin;
                bottomMargin = lp.bottomMargin;
                rightMargin = lp.rightMargin;
            }
            else {
                leftMargin = !placedAny ? 0 : -overlap;
            }


            // Based on the padded height less the vertical margins. Example: height 60, no padding
            // or margins and child 40 give 10, added on top of paddingTop and topMargin.
            int verticalCenterOffset = (bottom - top - paddingTop - getPaddingBottom()
                    - topMargin - bottomMargin - childHeight) / 2;

            child.layout(currX + leftMargin,
                    paddingTop + topMargin + verticalCenterOffset,
                    currX + leftMargin + childWidth,
                    paddingTop + topMargin + childHeight + verticalCenterOffset);

            currX += leftMargin + childWidth + rightMargin;
            placedAny = true;

            // Runs after layout and overrides any visibility set elsewhere on every child that is
            // not GONE.
            child.setVisibility(i < maxItemCount ? VISIBLE : INVISIBLE);
        }

    }

    /**
     * Initializes the layout's LayoutTransition.
     * Currently, the layout only animates child views as they're added.
     */
    private void initLayoutTransition() {
        LayoutTransition layoutTransition = new LayoutTransition();
        // The target is left null because LayoutTransition sets it to each appearing view. Other
        // transition types keep their defaults.
        ObjectAnimator appear = ObjectAnimator.ofFloat(null, "alpha", 0.0f, 1.0f).setDuration(500);
        layoutTransition.setAnimator(LayoutTransition.APPEARING, appear);
        setLayoutTransition(layoutTransition);
    }

    /**
     * Does not request a layout, so the new value applies on the next layout pass.
     */
    public void setOverlap(int overlap) {
        this.overlap = overlap;
    }

    /**
     * Does not request a layout either. Visibility changes on the next onLayout.
     */
    public void setMaxItemCount(int maxItemCount) {
        this.maxItemCount = maxItemCount;
    }
}
