/*
 * Each GET route picks rows of "polls" and hands them to polls(), which cuts out page N as items
 * (N-1)*10 to N*10-1 and passes each through view(). The rows are all polls, those of given
 * topics, those a user answered, the one with a unique_url, or same-topic polls the caller has not
 * answered. view() counts each option's votes by scanning every "answers" row. So vote counts, the
 * caller's vote and match() are worked out from the answers on each read rather than stored.
 * vote() finds a user's answer to a poll and gives null for a missing user or poll, so a
 * signed-out reader sees is_voted false. Voting finds the poll by searching every poll's options
 * for option_id, and refuses a second answer to the same poll.
 */
package com.fenroza.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Part of the local replacement of the app's servers, written for this project: polls and their
 * answers. Polls are rows of "polls" ({question, unique_url, topics: [{id, topic, color_code}],
 * image: [], options: [{id, option}]}), answers rows of "answers" ({user_id, poll_id, option_id}).
 * Each poll goes out wrapped as {"poll": ...} with its vote counts and the signed-in user's vote
 * counted from the answers. Topics are rows of "topics"; a user follows the topics of its row's
 * "topics". Matching of the real backend is not rebuilt: two users match by the share of the polls
 * both answered where they chose the same option.
 */
final class PollRoutes {

    static final int PAGE_SIZE = 10;

    private PollRoutes() {
    }

