/*
 * Extends a topic/suggestion pair with a list of child pairs, so one entry can head a nested
 * group.
 */
package com.fenroza.app;

import com.fenroza.app.datamodel.SuggestionToMeet;
import com.fenroza.app.datamodel.Topic;

import java.util.List;

public final class TopicMeetGroup extends TopicMeetPair {
    public List<TopicMeetPair> children;

    public TopicMeetGroup(Topic topic, SuggestionToMeet meet, List<TopicMeetPair> children) {
        super(topic, meet);
        this.children = children;
    }
}
