/*
 * Wraps each layout set through setContentView(int) in a SwipableView, so a completed swipe-back
 * finishes the activity with a fade-out and no enter animation.
 */
package com.fenroza.app;

import android.view.LayoutInflater;
import android.view.View;

import com.fenroza.app.custom.widgets.SwipableView;

/**
 * Activity whose content can be swiped away to go back.
 */
public class SwipeBackActivity extends LocationHeaderActivity implements SwipableView.OnSwipeBackListener {

    public SwipableView swipableView;

    @Override
    public void setContentView(int layout) {
        swipableView = new SwipableView(this);

        swipableView.setOnSwipeBackListener(this);
        super.setContentView(swipableView);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // Inflating with no parent drops the layout root's layout_ attributes; the view is then
        // added to the SwipableView as its child.
        View scrollContent = layoutInflater.inflate(layout, null);

        swipableView.addView(scrollContent);

    }

    @Override
    public void onDragProgress(float progress) {

    }

    @Override
    public void onSwipeBack() {
        finish();
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    /**
     * Only valid after setContentView, since swipableView is created there.
     */
    protected final void setScrollView(View scrollChild) {
        swipableView.setScrollChild(scrollChild);
    }
}
