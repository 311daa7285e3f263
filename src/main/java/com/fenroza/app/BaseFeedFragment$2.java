package com.fenroza.app;

import android.animation.ValueAnimator;
import android.view.View;

final class BaseFeedFragment$2 implements ValueAnimator.AnimatorUpdateListener {
    final BaseFeedFragment this$0;

    BaseFeedFragment$2(BaseFeedFragment feedFragment) {
        this.this$0 = feedFragment;
    }

    /**
     * Alpha falls to 0, but scale stops at 0.4. At value 0.75, alpha is 0.25 and scale is 0.4.
     */
    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        float floatValue = ((Float) valueAnimator.getAnimatedValue()).floatValue();
        View moreLinkView = this.this$0.moreLinkView;
        float remaining = 1.0f - floatValue;
        moreLinkView.setScaleX(Math.max(0.4f, remaining));
        this.this$0.moreLinkView.setScaleY(Math.max(0.4f, remaining));
        this.this$0.moreLinkView.setAlpha(remaining);
    }
}
