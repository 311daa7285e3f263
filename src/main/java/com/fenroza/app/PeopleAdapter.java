package com.fenroza.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public final class PeopleAdapter extends BaseAdapter {

    public JsonArray users;
    private Context context;

    public PeopleAdapter(Context context, JsonArray users) {
        this.context = context;
        this.users = users;
    }

    @Override
    public int getCount() {
        return users.a();
    }

    @Override
    public Object getItem(int i) {
        return  (JsonObject)users.b(i);
    }

    @Override
    public long getItemId(int i) {

        JsonObject user = (JsonObject) getItem(i);

        // A null item, or one without an id, gets 0 as its id.
        return (user != null && user.b("id")) ? user.d("id").f() : 0 ;
    }


    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        final JsonObject user = (JsonObject) getItem(i);

        PeopleSuggestionView peopleSuggestionView;

        // Only one view type exists, so any recycled view is a PeopleSuggestionView.
        if(view != null) {
            peopleSuggestionView = (PeopleSuggestionView) view;
        } else {
            peopleSuggestionView = new PeopleSuggestionView(context);
        }

        String firstName = user.d("first_name").c();
        String lastName = user.d("last_name").c();
        // Must be set on every bind because the view is recycled, and the click handler reads it
        // at click time.
        peopleSuggestionView.userId = user.d("id").c();
        String pictureUrl = user.d("profile_picture").c();

        peopleSuggestionView.nameText.setText(firstName + " " + lastName);

        ImageLoader.loadImage(peopleSuggestionView.getContext(), pictureUrl, peopleSuggestionView.pictureView);
        return peopleSuggestionView;
    }
}
