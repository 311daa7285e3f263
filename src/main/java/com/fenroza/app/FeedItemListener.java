/*
 * Two callbacks, used by destination and recommend cards: an item action with its JSON, and a
 * click on an item view.
 */
package com.fenroza.app;

import android.view.View;
import com.google.gson.JsonObject;

public interface FeedItemListener {
    void onItemAction(int position, JsonObject item);

    void onItemClick(View view, int position);
}
