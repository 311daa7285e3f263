/*
 * Lets the first child of this FrameLayout be dragged downward and reports the drag to a listener.
 * onInterceptTouchEvent stores where each gesture starts and claims the gesture once the finger
 * moves down past the touch slop while the scroll child cannot scroll further up. From then on,
 * onTouchEvent moves the first child by the downward distance and reports progress as a share of
 * this view's height. On release it either fires onSwipeBack or springs back, and both handlers
 * measure from the downY stored on ACTION_DOWN.
 */
package com.fenroza.app.custom.widgets;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Holds a screen's content and lets the user drag it down to go back. The drag starts only when
 * the scroll child (if any) is already at its top. Released past a quarter of the height, the
 * listener's onSwipeBack runs; otherwise the content slides back.
 */
public class SwipableView extends FrameLayout {
    private OnSwipeBackListener listener;
    private View scrollChild;
    /**
     * Distance in pixels a move must exceed before a drag starts, so taps and small jitters still
     * reach the children.
     */
    private final int touchSlop;
    private float downY;
    private boolean dragging;

    public SwipableView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnSwipeBackListener(OnSwipeBackListener listener) {
        this.listener = listener;
    }

    public void setScrollChild(View scrollChild) {
        this.scrollChild = scrollChild;
    }

    /**
     * The first child is the one that moves; with no children there is nothing to drag.
     */
    private View content() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                // Reset on each new gesture so an earlier drag doesn't make this one intercept at
                // once.
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // canScrollVertically(-1) is true while the scroll child can still scroll up, so
                // the gesture is taken only at its top or when there is no scroll child.
                boolean atTop = scrollChild == null || !scrollChild.canScrollVertically(-1);
                // Only downward moves count: with downY 100 and slop 16, a move to y 117 starts
                // the drag, while upward moves never do.
                if (atTop && ev.getY() - downY > touchSlop) {
                    dragging = true;
                }
                break;
            default:
                break;
        }
        // Returning true takes the rest of the gesture from the children and sends it to
        // onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View content = content();
        if (content == null) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                // Clamped at 0 so moving above the start point can't lift the content; 300 px down
                // in a 1200 px view gives translation 300 and progress 0.25.
                float dy = Math.max(0, ev.getY() - downY);
                content.setTranslationY(dy);
                // A height of 0 before layout is skipped so progress never divides by zero.
                if (listener != null && getHeight() > 0) listener.onDragProgress(dy / getHeight());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // In a 1200 px view a translation over 300 on ACTION_UP fires onSwipeBack and
                // leaves the content where it is; a cancel always springs back.
                if (content.getTranslationY() > getHeight() / 4f && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    if (listener != null) listener.onSwipeBack();
                } else {
                    content.animate().translationY(0).setDuration(200).start();
                    if (listener != null) listener.onDragProgress(0);
                }
                return true;
            default:
                return true;
        }
    }

    public interface OnSwipeBackListener {
        void onDragProgress(float progress);

        void onSwipeBack();
    }
}
