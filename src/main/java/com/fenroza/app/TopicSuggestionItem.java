/*
 * Builds one expandable topic group from a JSON object holding the topic and its "people_to_meet"
 * array. With two or more people, each becomes a child pair and a trailing "All" entry is added.
 * With exactly one, it is kept as singleSuggestion and the child list stays empty.
 */
package com.fenroza.app;

import com.fenroza.app.datamodel.SuggestionToMeet;
import com.fenroza.app.datamodel.Topic;

import java.util.ArrayList;
import java.util.List;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public final class TopicSuggestionItem implements ItemGroup {
    Topic topic;
    private List<TopicMeetPair> people;
    TopicMeetPair singleSuggestion;
    public static String ALL_LABEL = "All";
    public static String ALL_ID = "id_all";

    @Override
    public List<TopicMeetPair> getItems() {
        return people;
    }

    public boolean hasItems() {
        // True only with two or more people; for example, 3 people give 4 children, including the
        // "All" entry.
        return people.size() > 0;
    }

    public TopicSuggestionItem(JsonObject json) {
        topic = new Topic(json);
        people = new ArrayList<TopicMeetPair>();
        final JsonArray peopleJson = json.getAsJsonArray("people_to_meet");
        final int count = peopleJson.size();
        // Zero people leave the list empty and singleSuggestion null.
        if (count > 1) {
            for (int i = 0; i < count; i++) {
                SuggestionToMeet sug = new SuggestionToMeet((JsonObject) peopleJson.get(i));
                people.add(new TopicMeetPair(topic, sug));
            }
            SuggestionToMeet suggestionAll = new SuggestionToMeet();
            suggestionAll.id = ALL_ID;
            // For a topic titled Hiking, the label reads "All Hiking".
            suggestionAll.name = ALL_LABEL + " " + topic.title;
            suggestionAll.isFollowing = false;
            people.add(new TopicMeetGroup(topic, suggestionAll,people));

        } else if (count == 1) {
            singleSuggestion = new TopicMeetPair(topic, new SuggestionToMeet((JsonObject) peopleJson.get(0)));
        }
    }
}
