package com.fenroza.app;

import android.view.View;

/**
 * Per-item callbacks, addressed by adapter position.
 */
public interface FeedItemListener {
    void onItemAction(int position, ceo item);

    void onItemClick(View view, int position);
}
