/*
 * Holds a conversation's messages as MessageStatus objects in the public conversations list and
 * shows each through a MeetupCommentCard. setConversations rebuilds the list by turning each JSON
 * element into a map with Gson and passing it to parseConversation. Because that method is public
 * and static, maps from elsewhere can go through it too. Rows have two view types, 1 for the
 * current user's messages and 0 for others, so a recycled card keeps its side.
 */
package com.fenroza.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The messages of a place's conversation, oldest first, each shown as a comment bubble (the
 * current user's on the right). A message is {"text", "type", "timestamp", "user": {"id",
 * "first_name", "last_name", "profile_picture"}}, as the server lists it and the realtime database
 * holds it.
 */
public class PlaceConversationAdapter extends BaseAdapter {
    public final List<MessageStatus> conversations = new ArrayList<>();
    private final Context context;

    public PlaceConversationAdapter(Context context) {
        this.context = context;
    }

    public static MessageStatus parseConversation(Map<String, Object> map) {
        // A message without a "user" map yields null here and a NullPointerException on the next
        // line.
        Map<String, Object> user = (Map<String, Object>) map.get("user");
        MessageStatus conversation = new MessageStatus();
        conversation.setUserId(String.valueOf(user.get("id")));
        // An absent name joins as the text "null": first_name "X" with no last_name gives "X
        // null". The String.valueOf calls below likewise never give a Java null.
        conversation.setName(user.get("first_name") + " " + user.get("last_name"));
        conversation.setUserPic(String.valueOf(user.get("profile_picture")));
        conversation.setMessage(String.valueOf(map.get("text")));
        conversation.setType(String.valueOf(map.get("type")));
        // Gson reads JSON numbers in a HashMap as Double, so a timestamp of 1500000000000 arrives
        // as "1.5E12".
        conversation.setTimestampStr(String.valueOf(map.get("timestamp")));
        return conversation;
    }

    /** Replaces the messages with the server's list. */
    public void setConversations(JsonArray array) {
        // Clearing first makes the list hold only the latest response; the list view still has to
        // be told of the change to redraw.
        conversations.clear();
        for (JsonElement element : array) {
            // Each element must be a JSON object, because it is read as a map.
            conversations.add(parseConversation(new Gson().fromJson(element, HashMap.class)));
        }
    }

    @Override
    public int getCount() {
        return conversations.size();
    }

    @Override
    public Object getItem(int position) {
        return conversations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return UserPreferences.isCurrentUserId(conversations.get(position).getUserId()) ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast relies on the list recycling only within a view type, so the side chosen at
        // creation still fits; only the message is bound again.
        MeetupCommentCard card = convertView != null
                ? (MeetupCommentCard) convertView
                : new MeetupCommentCard(context, getItemViewType(position) == 1);
        card.bind(conversations.get(position));
        return card;
    }
}
