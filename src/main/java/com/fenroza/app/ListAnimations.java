/*
 * Each class holds one scroll animation as a pair of calls: prepare moves a view to its starting
 * state, and apply tells the given animator to bring back the same properties. prepare has to run
 * before apply. Each apply resets every property its prepare changed, so the view ends at rest.
 * Only FlipAnimation and ZoomAnimation read direction; the other classes always start from the
 * same side.
 */
package com.fenroza.app;

import android.view.View;
import android.view.ViewPropertyAnimator;

/**
 * The scroll animations ListAnimationHelper offers. Each starts an item away from its place in
 * the direction it scrolls in (1 down, -1 up) and brings it back to rest.
 */
public final class ListAnimations {

    /**
     * Only a holder for the nested classes, so it is never instantiated.
     */
    private ListAnimations() {
    }

    public static class SlideFromTopAnimation implements AnimatorCallbacks {
        @Override
        public void prepare(View view, int direction) {
            // Reads the laid-out height, so a view that has not been measured has height 0 and
            // does not move. Example: 120 px starts at -120.
            view.setTranslationY(-view.getHeight());
        }

        @Override
        public void apply(View view, int direction, ViewPropertyAnimator animator) {
            animator.translationY(0);
        }
    }

    public static class SlideFromBottomAnimation implements AnimatorCallbacks {
        @Override
        public void prepare(View view, int direction) {
            view.setTranslationY(view.getHeight());
        }

        @Override
        public void apply(View view, int direction, ViewPropertyAnimator animator) {
            animator.translationY(0);
        }
    }

    public static class SlideFromLeftAnimation implements AnimatorCallbacks {
        @Override
        public void prepare(View view, int direction) {
            view.setTranslationX(-view.getWidth());
        }

        @Override
        public void apply(View view, int direction, ViewPropertyAnimator animator) {
            animator.translationX(0);
        }
    }

    public static class ScaleInAnimation implements AnimatorCallbacks {
        @Override
        public void prepare(View view, int direction) {
            // Scaling around the centre makes the view grow out of its middle.
            view.setPivotX(view.getWidth() / 2f);
            view.setPivotY(view.getHeight() / 2f);
            view.setScaleX(0.01f);
            view.setScaleY(0.01f);
        }

        @Override
        public void apply(View view, int direction, ViewPropertyAnimator animator) {
            animator.scaleX(1f).scaleY(1f);
        }
    }

    public static class FlipAnimation implements AnimatorCallbacks {
        @Override
        public void prepare(View view, int direction) {
            view.setPivotY(view.getHeight() / 2f);
            // Direction 1 gives 90° and -1 gives -90°, so the view starts edge-on, tilted to the
            // side it scrolls from.
            view.setRotationX(90f * direction);
        }

        @Override
        public void apply(View view, int direction, ViewPropertyAnimator animator) {
            animator.rotationX(0f);
        }
    }

    public static class FadeInAnimation implements AnimatorCallbacks {
        @Override
        public void prepare(View view, int direction) {
            view.setAlpha(0f);
        }

        @Override
        public void apply(View view, int direction, ViewPropertyAnimator animator) {
            animator.alpha(1f);
        }
    }

    public static class ZoomAnimation implements AnimatorCallbacks {
        @Override
        public void prepare(View view, int direction) {
            view.setScaleX(0.5f);
            view.setScaleY(0.5f);
            view.setAlpha(0f);
            // Example: height 200 and direction 1 starts 100 px below; -1 starts 100 px above.
            view.setTranslationY(view.getHeight() / 2f * direction);
        }

        @Override
        public void apply(View view, int direction, ViewPropertyAnimator animator) {
            // All four values are reset together; any one left out would keep its starting state.
            animator.scaleX(1f).scaleY(1f).alpha(1f).translationY(0);
        }
    }
}
