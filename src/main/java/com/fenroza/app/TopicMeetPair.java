/*
 * Holds a topic together with a meeting suggestion in two public, mutable fields.
 */
package com.fenroza.app;

import com.fenroza.app.datamodel.SuggestionToMeet;
import com.fenroza.app.datamodel.Topic;

public class TopicMeetPair {
    public Topic topic;
    public SuggestionToMeet suggestion;

    public TopicMeetPair(Topic topic, SuggestionToMeet suggestion) {
        this.topic = topic;
        this.suggestion = suggestion;
    }
}
