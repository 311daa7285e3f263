package com.fenroza.app;

import android.widget.TextSwitcher;

final class BaseFeedFragment$13 implements Runnable {
    final BaseFeedFragment this$0;
    final String[] val$messages;
    final TextSwitcher val$switcher;

    BaseFeedFragment$13(BaseFeedFragment feedFragment, TextSwitcher textSwitcher, String[] strArr) {
        this.this$0 = feedFragment;
        this.val$switcher = textSwitcher;
        this.val$messages = strArr;
    }

    /**
     * Shows the second message; messages must hold at least two entries.
     */
    @Override
    public final void run() {
        this.val$switcher.setText(TextFormatter.fromHtml(this.val$messages[1]));
    }
}
