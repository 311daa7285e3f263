package com.fenroza.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Part of the local replacement of the app's servers, written for this project: the home screen's
 * feeds, people discovery and notifications. Feed items are the stored "posts" (newest first),
 * each shaped as the feed cards read it; people are the stored "users"; notifications are the
 * rows of "notifications" whose "user_id" is the signed-in user (unseen until read or until their
 * tab is marked seen, "is_seen"); saved posts are those whose
 * "savers" hold the user; a user follows the topics in its row's "topics". The real backend's
 * ranking and matching are not rebuilt: a filter keeps what matches it, newest first.
 */
final class FeedRoutes {

    static final int PAGE_SIZE = 10;

    private FeedRoutes() {
    }

    static void register(RestServer s) {
        s.route("GET", "/app/get_feed/", FeedRoutes::feed);
        s.route("GET", "/app/get_people_discovery/", call -> people(call, call.param("people_to_meet"), call.intParam("page", 1)));
        s.route("GET", "/app/get_people_discovery_across_country/", call -> people(call, call.param("people_to_meet"), 1));
        s.route("GET", "/app/get_notifications/", FeedRoutes::notifications);
        s.route("POST", "/app/mark_notification_as_read/", call -> {
            for (JsonObject row : mine(call)) {
                if (row.has("key") && row.get("key").getAsString().equals(call.param("key"))) {
                    row.addProperty("is_read", true);
                }
            }
            return Call.pass();
        });
        s.route("GET", "/app/mark_all_notifications_as_read/", call -> {
            for (JsonObject row : mine(call)) {
                row.addProperty("is_read", true);
            }
            return Call.pass();
        });
        s.route("POST", "/app/reset_unseen_notification_num/", call -> {
            JsonObject user = call.user();
            if (user == null) {
                return Call.fail("invalid_session");
            }
            user.addProperty("unseen_" + call.param("type"), 0);
            for (JsonObject row : "NOTIFS".equals(call.param("type")) ? mine(call) : new ArrayList<JsonObject>()) {
                row.addProperty("is_seen", true);
            }
            return Call.pass();
        });
        // The notifications not seen in their tab yet (nor read), and the messages unread in chats.
        s.route("GET", "/app/get_unseen_notification_num/", call -> {
            if (call.user() == null) {
                return Call.fail("invalid_session");
            }
            int notifications = 0;
            for (JsonObject row : mine(call)) {
                notifications += flag(row, "is_seen") || flag(row, "is_read") ? 0 : 1;
            }
            int messages = 0;
            for (JsonObject chat : ChatRoutes.chatsOf(call.store, call.userId)) {
                messages += chat.getAsJsonObject("unread").get(call.userId).getAsInt();
            }
            JsonObject answer = Call.pass();
            answer.addProperty("unseen_notifications", notifications);
            answer.addProperty("unseen_messages", messages);
            return answer;
        });
        s.route("GET", "/app/get_saved_posts/", call -> {
            if (call.userId == null) {
                return Call.fail("invalid_session");
            }
            List<JsonObject> posts = new ArrayList<>();
            for (JsonObject post : call.store.all("posts")) {
                if (post.has("savers") && post.getAsJsonArray("savers").contains(new JsonPrimitive(call.userId))) {
                    posts.add(shapePost(call, post));
                }
            }
            int page = call.intParam("page", 1);
            JsonObject answer = Call.pass();
            answer.add("posts", Call.page(posts, page, 1, PAGE_SIZE));
            answer.addProperty("page", page);
            return answer;
        });
        s.route("POST", "/app/follow_topic/", call -> follow(call, true));
        s.route("POST", "/app/unfollow_topic/", call -> follow(call, false));
        // The onboarding's choices, sent as a map's text: "{12=true, 13=false}".
        s.route("POST", "/app/process_feed_on_topics/", call -> {
            JsonObject me = call.user();
            if (me == null) {
                return Call.fail("invalid_session");
            }
            for (String entry : String.valueOf(call.param("topic_operations")).replaceAll("[{}\"\\s]", "").split(",")) {
                String[] pair = entry.split("[=:]", 2);
                JsonObject topic = call.store.get("topics", pair[0]);
                if (topic != null && pair.length == 2) {
                    setFollowing(me, topic, Boolean.parseBoolean(pair[1]));
                }
            }
            return Call.pass();
        });
        // How many other users follow a topic that the caller follows.
        s.route("GET", "/app/number_of_topic_matching/", call -> {
            JsonObject me = call.user();
            if (me == null) {
                return Call.fail("invalid_session");
            }
            int matching = 0;
            for (JsonObject user : call.store.all("users")) {
                boolean shares = false;
                for (JsonElement topic : topics(me)) {
                    shares |= !user.get("id").getAsString().equals(call.userId) && follows(user, text(topic.getAsJsonObject(), "id", ""));
                }
                matching += shares ? 1 : 0;
            }
            JsonObject answer = Call.pass();
            answer.addProperty("total_matching", matching);
            return answer;
        });
    }

