/*
 * Turns a Gson array of JSON objects into list rows. Each object's "type" string picks the row: a
 * person card, a yellow invite card shown as an invite or as a list end, a search-end layout, or
 * an empty fallback layout. getItemViewType maps the same strings into four recycle groups, so a
 * convertView handed to getView is the card class for that group. Taps on any invite card share an
 * invite through ApiClient with the adapter's context.
 */
package com.fenroza.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.fenroza.app.common.viewholder.InviteCardView;
import com.rove.travel.app.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class PeopleWithInvitesAdapter extends BaseAdapter {
    protected Context context;
    public JsonArray dataSource;

    public PeopleWithInvitesAdapter(Context context, JsonArray dataSource) {
        this.context = context;
        this.dataSource = dataSource;
    }

    @Override
    public int getCount() {
        return this.dataSource.size();
    }

    @Override
    public Object getItem(int position) {
        // Every element is cast to JsonObject, so an array holding any other kind of element fails
        // here.
        return (JsonObject) this.dataSource.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, which is why hasStableIds reports false.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The three invite strings share group 1 because all of them reuse InviteCardView.
        // "PEOPLE" is 0 and "RESULTS_END" is 2. A missing or unknown type falls to 3.
        JsonObject json = (JsonObject) getItem(position);
        String type = "";
        if (json.get("type") != null) {
            type = json.get("type").getAsString();
        }

        if ("PEOPLE".equals(type)) {
            return 0;
        } else if ("PEOPLE_INVITE".equals(type) || "FRIEND_LIST_END".equals(type) || "PEOPLE_LIST_END".equals(type)) {
            return 1;
        } else if ("RESULTS_END".equals(type)) {
            return 2;
        }
        return 3;
    }

    @Override
    public int getViewTypeCount() {
        // Must stay at 4, one more than the highest value getItemViewType returns.
        return 4;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JsonObject json = (JsonObject) this.getItem(position);

        String type = "";
        if (json.get("type") != null) {
            type = json.get("type").getAsString();
        }

        // The "obj_type" key is checked before "type". This layout is inflated fresh each call and
        // ignores convertView.
        if (json.has("obj_type") && "RESULTS_END".equals(json.get("obj_type").getAsString())) {
            return LayoutInflater.from(this.context).inflate(R.layout.view_search_end, null);
        } else if (type != null && ("FRIEND_LIST_END".equals(type) || "PEOPLE_LIST_END".equals(type))) {
            return this.getInviteCard(convertView, true);

        } else if (type != null && "PEOPLE_INVITE".equals(type)) {
            return this.getInviteCard(convertView, false);

        } else if (type != null && "PEOPLE".equals(type)) {
            return this.getPeopleCard(json, convertView);
        }

        // The fallback also inflates a new view each time rather than reusing convertView.
        return ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_all_empty, null);
    }

    public View getPeopleCard(JsonObject json, View convertView) {
        PersonCardView personCardView;
        if (convertView != null) {
            // The cast relies on convertView coming from the same view-type group, where every row
            // is a PersonCardView.
            personCardView = (PersonCardView) convertView;
        } else {
            personCardView = new PersonCardView(this.context, "");
        }
        personCardView.bind(json);
        return personCardView;
    }

    private InviteCardView getInviteCard(View convertView, boolean isListEnd) {
        InviteCardView inviteCardView;
        if (convertView != null) {
            inviteCardView = (InviteCardView) convertView;
        } else {
            inviteCardView = new InviteCardView(this.context);
        }
        // Every field is set on each call, so a recycled card never keeps an earlier state. Only
        // showAsListEnd versus showAsInvite differs between the list-end and invite cases.
        inviteCardView.setHeaderText(R.string.header_people_invite_no_colg);
        inviteCardView.setDescriptionText(R.string.desc_people_invite_no_clg);
        inviteCardView.setActionText(R.string.button_people_invite_no_colg);
        inviteCardView.setActionClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ApiClient.shareInvite(PeopleWithInvitesAdapter.this.context);
            }
        });
        inviteCardView.setColorScheme(InviteCardView.ColorScheme.YELLOW);
        if (isListEnd)
            inviteCardView.showAsListEnd();
        else
            inviteCardView.showAsInvite();
        return inviteCardView;
    }
}
