/*
 * Backs a list of suggested people from a Gson JsonArray. Each element is a user object, and it is
 * rendered into a PeopleSuggestionView that shows the full name and profile picture and holds the
 * user's id for taps.
 */
package com.fenroza.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public final class PeopleAdapter extends BaseAdapter {

    public JsonArray users;
    private Context context;

    public PeopleAdapter(Context context, JsonArray users) {
        this.context = context;
        this.users = users;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int i) {
        // Elements must be JSON objects, or this cast fails.
        return  (JsonObject)users.get(i);
    }

    @Override
    public long getItemId(int i) {

        JsonObject user = (JsonObject) getItem(i);

        // Falls back to 0 when the user has no "id", so all such rows report the same id.
        return (user != null && user.has("id")) ? user.get("id").getAsLong() : 0 ;
    }


    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        final JsonObject user = (JsonObject) getItem(i);

        PeopleSuggestionView peopleSuggestionView;

        // Recycled views are cast back to PeopleSuggestionView, the only view type this adapter
        // creates.
        if(view != null) {
            peopleSuggestionView = (PeopleSuggestionView) view;
        } else {
            peopleSuggestionView = new PeopleSuggestionView(context);
        }

        // first_name, last_name, id and profile_picture must all be present and hold primitive
        // values, or these getAsString calls throw.
        String firstName = user.get("first_name").getAsString();
        String lastName = user.get("last_name").getAsString();
        peopleSuggestionView.userId = user.get("id").getAsString();
        String pictureUrl = user.get("profile_picture").getAsString();

        peopleSuggestionView.nameText.setText(firstName + " " + lastName);

        ImageLoader.loadImage(peopleSuggestionView.getContext(), pictureUrl, peopleSuggestionView.pictureView);
        return peopleSuggestionView;
    }
}
