/*
 * Animates list rows as they scroll into view, acting as the AbsListView scroll listener.
 * onScrollStateChanged records whether the user is touch-scrolling or flinging. onScroll passes
 * the new visible range to onVisibleItemsChanged, which compares it with the range stored on the
 * previous call and picks out rows that newly appeared at the top or bottom. animateScrolledItem
 * then drops rows that fail the once-only, fling-only or speed checks. animateView runs the
 * AnimatorCallbacks chosen by setAnimationStyle on each remaining row through a
 * ViewPropertyAnimator. The stored range, the scroll flags and animatedPositions carry state from
 * one callback to the next.
 */
package com.fenroza.app.custom.widgets.animationutil;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

import com.fenroza.app.AnimatorCallbacks;
import com.fenroza.app.ListAnimations;
import com.fenroza.app.StyleableAttrs;

import java.util.HashSet;

public class ListAnimationHelper implements OnScrollListener {

    /**
     * Duration in milliseconds for each row animation. It is read on every animateView call, so a
     * change applies from the next animation on.
     */
    public int animationDuration = 300;

    public AnimatorCallbacks animation = null;

    /**
     * Set on touch scroll and cleared on idle. While it is false no row animates, but
     * onVisibleItemsChanged still records the visible range.
     */
    public boolean isScrolling = false;
    private boolean isFling;

    /**
     * -1 means no range has been recorded yet, and onVisibleItemsChanged treats that as the first
     * call.
     */
    private int firstVisiblePosition = -1;

    private int lastVisiblePosition = -1;

    /**
     * lastScrollPosition and lastScrollTime hold the first visible position and the time in
     * milliseconds of the last speed sample. They change only when speedThreshold is above zero.
     */
    private int lastScrollPosition = 0;
    private long lastScrollTime = 0;
    private double scrollSpeed = 0;
    /**
     * Upper limit on scrollSpeed, in positions per second. A value of 0 turns the speed check off.
     */
    private int speedThreshold = 0;

    /**
     * Positions already animated. The set is consulted only when animateOnlyOnce is true, though
     * positions are added in either mode.
     */
    public final HashSet<Integer> animatedPositions = new HashSet<Integer>();

    public boolean animateOnlyOnce;
    public boolean animateOnlyOnFling;
    public boolean animateChildren;

    private OnScrollListener scrollListener;

    public ListAnimationHelper() {
        this(null, null);
    }