    /** Follows or unfollows a topic; answers how many topics the caller then follows. */
    static Object follow(Call call, boolean on) {
        JsonObject me = call.user();
        JsonObject topic = call.store.get("topics", call.param("topic_id"));
        if (me == null || topic == null) {
            return Call.fail(me == null ? "invalid_session" : "no_such_topic");
        }
        setFollowing(me, topic, on);
        JsonObject answer = Call.pass();
        answer.addProperty("number_of_topics", topics(me).size());
        return answer;
    }

    /** The user's "topics" (copies of the topics followed, each with its "id"). */
    static JsonArray topics(JsonObject user) {
        return user.has("topics") && user.get("topics").isJsonArray() ? user.getAsJsonArray("topics") : new JsonArray();
    }

    static boolean follows(JsonObject user, String topicId) {
        for (JsonElement topic : topics(user)) {
            if (text(topic.getAsJsonObject(), "id", "").equals(topicId)) {
                return true;
            }
        }
        return false;
    }

    static void setFollowing(JsonObject user, JsonObject topic, boolean on) {
        synchronized (user) {
            String id = topic.get("id").getAsString();
            if (!user.has("topics") || !user.get("topics").isJsonArray()) {
                user.add("topics", new JsonArray());
            }
            if (on && !follows(user, id)) {
                topics(user).add(topic.deepCopy());
            }
            for (int i = topics(user).size() - 1; !on && i >= 0; i--) {
                if (text(topics(user).get(i).getAsJsonObject(), "id", "").equals(id)) {
                    topics(user).remove(i);
                }
            }
        }
    }

