package com.fenroza.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.fenroza.app.datamodel.Event;
import com.fenroza.app.features.feed.cardview.EventFeedBigCardView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.rove.travel.app.R;

/**
 * The rows of an events list: each event as a big event card, and a row of type
 * "EXTERNAL_NO_EVENT" as the note that the place has no events of its own, above the events of
 * elsewhere.
 */
public class EventAdapter extends BaseAdapter {
    public JsonArray items;
    private final Context context;

    public EventAdapter(Context context, JsonArray items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JsonObject item = items.get(position).getAsJsonObject();
        if (item.has("type") && "EXTERNAL_NO_EVENT".equals(item.get("type").getAsString())) {
            return LayoutInflater.from(context).inflate(R.layout.view_no_event_at_place, parent, false);
        }
        return new EventFeedBigCardView(context, new Event(item));
    }
}
