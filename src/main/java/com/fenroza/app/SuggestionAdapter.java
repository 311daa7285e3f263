/*
 * Shows autocomplete suggestions held in a Gson JsonArray, each row as a SuggestionItemView whose
 * text highlights the part that goes beyond the typed query. BaseRecyclerAdapter drives the item
 * create and bind hooks and getContentItemCount. A tap on a row reaches the listener with the
 * row's text and position. updateData swaps the array and the query without notifying, so the
 * caller has to trigger the refresh.
 */
package com.fenroza.app;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

public final class SuggestionAdapter extends BaseRecyclerAdapter {
    public String query = "";
    OnSuggestionClickListener listener;
    private Context context;
    private JsonArray suggestions;

    public SuggestionAdapter(Context context, String query, JsonArray suggestions, OnSuggestionClickListener listener) {
        this.context = context;
        this.query = query;
        this.suggestions = suggestions;
        this.listener = listener;
    }

    @Override
    public final long getItemId(int position) {
        // Ids are plain positions, so an item's id changes whenever the list changes.
        return position;
    }

    @Override
    protected final void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        SuggestionItemView currentHolder = (SuggestionItemView) holder.itemView;
        String query = SuggestionAdapter.this.query;

        JsonElement suggestion = suggestions.get(position);
        currentHolder.position = position;
        // toString gives the JSON form, so a string element carries its quotes. Every quote is
        // removed next and the first letter upper-cased; for example, "paris hotels" becomes Paris
        // hotels.
        String searchText = suggestion.toString();

        try {
            currentHolder.searchText = searchText.replaceAll("\"", "");
            // An empty suggestion makes substring(0, 1) throw. The catch below logs it and leaves
            // the row's previous text.
            currentHolder.searchText = currentHolder.searchText.substring(0, 1).toUpperCase() + currentHolder.searchText.substring(1, currentHolder.searchText.length());

            // The split is by length only: the first query.length() characters are replaced by the
            // query itself in grey, and the rest is shown in bold. For example, query "par" with
            // suggestion Paris shows a grey "par" followed by a bold "is".
            if (currentHolder.searchText.length() > query.length()) {
                String searchDiff = currentHolder.searchText.substring(query.length());
                if (searchDiff.length() > 0) {
                    String lowerCaseComponent = "<font size=14 color='#888888'>" + query + "</font>";
                    String upperCaseComponent = "<font size=14 color='#4a434e'><b>" + searchDiff + "</b></font>";
                    currentHolder.nameView.setText(TextFormatter.fromHtml(lowerCaseComponent + upperCaseComponent));
                } else {
                    String searchSplit = "<font size=14 color='#888888'>" + currentHolder.searchText + "</font>";
                    currentHolder.nameView.setText(TextFormatter.fromHtml(searchSplit));
                }
            } else {
                // A suggestion no longer than the query is shown whole, in grey.
                String searchSplit = "<font size=14 color='#888888'>" + currentHolder.searchText + "</font>";
                currentHolder.nameView.setText(TextFormatter.fromHtml(searchSplit));
            }
        } catch (Exception ex) {
            // Any failure while formatting is logged to Crashlytics instead of stopping the bind.
            Crashlytics.logException(ex);
        }
    }

    @Override
    protected final RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup viewGroup, int type) {
        // The anonymous subclass supplies the click hook. It reads the view's inherited position
        // field, which the bind sets, so a tap reports the position last bound to this view.
        SuggestionItemView cell = new SuggestionItemView(context) {
            @Override
            public final void onSuggestionClick(String text) {
                listener.onSuggestionClick(text, position);
            }
        };
        // Full width and wrapped height are set in code because the view is built directly rather
        // than inflated into the parent.
        cell.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        return new PlainViewHolder(cell);
    }

    @Override
    public final int getContentItemCount() {
        return suggestions.size();
    }

    public final void updateData(JsonArray suggestions, String query) {
        this.query = query;
        this.suggestions = suggestions;
    }

    public interface OnSuggestionClickListener {
        void onSuggestionClick(String text, Integer position);
    }
}