    /**
     * A page of the stored posts that the feed type keeps, each as a FEED_POST item. The first page
     * of the ALL feed also holds, among its posts, a RECOMM_POLL item while the user has polls left
     * to answer, a FEED_MEETUPS item with the stored meetups and a FEED_USERS item with the people
     * who share one of the user's interests; the last page that holds items ends with FEED_END.
     */
    static Object feed(Call call) {
        if (call.user() == null) {
            return Call.fail("invalid_session");
        }
        String type = String.valueOf(call.param("content_type"));
        String preference = call.param("preference_ids[]");
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject post : call.store.all("posts")) {
            if ("ASK_RECOS".equals(type) && !isQuestion(post)) {
                continue;
            }
            if ("FEATURED".equals(type) && !(post.has("is_featured") && post.get("is_featured").getAsBoolean())) {
                continue;
            }
            if ("CITY".equals(type) && !text(post, "place_id", "").equals(text(call.user(), "city_place_id", "-"))) {
                continue;
            }
            if ("INTEREST_SPECIFIC".equals(type) && !sharesTopic(post, preference)) {
                continue;
            }
            JsonObject item = new JsonObject();
            item.addProperty("type", "FEED_POST");
            item.add("post", shapePost(call, post));
            items.add(item);
        }
        int page = call.intParam("page", 1);
        JsonArray feed = Call.page(items, page, 1, PAGE_SIZE);
        if (page == 1 && "ALL".equals(type)) {
            List<JsonObject> extras = new ArrayList<>();
            boolean pollsLeft = false;
            for (JsonObject poll : call.store.all("polls")) {
                pollsLeft |= PollRoutes.vote(call, call.userId, poll) == null;
            }
            if (pollsLeft) {
                extras.add(item("RECOMM_POLL"));
            }
            JsonArray meetups = new JsonArray();
            for (JsonObject meetup : call.store.all("meetups")) {
                if (meetups.size() < PAGE_SIZE) {
                    meetups.add(MeetupRoutes.view(call, meetup));
                }
            }
            if (meetups.size() > 0) {
                JsonObject item = item("FEED_MEETUPS");
                item.add("meetups", meetups);
                item.addProperty("show_in_feed", true);
                extras.add(item);
            }
            JsonArray users = new JsonArray();
            for (JsonObject user : call.store.all("users")) {
                if (!user.get("id").getAsString().equals(call.userId) && users.size() < PAGE_SIZE
                        && !Collections.disjoint(interests(user), interests(call.user()))) {
                    JsonObject shaped = shapeUser(call.store, user);
                    shaped.remove("access_token");
                    users.add(shaped);
                }
            }
            if (users.size() > 0) {
                JsonObject item = item("FEED_USERS");
                item.addProperty("user_message", users.size() + (users.size() == 1 ? " person shares" : " people share") + " your interests");
                item.add("users", users);
                extras.add(item);
            }
            // Each after two more posts, or at the end of a shorter page.
            List<JsonElement> placed = new ArrayList<>(feed.asList());
            for (int i = 0; i < extras.size(); i++) {
                placed.add(Math.min(3 * i + 2, placed.size()), extras.get(i));
            }
            feed = new JsonArray();
            placed.forEach(feed::add);
        }
        if (feed.size() > 0 && page * PAGE_SIZE >= items.size()) {
            feed.add(item("FEED_END"));
        }
        JsonObject answer = Call.pass();
        answer.add("feed", feed);
        answer.addProperty("page", page);
        answer.addProperty("items_per_page", PAGE_SIZE);
        return answer;
    }

    static JsonObject item(String type) {
        JsonObject item = new JsonObject();
        item.addProperty("type", type);
        return item;
    }

    /** Questions as the app posts them: PostType.askRecommendation or PostType.question. */
    static boolean isQuestion(JsonObject post) {
        return "ASK_RECOMMENDATION".equals(text(post, "type", "")) || "QUESTION".equals(text(post, "type", ""));
    }

    /** Users other than the caller that the chosen filter keeps: interest, gender, city, online. */
    static Object people(Call call, String interest, int page) {
        JsonObject me = call.user();
        if (me == null) {
            return Call.fail("invalid_session");
        }
        String gender = call.param("gender");
        boolean nearby = "NEARBY".equals(call.param("distance_filter"));
        boolean online = "true".equals(call.param("currently_online"));
        List<JsonObject> users = new ArrayList<>();
        for (JsonObject user : call.store.all("users")) {
            if (user.get("id").getAsString().equals(call.userId)
                    || (gender != null && !"all".equals(gender) && !gender.equals(text(user, "gender", "")))
                    || (nearby && !text(user, "city_place_id", "").equals(text(me, "city_place_id", "-")))
                    || (online && !SocketServer.isOnline(user.get("id").getAsString()))
                    || (interest != null && !interest.isEmpty() && !"-1".equals(interest) && !sharesTopic(user, interest))) {
                continue;
            }
            users.add(shapeUser(call.store, user));
        }
        JsonObject answer = Call.pass();
        answer.add("users", Call.page(users, page, 1, PAGE_SIZE));
        answer.addProperty("page", page);
        return answer;
    }

    static Object notifications(Call call) {
        if (call.user() == null) {
            return Call.fail("invalid_session");
        }
        List<JsonObject> rows = mine(call);
        int unread = 0;
        for (JsonObject row : rows) {
            if (!(row.has("is_read") && row.get("is_read").getAsBoolean())) {
                unread++;
            }
        }
        List<JsonObject> shaped = new ArrayList<>();
        for (JsonObject row : rows) {
            // As the list reads each one: how many it merges, and its text with links marked up.
            JsonObject item = row.deepCopy();
            if (!item.has("count")) {
                item.addProperty("count", 1);
            }
            defaultText(item, "message_text_urlized", text(row, "text", ""));
            shaped.add(item);
        }
        int page = call.intParam("page", 1);
        JsonObject answer = Call.pass();
        answer.add("notifications", Call.page(shaped, page, 1, PAGE_SIZE));
        answer.addProperty("page", page);
        answer.addProperty("unread_notifs", unread);
        return answer;
    }

    static List<JsonObject> mine(Call call) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject row : call.store.all("notifications")) {
            if (row.has("user_id") && row.get("user_id").getAsString().equals(call.userId)) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** Whether row's "people_to_meet" holds one of ids (a repeated field's values joined by commas). */
    static boolean sharesTopic(JsonObject row, String ids) {
        return ids != null && !Collections.disjoint(interests(row), Arrays.asList(ids.split(",")));
    }

    /**
     * The ids in row's "people_to_meet": a list of ids or of objects with "id" (posts), or the ids
     * joined by commas (a user's interests, as set_people_to_meet_option keeps them).
     */
    static List<String> interests(JsonObject row) {
        List<String> ids = new ArrayList<>();
        JsonElement people = row.get("people_to_meet");
        JsonArray list = people != null && people.isJsonArray() ? people.getAsJsonArray() : new JsonArray();
        if (people != null && people.isJsonPrimitive()) {
            for (String id : people.getAsString().split(",")) {
                list.add(id);
            }
        }
        for (JsonElement element : list) {
            String each = element.isJsonObject() ? text(element.getAsJsonObject(), "id", "") : element.getAsString();
            if (!each.isEmpty()) {
                ids.add(each);
            }
        }
        return ids;
    }

    /**
     * The interest (people-to-meet option) as the app reads one: the entry of a stored topic's
     * "people_to_meet" with that id (name, images), with that topic, else the id with a blank name.
     */
    static JsonObject interest(Store store, String id) {
        for (JsonObject topic : store.all("topics")) {
            for (JsonElement each : topic.has("people_to_meet") ? topic.getAsJsonArray("people_to_meet") : new JsonArray()) {
                if (each.isJsonObject() && id.equals(text(each.getAsJsonObject(), "id", ""))) {
                    JsonObject interest = each.getAsJsonObject().deepCopy();
                    JsonObject plain = topic.deepCopy();
                    plain.remove("people_to_meet");
                    interest.add("topic", plain);
                    return interest;
                }
            }
        }
        JsonObject option = new JsonObject();
        option.addProperty("id", id);
        option.addProperty("name", "");
        return option;
    }

    /** A copy of the post with its author as a user object and the fields the feed card reads. */
    static JsonObject shapePost(Call call, JsonObject stored) {
        JsonObject post = PostRoutes.forCaller(call, stored);
        if (isQuestion(post)) {
            // As the cards read a question (PostType.question): its text, under the topic's name.
            post.addProperty("type", "QUESTION");
        }
        JsonElement author = post.get("created_by");
        if (author == null || !author.isJsonObject()) {
            JsonObject row = call.store.get("users", author == null ? null : author.getAsString());
            post.add("created_by", shapeUser(call.store, row == null ? new JsonObject() : row));
        }
        if (!post.has("topic") || !post.get("topic").isJsonObject()) {
            JsonObject topic = new JsonObject();
            topic.addProperty("topic", text(post, "topic", ""));
            post.add("topic", topic);
        }
        for (String key : new String[]{"type", "text", "urlized_text", "title", "image", "preview_image",
                "preview_link", "preview_source", "preview_source_icon", "timestamp", "book_author"}) {
            defaultText(post, key, key.equals("urlized_text") ? text(post, "text", "") : "");
        }
        if (!post.has("people_to_meet")) {
            post.add("people_to_meet", new JsonArray());
        }
        if (!post.has("user_mentions")) {
            post.add("user_mentions", new JsonArray());
        }
        if (!post.has("locations")) {
            post.add("locations", new JsonArray());
        }
        defaultText(post, "privacy", "ALL");
        for (String key : new String[]{"is_saved", "is_video", "is_liked", "is_notification_on"}) {
            if (!post.has(key)) {
                post.addProperty(key, false);
            }
        }
        for (String key : new String[]{"num_comments", "num_likes", "image_width", "image_height"}) {
            if (!post.has(key)) {
                post.addProperty(key, 0);
            }
        }
        return post;
    }

    /** A copy of the user with the fields the people cards read. */
    static JsonObject shapeUser(Store store, JsonObject stored) {
        JsonObject user = stored.deepCopy();
        for (String key : new String[]{"id", "first_name", "last_name", "gender", "profile_picture",
                "profile_picture_large", "status", "education_name", "work_name", "location"}) {
            defaultText(user, key, "");
        }
        for (String key : new String[]{"is_online", "is_verified", "is_status_default"}) {
            if (!user.has(key)) {
                user.addProperty(key, false);
            }
        }
        for (String key : new String[]{"total_likes", "total_thanks", "total_favourites", "percentage_match", "distance"}) {
            if (!user.has(key)) {
                user.addProperty(key, 0);
            }
        }
        // Interests saved as the app sends them (ids joined by commas), as the cards read them.
        if (!user.has("people_to_meet") || user.get("people_to_meet").isJsonPrimitive()) {
            JsonArray people = new JsonArray();
            for (String id : interests(user)) {
                people.add(interest(store, id));
            }
            user.add("people_to_meet", people);
        }
        return user;
    }

    static boolean flag(JsonObject row, String key) {
        return row.has(key) && row.get(key).getAsBoolean();
    }

    static void defaultText(JsonObject row, String key, String fallback) {
        if (!row.has(key) || row.get(key).isJsonNull()) {
            row.addProperty(key, fallback);
        }
    }

    static String text(JsonObject row, String key, String fallback) {
        return row != null && row.has(key) && row.get(key).isJsonPrimitive() ? row.get(key).getAsString() : fallback;
    }
}
