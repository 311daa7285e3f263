/*
 * Callbacks for feed cards: a refresh request, an action on an item with its JSON, choosing a
 * suggested person, and a click on an item view.
 */
package com.fenroza.app;

import android.view.View;

import com.fenroza.app.datamodel.SuggestionToMeet;
import com.google.gson.JsonObject;

public interface FeedActionListener {
    void onRefresh();

    void onItemAction(int position, JsonObject item);

    void onSuggestionSelected(SuggestionToMeet suggestionToMeet);

    void onItemClick(View view, int position);
}
