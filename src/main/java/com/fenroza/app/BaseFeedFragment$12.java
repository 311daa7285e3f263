package com.fenroza.app;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

/**
 * Each TextSwitcher child is horizontally centred (gravity 1), 14 sp, gray text.
 */
final class BaseFeedFragment$12 implements ViewSwitcher.ViewFactory {
    final BaseFeedFragment this$0;

    BaseFeedFragment$12(BaseFeedFragment feedFragment) {
        this.this$0 = feedFragment;
    }

    @Override
    public final View makeView() {
        TextView textView = new TextView(this.this$0.getContext());
        textView.setGravity(1);
        textView.setTextSize(14.0f);
        textView.setTextColor(Color.parseColor("#666666"));
        return textView;
    }
}