    /**
     * Attribute indices are 0 style code, 1 speed threshold, 2 fling-only, 3 once-only and 4
     * animate children. Without a context or attributes the flags stay false, the threshold stays
     * 0 and the style stays 14, which setAnimationStyle maps to FadeInAnimation.
     */
    public ListAnimationHelper(Context context, AttributeSet attrs) {
        int animationStyle = 14;
        if (context != null && attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.Styleable.AnimeListView);
            animationStyle = a.getInteger(0, 14);
            speedThreshold = a.getInteger(1, 0);
            animateOnlyOnce = a.getBoolean(3, false);
            animateOnlyOnFling = a.getBoolean(2, false);
            animateChildren = a.getBoolean(4, false);
            // recycle hands the TypedArray back for reuse, so it must not be read after this line.
            a.recycle();
        }
        // Runs on both paths, so animation is set before the first scroll callback arrives.
        setAnimationStyle(animationStyle);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int state) {
        // A fling leaves isScrolling as the earlier touch scroll set it. Only the idle state
        // clears both flags.
        switch (state) {
        case OnScrollListener.SCROLL_STATE_FLING:
            isFling = true;
            break;
        case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            isScrolling = true;
            isFling = false;
            break;
        case OnScrollListener.SCROLL_STATE_IDLE:
            isFling = false;
            isScrolling = false;
            break;
        default:
            break;
        }

        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, state);
        }
    }

    @Override
    public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        onVisibleItemsChanged(view, firstVisibleItem, visibleItemCount);

        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    /**
     * Each early return skips the row without adding its position to animatedPositions, so the row
     * can still animate on a later pass. With a threshold of 20 and a current speed of 30, the row
     * is skipped.
     */
    private void animateScrolledItem(View view, int position, int direction) {
        if (!isScrolling) {
            return;
        }

        if (animateOnlyOnce && animatedPositions.contains(position)) {
            return;
        }

        if (animateOnlyOnFling && !isFling) {
            return;
        }

        if (speedThreshold > 0 && speedThreshold < scrollSpeed) {
            return;
        }

        // With animateChildren the row must be a ViewGroup. Each direct child gets its own
        // animator with the same direction.
        if (animateChildren) {
            final ViewGroup parent = (ViewGroup) view;
            for (int i = 0; i < parent.getChildCount(); i++) {
                animateView(parent.getChildAt(i), direction);
            }
        } else {
            animateView(view, direction);
        }

        animatedPositions.add(position);
    }

    /**
     * Any positive direction maps to 1 and zero or negative to -1. prepareView sets the start state
     * before animateView adds the targets to the animator, which starts last. animation is never null
     * because the constructor always calls setAnimationStyle.
     */
    private void animateView(View view, int direction) {
        if (view != null) {
            final ViewPropertyAnimator propAnim = view.animate().setDuration(animationDuration).setInterpolator(new DecelerateInterpolator());
            final int scrollVector = direction > 0 ? 1 : -1;

            animation.prepare(view, scrollVector);
            animation.apply(view, scrollVector, propAnim);

            propAnim.start();
        }
    }

    public final void onVisibleItemsChanged(ViewGroup parent, final int newFirst, final int visibleCount) {
        final boolean visibleItemsEmpty = firstVisiblePosition == -1 || lastVisiblePosition == -1;
        // For example, newFirst 12 with 10 visible items gives newLast 21.
        final int newLast = newFirst + visibleCount - 1;

        if (isScrolling && !visibleItemsEmpty) {
            // Speed is sampled only when the first visible position has moved since the last
            // sample.
            if (speedThreshold > 0 && lastScrollPosition != newFirst) {
                final long currentTime = System.currentTimeMillis();
                final long timeDelta = currentTime - lastScrollTime;
                if (timeDelta < 1) {
                    double tmpSpeed = 1.0 / (double) timeDelta * 1000.0;
                    if (tmpSpeed < scrollSpeed * 0.9f) {
                        scrollSpeed *= 0.9f;
                    } else if (tmpSpeed > scrollSpeed * 1.1f) {
                        scrollSpeed *= 1.1f;
                    } else {
                        scrollSpeed = tmpSpeed;
                    }
                } else {
                    // Speed is one position step per timeDelta milliseconds, in positions per
                    // second. A delta of 50 gives 1 / 50 * 1000 = 20.
                    scrollSpeed = 1.0 / (double) timeDelta * 1000.0;
                }
                lastScrollPosition = newFirst;
                lastScrollTime = currentTime;
            }

            // Walks down from newFirst while the position is above the old first row; children
            // start at newFirst, so child i holds position newFirst + i. Old first 10 and new
            // first 8 animate positions 8 and 9 from children 0 and 1 with direction -1. When
            // scrolling the other way, the loop stops at once.
            for (int i = 0;; i++) {
                final int position = newFirst + i;
                if (position >= firstVisiblePosition) {
                    break;
                }
                animateScrolledItem(parent.getChildAt(i), position, -1);
            }
            // Walks up from newLast while the position is past the old last row. Child index
            // newLast - newFirst - i is that position's offset from newFirst. With old last 20,
            // newFirst 12 and newLast 21, position 21 uses child 9 with direction 1, and the walk
            // stops at 20.
            for (int i = 0;; i++) {
                final int position = newLast - i;
                if (position <= lastVisiblePosition) {
                    break;
                }
                animateScrolledItem(parent.getChildAt(newLast - newFirst - i), position, 1);
            }
        } else if (visibleItemsEmpty) {
            // On the first call the rows already on screen are marked as animated and not
            // animated. For example, newFirst 0 with 6 visible items marks positions 0 to 5, so
            // once-only mode never animates them later.
            for (int i = newFirst; i < visibleCount; i++) {
                animatedPositions.add(i);
            }
        }

        // The range is stored on every call, including when not scrolling, so the next call
        // compares against what is really on screen.
        firstVisiblePosition = newFirst;
        lastVisiblePosition = newLast;
    }

    /**
     * A code not listed below falls back to SlideFromBottomAnimation. Replacing the animation
     * affects only animations started afterwards.
     */
    public final void setAnimationStyle(int animationStyle) {
        switch (animationStyle) {
        case 2:
            animation = new ListAnimations.SlideFromTopAnimation();
            break;
        case 3:
            animation = new ListAnimations.ScaleInAnimation();
            break;
        case 12:
            animation = new ListAnimations.FlipAnimation();
            break;
        case 14:
            animation = new ListAnimations.FadeInAnimation();
            break;
        case 15:
            animation = new ListAnimations.ZoomAnimation();
            break;
        case 16:
            animation = new ListAnimations.SlideFromLeftAnimation();
            break;
        default:
            animation = new ListAnimations.SlideFromBottomAnimation();
            break;
        }
    }

}