    static void register(RestServer s) {
        s.route("GET", "/app/polls/", call -> {
            List<String> topics = list(call.param("topic_ids[]"));
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject poll : call.store.all("polls")) {
                if (topics.isEmpty() || inTopics(poll, topics)) {
                    rows.add(poll);
                }
            }
            return polls(call, rows);
        });
        s.route("GET", "/app/initial_polls/", call -> polls(call, call.store.all("polls")));
        s.route("GET", "/app/get_poll/", call -> {
            JsonObject poll = byUrl(call, call.param("unique_url"));
            if (poll == null) {
                return Call.fail("no_such_poll");
            }
            JsonObject answer = Call.pass();
            JsonArray polls = new JsonArray();
            polls.add(view(call, poll));
            answer.add("polls", polls);
            return answer;
        });
        s.route("GET", "/app/topic_questions/", call -> polls(call, inTopic(call, call.store.all("polls"))));
        s.route("GET", "/app/user_answered_questions/", call -> polls(call, answeredBy(call, call.param("user_id"))));
        s.route("GET", "/app/topic_user_questions/", call -> polls(call, inTopic(call, answeredBy(call, call.param("user_id")))));
        s.route("GET", "/app/get_poll_recommendations/", call -> {
            JsonObject source = call.store.get("polls", call.param("poll_id"));
            if (source == null) {
                return Call.fail("no_such_poll");
            }
            List<String> topics = new ArrayList<>();
            for (JsonElement topic : array(source, "topics")) {
                topics.add(text(topic.getAsJsonObject(), "id"));
            }
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject poll : call.store.all("polls")) {
                if (poll != source && inTopics(poll, topics) && vote(call, call.userId, poll) == null) {
                    rows.add(poll);
                }
            }
            return polls(call, rows);
        });
        s.route("GET", "/app/user_answered_question/", call -> {
            JsonObject poll = byUrl(call, call.param("unique_url"));
            if (poll == null) {
                return Call.fail("no_such_poll");
            }
            List<JsonObject> voters = new ArrayList<>();
            for (JsonObject answer : call.store.all("answers")) {
                JsonObject user = call.store.get("users", text(answer, "user_id"));
                if (text(answer, "poll_id").equals(text(poll, "id")) && user != null) {
                    JsonObject voter = user.deepCopy();
                    voter.remove("access_token");
                    voters.add(voter);
                }
            }
            JsonObject answer = Call.pass();
            answer.add("users", Call.page(voters, call.intParam("page", 1), 1, PAGE_SIZE));
            return answer;
        });
        s.route("POST", "/app/_vote/", call -> {
            if (call.userId == null) {
                return Call.fail("invalid_session");
            }
            String optionId = call.param("option_id");
            for (JsonObject poll : call.store.all("polls")) {
                for (JsonElement option : array(poll, "options")) {
                    if (text(option.getAsJsonObject(), "id").equals(optionId)) {
                        if (vote(call, call.userId, poll) != null) {
                            return Call.fail("already_answered");
                        }
                        JsonObject answer = new JsonObject();
                        answer.addProperty("user_id", call.userId);
                        answer.addProperty("poll_id", text(poll, "id"));
                        answer.addProperty("option_id", optionId);
                        call.store.insert("answers", answer);
                        return Call.pass();
                    }
                }
            }
            return Call.fail("no_such_option");
        });
        s.route("POST", "/app/_revert/", call -> {
            JsonObject answer = vote(call, call.userId, call.store.get("polls", call.param("poll_id")));
            if (answer == null) {
                return Call.fail("not_answered");
            }
            call.store.remove("answers", text(answer, "id"));
            return Call.pass();
        });
        s.route("POST", "/app/notify_polls_answered/", call -> "\"PASS\"");
        s.route("POST", "/app/report_page_closed/", call -> Call.pass());
        // Matches are counted from the answers whenever they are read: there is nothing to start.
        s.route("POST", "/app/start_people_network_computation/", call -> Call.pass());
        s.route("GET", "/app/get_people_network/", call -> {
            if (call.userId == null) {
                return Call.fail("invalid_session");
            }
            List<JsonObject> users = new ArrayList<>();
            for (JsonObject user : call.store.all("users")) {
                String id = text(user, "id");
                Float match = match(call, call.userId, id, null);
                if (!id.equals(call.userId) && match != null) {
                    JsonObject person = user.deepCopy();
                    person.remove("access_token");
                    person.addProperty("profile_picture", text(user, "profile_picture"));
                    person.addProperty("percentage_match", match);
                    users.add(person);
                }
            }
            users.sort((a, b) -> Float.compare(b.get("percentage_match").getAsFloat(), a.get("percentage_match").getAsFloat()));
            JsonObject answer = Call.pass();
            answer.add("users", Call.page(users, call.intParam("page", 1), 1, PAGE_SIZE));
            answer.addProperty("total_users", users.size());
            return answer;
        });
        s.route("GET", "/app/topics_followed/", call -> {
            JsonArray topics = new JsonArray();
            for (JsonElement entry : array(call.store.get("users", call.param("user_id")), "topics")) {
                JsonObject topic = call.store.get("topics", text(entry.getAsJsonObject(), "id"));
                topics.add((topic == null ? entry.getAsJsonObject() : topic).deepCopy());
            }
            JsonObject answer = Call.pass();
            answer.add("topics", topics);
            return answer;
        });
        s.route("GET", "/app/topic_detail/", call -> {
            JsonObject topic = call.store.get("topics", call.param("topic_id"));
            if (topic == null) {
                return Call.fail("no_such_topic");
            }
            return topics(topic.deepCopy());
        });
        s.route("GET", "/app/user_topic_detail/", call -> {
            JsonObject topic = call.store.get("topics", call.param("topic_id"));
            Float match = match(call, call.userId, call.param("user_id"), call.param("topic_id"));
            if (topic == null) {
                return Call.fail("no_such_topic");
            }
            JsonObject view = topic.deepCopy();
            view.addProperty("percentage_match", match == null ? 0f : match);
            return topics(view);
        });
        // Taking part in a post's topic takes one answered poll of that topic.
        s.route("GET", "/app/check_if_user_can_comment_v14/", call -> {
            JsonObject post = call.store.get("posts", call.param("post_id"));
            if (post == null) {
                return Call.fail("no_such_post");
            }
            String topicId = post.has("topic") ? text(post.getAsJsonObject("topic"), "id") : null;
            Float match = match(call, call.userId, text(post.getAsJsonObject("created_by"), "id"), topicId);
            boolean answered = false;
            for (JsonObject poll : call.store.all("polls")) {
                answered |= (topicId == null || inTopics(poll, Arrays.asList(topicId))) && vote(call, call.userId, poll) != null;
            }
            JsonObject answer = Call.pass();
            answer.addProperty("percentage_match", match == null ? 0f : match);
            answer.addProperty("can_participate", answered);
            return answer;
        });
    }

    /** A page (from 1) of polls, each as the signed-in user sees it. */
    private static JsonObject polls(Call call, List<JsonObject> rows) {
        JsonArray polls = new JsonArray();
        int from = (call.intParam("page", 1) - 1) * PAGE_SIZE;
        for (int i = Math.max(0, from); i < Math.min(rows.size(), from + PAGE_SIZE); i++) {
            polls.add(view(call, rows.get(i)));
        }
        JsonObject answer = Call.pass();
        answer.add("polls", polls);
        return answer;
    }

    /** {"poll": poll with total_votes, each option's votes, is_voted and voted_option}. */
    private static JsonObject view(Call call, JsonObject poll) {
        JsonObject copy = poll.deepCopy();
        long total = 0;
        for (JsonElement element : array(copy, "options")) {
            JsonObject option = element.getAsJsonObject();
            long votes = 0;
            for (JsonObject answer : call.store.all("answers")) {
                votes += text(answer, "option_id").equals(text(option, "id")) ? 1 : 0;
            }
            option.addProperty("votes", votes);
            total += votes;
        }
        JsonObject mine = vote(call, call.userId, poll);
        copy.addProperty("total_votes", total);
        copy.addProperty("is_voted", mine != null);
        copy.addProperty("voted_option", mine == null ? -1 : Long.parseLong(text(mine, "option_id")));
        if (!copy.has("image")) {
            copy.add("image", new JsonArray());
        }
        JsonObject wrapped = new JsonObject();
        wrapped.add("poll", copy);
        return wrapped;
    }

    /** The answer of userId to poll, or null. */
    static JsonObject vote(Call call, String userId, JsonObject poll) {
        if (userId == null || poll == null) {
            return null;
        }
        for (JsonObject answer : call.store.all("answers")) {
            if (text(answer, "user_id").equals(userId) && text(answer, "poll_id").equals(text(poll, "id"))) {
                return answer;
            }
        }
        return null;
    }

    /** Share of the polls (of topicId, when given) both answered with the same option; null if none. */
    static Float match(Call call, String me, String other, String topicId) {
        int common = 0;
        int same = 0;
        for (JsonObject poll : call.store.all("polls")) {
            JsonObject mine = vote(call, me, poll);
            JsonObject theirs = vote(call, other, poll);
            if (mine != null && theirs != null && (topicId == null || inTopics(poll, Arrays.asList(topicId)))) {
                common++;
                same += text(mine, "option_id").equals(text(theirs, "option_id")) ? 1 : 0;
            }
        }
        return common == 0 ? null : (float) same / common;
    }

    private static List<JsonObject> answeredBy(Call call, String userId) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject poll : call.store.all("polls")) {
            if (vote(call, userId, poll) != null) {
                rows.add(poll);
            }
        }
        return rows;
    }

    private static List<JsonObject> inTopic(Call call, List<JsonObject> polls) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject poll : polls) {
            if (inTopics(poll, Arrays.asList(call.param("topic_id")))) {
                rows.add(poll);
            }
        }
        return rows;
    }

    private static boolean inTopics(JsonObject poll, List<String> topicIds) {
        for (JsonElement topic : array(poll, "topics")) {
            if (topicIds.contains(text(topic.getAsJsonObject(), "id"))) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject byUrl(Call call, String url) {
        for (JsonObject poll : call.store.all("polls")) {
            if (text(poll, "unique_url").equals(url)) {
                return poll;
            }
        }
        return null;
    }

    private static JsonObject topics(JsonObject topic) {
        JsonObject answer = Call.pass();
        JsonArray topics = new JsonArray();
        topics.add(topic);
        answer.add("topics", topics);
        return answer;
    }

    /** A repeated query field arrives joined by commas. */
    private static List<String> list(String joined) {
        List<String> values = new ArrayList<>();
        if (joined != null) {
            for (String value : joined.split(",")) {
                if (!value.isEmpty()) {
                    values.add(value);
                }
            }
        }
        return values;
    }

    private static JsonArray array(JsonObject row, String field) {
        return row != null && row.has(field) && row.get(field).isJsonArray() ? row.getAsJsonArray(field) : new JsonArray();
    }

    private static String text(JsonObject row, String field) {
        return row != null && row.has(field) && !row.get(field).isJsonNull() ? row.get(field).getAsString() : "";
    }
}
