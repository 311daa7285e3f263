package com.fenroza.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Part of the local replacement of the app's servers, written for this project: profiles as
 * another user sees them (each other user who opens one is a row of "profile_views"),
 * notify-me ("follows": follower, user), a user's followers and friends
 * (approved chats), also those of their college, reports, the user's own settings ("settings",
 * one row per user id), status, profile pictures, college, work and home town, credits (what each
 * action earns or costs is the row "credits" of "settings"; a user's are counted from the
 * stored actions) and deactivation. Users are rows of "users" (the sign-in routes make them); fields
 * a user never set answer with empty values. Matching of the real backend is not rebuilt: what two
 * users have in common is what both rows hold.
 */
final class ProfileRoutes {

    private ProfileRoutes() {
    }

    static void register(RestServer s) {
        s.route("GET", "/app/user_details/", ProfileRoutes::userDetails);
        s.route("GET", "/app/get_overall_match/", ProfileRoutes::overallMatch);
        s.route("GET", "/app/get_topic_match/", ProfileRoutes::topicMatch);
        s.route("GET", "/app/get_common_user_likes/", call -> {
            JsonObject answer = Call.pass();
            answer.add("likes", common(call, "likes"));
            return answer;
        });
        s.route("GET", "/app/get_common_people_to_meet_options/", call -> {
            JsonObject answer = Call.pass();
            answer.add("people_to_meet", commonInterests(call));
            return answer;
        });
        s.route("GET", "/app/get_common_things/", ProfileRoutes::commonThings);
        s.route("GET", "/app/get_common_user_activities/", call -> activities(call, true));
        s.route("GET", "/app/get_user_posts/", call -> activities(call, false));
        s.route("POST", "/app/add_to_notify_list/", call -> follow(call, true));
        s.route("POST", "/app/remove_from_notify_list/", call -> follow(call, false));
        s.route("GET", "/app/get_favourited_users/", call -> people(call, "user", "follower"));
        s.route("GET", "/app/get_following_users/", call -> people(call, "follower", "user"));
        s.route("GET", "/app/get_user_followers/", call -> listUsers(call, call.param("user_id"), linked(call, "user", "follower", call.param("user_id")), false));
        s.route("GET", "/app/get_user_friends/", call -> listUsers(call, call.userId, friends(call, call.userId), false));
        s.route("GET", "/app/get_college_followers/", call -> listUsers(call, call.param("user_id"), linked(call, "user", "follower", call.param("user_id")), true));
        s.route("GET", "/app/get_college_friends/", call -> listUsers(call, call.param("user_id"), friends(call, call.param("user_id")), true));
        s.route("POST", "/app/report_user/", call -> {
            if (call.userId == null || call.store.get("users", call.param("user_id")) == null) {
                return Call.fail("no_such_user");
            }
            JsonObject report = new JsonObject();
            report.addProperty("reporter", call.userId);
            report.addProperty("user_id", call.param("user_id"));
            report.addProperty("issue_text", call.param("issue_text"));
            call.store.insert("reports", report);
            return Call.pass();
        });
        s.route("GET", "/app/get_user_settings/", call -> {
            JsonObject settings = settings(call);
            if (settings == null) {
                return Call.fail("invalid_session");
            }
            JsonObject answer = Call.pass();
            answer.addProperty("email_notification", settings.get("email_notification").getAsBoolean());
            answer.addProperty("push_notification", settings.get("push_notification").getAsBoolean());
            return answer;
        });
        s.route("POST", "/app/set_user_settings/", call -> {
            JsonObject settings = settings(call);
            String type = call.param("type");
            if (settings == null || type == null || !settings.has(type)) {
                return Call.fail("no_such_setting");
            }
            settings.addProperty(type, !settings.get(type).getAsBoolean());
            return Call.pass();
        });
        s.route("POST", "/app/reset_show_settings_dot_flag/", call -> setUser(call, "show_settings_dot", false));
        s.route("POST", "/app/set_private_mode/", call -> setUser(call, "private_mode", call.param("private_mode")));
        s.route("POST", "/app/allow_anyone_to_message/", call -> setUser(call, "allow_anyone_to_message", call.param("allow_anyone_to_message") == null ? null : Boolean.valueOf(call.param("allow_anyone_to_message"))));
        s.route("POST", "/app/update_friend_requests_per_day/", call -> setUser(call, "num_friend_requests", call.param("num_friend_requests") == null ? null : call.intParam("num_friend_requests", 0)));
        s.route("POST", "/app/set_auto_play/", call -> setUser(call, "auto_play", call.param("auto_play")));
        s.route("POST", "/app/set_website/", call -> setUser(call, "website", call.param("website")));
        s.route("POST", "/app/update_user_status/", call -> setUser(call, "status", call.param("status")));
        s.route("POST", "/app/set_go_offline/", call -> setUser(call, "online_status", call.param("status")));
        s.route("POST", "/app/set_next_destination/", call -> setUser(call, "next_destination", call.param("destination_name")));
        s.route("POST", "/app/set_previous_destination/", call -> setUser(call, "previous_destination", call.param("destination_name")));
        s.route("POST", "/app/deactivate_account/", call -> {
            JsonObject user = call.user();
            if (user == null) {
                return Call.fail("invalid_session");
            }
            user.addProperty("deactivation_feedback", call.param("feedback"));
            // A flag, as a sign-in answers it and the app reads it.
            user.addProperty("is_deactivated", true);
            return Call.pass();
        });
        s.route("GET", "/app/get_user_credits/", call -> {
            JsonObject user = call.user();
            if (user == null) {
                return Call.fail("invalid_session");
            }
            int[] credits = credits(call.store, call.userId);
            JsonObject answer = Call.pass();
            answer.addProperty("credits", credits[0]);
            answer.addProperty("remaining_credits", credits[0] - credits[1]);
            return answer;
        });
        // The credit amounts of each action, as the server's settings row "credits" holds them.
        s.route("GET", "/app/get_credits_config/", call -> {
            JsonObject credits = call.store.get("settings", "credits");
            if (credits == null) {
                return Call.fail("no_credits_config");
            }
            JsonObject answer = credits.deepCopy();
            answer.remove("id");
            answer.addProperty("status", "PASS");
            return answer;
        });
        s.route("GET", "/app/get_profile_pictures/", call -> pictures(call, call.store.get("users", call.param("user_id"))));
        s.route("POST", "/app/upload_profile_pic/", call -> {
            JsonObject user = call.user();
            if (user == null || call.param("image") == null || call.param("image").isEmpty()) {
                return Call.fail("no_image");
            }
            JsonObject picture = new JsonObject();
            picture.addProperty("user", call.userId);
            picture.addProperty("is_default", ownPictures(call, call.userId).isEmpty());
            picture.addProperty("image", call.param("image"));
            call.store.insert("pictures", picture);
            picture.addProperty("profile_picture_large", "/app/pictures/" + picture.get("id").getAsString() + ".jpg");
            return pictures(call, user);
        });
        s.route("POST", "/app/set_default_profile_pic/", call -> {
            for (JsonObject picture : ownPictures(call, call.userId)) {
                picture.addProperty("is_default", picture.get("id").getAsString().equals(call.param("profile_pic_id")));
            }
            return pictures(call, call.user());
        });
        // Fetching the Facebook picture again is not rebuilt: the stored pictures stand.
        s.route("POST", "/app/update_fb_profile_pic/", call -> pictures(call, call.user()));
        s.route("POST", "/app/remove_profile_pic/", call -> {
            JsonObject picture = call.store.get("pictures", call.param("profile_pic_id"));
            if (picture != null && picture.get("user").getAsString().equals(call.userId)) {
                call.store.remove("pictures", call.param("profile_pic_id"));
            }
            return pictures(call, call.user());
        });
        s.route("GET", "/app/search_college/", call -> {
            String query = call.param("q") == null ? "" : call.param("q").toLowerCase();
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject college : call.store.all("colleges")) {
                if (college.get("name").getAsString().toLowerCase().contains(query)) {
                    found.add(college);
                }
            }
            JsonObject answer = Call.pass();
            answer.add("results", Call.page(found, call.intParam("page", 1), 1, 20));
            return answer;
        });
        s.route("POST", "/app/suggest_college/", call -> {
            if (call.param("name") == null || call.param("name").trim().isEmpty()) {
                return Call.fail("no_name");
            }
            JsonObject college = new JsonObject();
            college.addProperty("name", call.param("name").trim());
            college.addProperty("city", call.param("city"));
            college.addProperty("status", "SUGGESTED");
            call.store.insert("colleges", college);
            return Call.pass();
        });
        s.route("POST", "/app/set_user_college/", call -> {
            JsonObject user = call.user();
            if (user == null) {
                return Call.fail("invalid_session");
            }
            String[][] fields = {{"id", "college_id"}, {"college_relation", "college_relation"},
                    {"join_date", "join_date"}, {"end_date", "end_date"}, {"department", "college_dept"}};
            for (String[] field : fields) {
                if (call.param(field[0]) != null) {
                    user.addProperty(field[1], call.param(field[0]));
                }
            }
            return Call.pass();
        });
        s.route("POST", "/app/set_seen_college_info/", call -> setUser(call, "seen_college_info", true));
        s.route("GET", "/app/get_user_college_info/", call -> {
            JsonObject user = call.user();
            if (user == null) {
                return Call.fail("invalid_session");
            }
            JsonObject answer = Call.pass();
            answer.add("college", college(call, user));
            answer.addProperty("college_relation", text(user, "college_relation"));
            answer.addProperty("join_date", text(user, "join_date"));
            answer.addProperty("end_date", text(user, "end_date"));
            answer.addProperty("department", text(user, "college_dept"));
            return answer;
        });
    }

    /** The user asked for, as the signed-in user sees them. */
    private static Object userDetails(Call call) {
        JsonObject user = call.store.get("users", call.param("user_id"));
        if (user == null) {
            return Call.fail("no_such_user");
        }
        String id = user.get("id").getAsString();
        // Another user opening the profile counts once among its views.
        if (call.userId != null && !call.userId.equals(id)) {
            JsonObject seen = new JsonObject();
            seen.addProperty("id", call.userId + "_" + id);
            seen.addProperty("viewer", call.userId);
            seen.addProperty("user", id);
            call.store.insert("profile_views", seen);
        }
        JsonObject view = user.deepCopy();
        view.remove("access_token");
        for (String field : new String[]{"first_name", "last_name", "username", "type", "gender", "age",
                "location", "status", "profile_picture", "website", "college_dept"}) {
            view.addProperty(field, text(user, field));
        }
        // The chat between the two (the chat routes' "chats" row, its id both user ids in numeric
        // order joined by "_") gives the friend status and who blocked it.
        JsonObject chat = call.userId == null ? null : call.store.get("chats", roomId(call.userId, id));
        String chatStatus = chat == null ? "BLANK" : text(chat, "status");
        if ("REQUESTED".equals(chatStatus) && !call.userId.equals(text(chat, "requested_by"))) {
            chatStatus = "REQUEST_RECEIVED";
        }
        view.addProperty("chat_status", chatStatus);
        view.addProperty("blocked_by", text(chat, "blocked_by"));
        view.addProperty("chat_system", "SOCKETIO");
        view.addProperty("is_online", SocketServer.isOnline(id));
        view.addProperty("is_verified", flag(user, "is_verified"));
        view.addProperty("is_profile_pic_private", "ON".equals(text(user, "profile_pic_private")));
        view.addProperty("allow_anyone_to_message", "true".equals(text(user, "allow_anyone_to_message")));
        view.addProperty("popularity", credits(call.store, id)[0]);
        view.addProperty("notify_me", find(call, "follows", "follower", call.userId, "user", id) != null);
        int followers = rows(call.store, "follows", "user", id);
        int following = rows(call.store, "follows", "follower", id);
        view.addProperty("number_of_followers", followers);
        view.addProperty("number_of_following", following);
        view.addProperty("total_favourites_count", followers);
        view.addProperty("total_favourites", String.valueOf(followers));
        int likes = likes(call.store, id, false);
        view.addProperty("total_likes_count", likes);
        view.addProperty("total_likes", String.valueOf(likes));
        view.addProperty("total_thanks", String.valueOf(likes(call.store, id, true)));
        view.addProperty("views", String.valueOf(rows(call.store, "profile_views", "user", id)));
        // Home town, work and education as {"name"}, or {} where the user has none.
        for (String field : new String[]{"hometown", "workplace", "education"}) {
            JsonObject place = new JsonObject();
            if (!text(user, field).isEmpty()) {
                place.addProperty("name", text(user, field));
            }
            view.add(field, place);
        }
        JsonObject college = college(call, user);
        if (!college.get("id").getAsString().isEmpty()) {
            view.add("college", college);
        } else {
            view.remove("college");
        }
        JsonObject answer = Call.pass();
        JsonArray users = new JsonArray();
        users.add(view);
        answer.add("users", users);
        return answer;
    }

    /**
     * The likes on the user's posts and comments; with thanks, only those on their comments on
     * questions (a like that the comment cards call a thank).
     */
    static int likes(Store store, String userId, boolean thanks) {
        int count = 0;
        for (String table : new String[]{"posts", "comments"}) {
            for (JsonObject row : store.all(table)) {
                JsonObject post = table.equals("posts") ? null : store.get("posts", text(row, "post_id"));
                if (row.has("created_by") && PostRoutes.authorOf(row).equals(userId)
                        && (!thanks || post != null && "QUESTION".equals(text(post, "type")))) {
                    count += array(row, "likers").size();
                }
            }
        }
        return count;
    }

    /**
     * The credits that the user earned and spent, at the amounts of the "settings" row "credits":
     * earned by signing up, each like received, each user who entered their referral code and each
     * day they used the app; spent on each chat request sent and each meetup created or joined.
     */
    static int[] credits(Store store, String userId) {
        JsonObject amounts = store.get("settings", "credits");
        amounts = amounts == null ? new JsonObject() : amounts;
        int earned = intField(amounts, "sign_up") + intField(amounts, "like") * likes(store, userId, false)
                + intField(amounts, "invite_friend") * rows(store, "users", "referred_user_id", userId)
                + intField(amounts, "daily_active") * rows(store, "active_days", "user_id", userId);
        int spent = intField(amounts, "chat_request") * rows(store, "chats", "requested_by", userId)
                + intField(amounts, "create_meetup") * rows(store, "meetups", "host_id", userId);
        for (JsonObject request : store.all("requests")) {
            if (userId.equals(text(request, "user_id")) && "APPROVED".equals(text(request, "status"))) {
                spent += intField(amounts, "join_meetup");
            }
        }
        return new int[]{earned, spent};
    }

    /** The number of rows of table whose field holds value. */
    private static int rows(Store store, String table, String field, String value) {
        int count = 0;
        for (JsonObject row : store.all(table)) {
            count += value.equals(text(row, field)) ? 1 : 0;
        }
        return count;
    }

    /** The share of the signed-in user's topics that the other user follows too. */
    private static Object overallMatch(Call call) {
        JsonArray mine = array(call.user(), "topics");
        JsonArray shared = common(call, "topics");
        if (shared.size() == 0) {
            return Call.fail("no_common_topic");
        }
        JsonObject answer = Call.pass();
        answer.addProperty("percentage_match", (float) shared.size() / mine.size());
        answer.add("topic", shared.get(0));
        return answer;
    }

    /**
     * How the signed-in user matches the author of a post: the topics both follow and their share
     * of the user's topics, the people-to-meet options both chose, whether the two are friends
     * (their chat approved) and whether the user gets notified of the author's posts.
     */
    private static Object topicMatch(Call call) {
        String other = call.param("user_id");
        if (call.userId == null || call.store.get("users", other) == null) {
            return Call.fail("no_such_user");
        }
        JsonArray mine = array(call.user(), "topics");
        JsonArray shared = common(call, "topics");
        // The topics both follow and those of the interests both chose, each with the two users'
        // match on its polls.
        JsonArray interests = commonInterests(call);
        List<String> ids = new ArrayList<>();
        for (JsonElement topic : shared) {
            ids.add(text(topic.getAsJsonObject(), "id"));
        }
        for (JsonElement interest : interests) {
            ids.add(interest.getAsJsonObject().has("topic") ? text(interest.getAsJsonObject().getAsJsonObject("topic"), "id") : "");
        }
        JsonArray topics = new JsonArray();
        for (String id : new java.util.LinkedHashSet<>(ids)) {
            JsonObject topic = call.store.get("topics", id);
            if (topic != null) {
                JsonObject view = topic.deepCopy();
                view.remove("people_to_meet");
                Float match = PollRoutes.match(call, call.userId, other, id);
                view.addProperty("percentage_match", match == null ? 0f : match);
                topics.add(view);
            }
        }
        JsonObject answer = Call.pass();
        answer.add("topics", topics);
        answer.addProperty("percentage_match", mine.size() == 0 ? 0f : (float) shared.size() / mine.size());
        answer.addProperty("num_common_pref", interests.size());
        answer.addProperty("is_fenroza_friend", "APPROVED".equals(text(call.store.get("chats", roomId(call.userId, other)), "status")));
        answer.addProperty("notify_me", find(call, "follows", "follower", call.userId, "user", other) != null);
        return answer;
    }

    private static Object commonThings(Call call) {
        JsonObject me = call.user();
        JsonObject other = call.store.get("users", call.param("user_id"));
        if (me == null || other == null) {
            return Call.fail("no_such_user");
        }
        JsonObject answer = Call.pass();
        for (String field : new String[]{"hometown", "workplace"}) {
            if (!text(me, field).isEmpty() && text(me, field).equalsIgnoreCase(text(other, field))) {
                JsonObject thing = new JsonObject();
                thing.addProperty("name", text(me, field));
                answer.add(field, thing);
            }
        }
        if (!text(me, "college_id").isEmpty() && text(me, "college_id").equals(text(other, "college_id"))) {
            answer.add("college", college(call, me));
        }
        return answer;
    }

    /**
     * What user_id did, newest first, as the user's post cards read it: their posts (CREATE_POST),
     * the posts they like (LIKE_POST), their comments on posts (COMMENT_POST) and the meetups they
     * joined (JOIN_MEETUP); with common, the posts and comments where the signed-in user and user_id
     * meet (both like it, or one wrote it and the other likes it), as likes (LIKE_POST,
     * LIKE_POST_COMMENT). Each activity's created_by is user_id; its post and comment carry the
     * caller's liked_by_user.
     */
    private static Object activities(Call call, boolean common) {
        String userId = call.param("user_id");
        if (call.userId == null || call.store.get("users", userId) == null) {
            return Call.fail("no_such_user");
        }
        // Each activity with when it happened, in the store's order of events.
        List<Map.Entry<Long, JsonObject>> rows = new ArrayList<>();
        for (JsonObject post : call.store.all("posts")) {
            long met = common ? met(post, call.userId, userId) : -1;
            long liked = common ? -1 : likedAt(post, userId);
            if (met >= 0) {
                rows.add(new SimpleEntry<>(met, activity(call, "LIKE_POST", userId, post, null)));
            } else if (!common && PostRoutes.authorOf(post).equals(userId)) {
                rows.add(new SimpleEntry<>(post.get("id").getAsLong(), activity(call, "CREATE_POST", userId, post, null)));
            }
            if (liked >= 0) {
                rows.add(new SimpleEntry<>(liked, activity(call, "LIKE_POST", userId, post, null)));
            }
        }
        for (JsonObject comment : call.store.all("comments")) {
            // Meetup comments name no post.
            JsonObject post = call.store.get("posts", text(comment, "post_id"));
            long met = post != null && common ? met(comment, call.userId, userId) : -1;
            if (met >= 0) {
                rows.add(new SimpleEntry<>(met, activity(call, "LIKE_POST_COMMENT", userId, post, comment)));
            } else if (post != null && !common && PostRoutes.authorOf(comment).equals(userId)) {
                rows.add(new SimpleEntry<>(comment.get("id").getAsLong(), activity(call, "COMMENT_POST", userId, post, comment)));
            }
        }
        for (JsonObject request : common ? new ArrayList<JsonObject>() : call.store.all("requests")) {
            JsonObject meetup = call.store.get("meetups", text(request, "meetup_id"));
            if (meetup != null && userId.equals(text(request, "user_id")) && "APPROVED".equals(text(request, "status"))) {
                JsonObject activity = activity(call, "JOIN_MEETUP", userId, null, null);
                JsonObject view = MeetupRoutes.view(call, meetup);
                view.addProperty("is_going", "APPROVED".equals(text(view, "meetup_request_status")));
                activity.add("meetup", view);
                rows.add(new SimpleEntry<>(request.get("status_at").getAsLong(), activity));
            }
        }
        rows.sort((a, b) -> Long.compare(b.getKey(), a.getKey()));
        List<JsonObject> activities = new ArrayList<>();
        for (Map.Entry<Long, JsonObject> row : rows) {
            activities.add(row.getValue());
        }
        int page = call.intParam("page", 1);
        JsonObject answer = Call.pass();
        answer.add("activities", Call.page(activities, page, 1, 10));
        answer.addProperty("page", page);
        return answer;
    }

    private static JsonObject activity(Call call, String type, String userId, JsonObject post, JsonObject comment) {
        JsonObject activity = new JsonObject();
        activity.addProperty("activity_type", type);
        activity.add("created_by", MeetupRoutes.person(call.store, userId));
        if (post != null) {
            activity.add("post", PostRoutes.forCaller(call, post));
        }
        if (comment != null) {
            activity.add("comment", PostRoutes.forCaller(call, comment));
        }
        return activity;
    }

    /** When two users met on a post or comment: the later of their coming to it, or -1 when one never came. */
    private static long met(JsonObject row, String one, String other) {
        long first = cameAt(row, one);
        long second = cameAt(row, other);
        return first < 0 || second < 0 ? -1 : Math.max(first, second);
    }

    /** When the user came to a post or comment: wrote it (its id), else liked it; -1 when neither. */
    private static long cameAt(JsonObject row, String userId) {
        return PostRoutes.authorOf(row).equals(userId) ? row.get("id").getAsLong() : likedAt(row, userId);
    }

    /** When the user liked the post or comment (its like's mark), or -1 when they don't like it. */
    private static long likedAt(JsonObject row, String userId) {
        JsonObject likedAt = row.has("liked_at") ? row.getAsJsonObject("liked_at") : new JsonObject();
        return likedAt.has(userId) ? likedAt.get(userId).getAsLong() : -1;
    }

    private static Object follow(Call call, boolean on) {
        String userId = call.param("user_id");
        if (call.userId == null || call.store.get("users", userId) == null) {
            return Call.fail("no_such_user");
        }
        JsonObject row = find(call, "follows", "follower", call.userId, "user", userId);
        if (on && row == null) {
            row = new JsonObject();
            row.addProperty("follower", call.userId);
            row.addProperty("user", userId);
            call.store.insert("follows", row);
            Notifications.add(call, userId, "FOLLOW", "started following you", null, null, null);
        } else if (!on && row != null) {
            call.store.remove("follows", row.get("id").getAsString());
        }
        return Call.pass();
    }

    /** Users on the other side of the follows whose key field is user_id, a page of 20. */
    private static Object people(Call call, String key, String other) {
        List<JsonObject> users = new ArrayList<>();
        for (String id : linked(call, key, other, call.param("user_id"))) {
            if (call.store.get("users", id) != null) {
                users.add(ChatRoutes.userJson(call.store, id));
            }
        }
        JsonObject answer = Call.pass();
        answer.add("users", Call.page(users, call.intParam("page", 1), 1, 20));
        return answer;
    }

    /**
     * The ids in the column other of the "follows" rows whose column key is userId: with key
     * "user" and other "follower", the users who follow (notify-me) userId.
     */
    private static List<String> linked(Call call, String key, String other, String userId) {
        List<String> ids = new ArrayList<>();
        for (JsonObject row : call.store.all("follows")) {
            if (row.get(key).getAsString().equals(userId)) {
                ids.add(row.get(other).getAsString());
            }
        }
        return ids;
    }

    /** The ids of userId's friends: the other users of their approved chats. */
    private static List<String> friends(Call call, String userId) {
        List<String> ids = new ArrayList<>();
        for (JsonObject chat : ChatRoutes.chatsOf(call.store, userId)) {
            ids.add(ChatRoutes.other(chat, userId));
        }
        return ids;
    }

    /**
     * A page of 20 of the users ids names, with the page and their total; with sameCollege only
     * those of the college of the user whose list it is.
     */
    private static Object listUsers(Call call, String ownerId, List<String> ids, boolean sameCollege) {
        JsonObject owner = call.store.get("users", ownerId);
        if (call.userId == null || owner == null) {
            return Call.fail("no_such_user");
        }
        List<JsonObject> users = new ArrayList<>();
        for (String id : ids) {
            JsonObject user = call.store.get("users", id);
            if (user != null && (!sameCollege || !text(owner, "college_id").isEmpty()
                    && text(owner, "college_id").equals(text(user, "college_id")))) {
                users.add(ChatRoutes.userJson(call.store, id));
            }
        }
        int page = call.intParam("page", 1);
        JsonObject answer = Call.pass();
        answer.add("users", Call.page(users, page, 1, 20));
        answer.addProperty("page", page);
        answer.addProperty("total_users", users.size());
        return answer;
    }

    /** The signed-in user's settings row, made with both notifications on; null before sign-in. */
    private static JsonObject settings(Call call) {
        if (call.userId == null) {
            return null;
        }
        JsonObject settings = call.store.get("settings", call.userId);
        if (settings == null) {
            settings = new JsonObject();
            settings.addProperty("id", call.userId);
            settings.addProperty("email_notification", true);
            settings.addProperty("push_notification", true);
            call.store.insert("settings", settings);
        }
        return settings;
    }

    /** Sets one field of the signed-in user, in the type that the app reads it in (a flag, a number or text). */
    private static Object setUser(Call call, String field, Object value) {
        JsonObject user = call.user();
        if (user == null) {
            return Call.fail("invalid_session");
        }
        if (value == null) {
            return Call.fail("no_" + field);
        }
        AccountRoutes.set(user, field, value);
        return Call.pass();
    }

    private static Object pictures(Call call, JsonObject user) {
        if (user == null) {
            return Call.fail("no_such_user");
        }
        JsonArray pictures = new JsonArray();
        for (JsonObject picture : ownPictures(call, user.get("id").getAsString())) {
            JsonObject view = new JsonObject();
            view.addProperty("id", picture.get("id").getAsString());
            view.addProperty("profile_picture_large", "/app/pictures/" + picture.get("id").getAsString() + ".jpg");
            view.add("profile_picture", view.get("profile_picture_large"));
            view.addProperty("is_default", picture.get("is_default").getAsBoolean());
            view.addProperty("is_facebook_dp", false);
            view.addProperty("is_insta_dp", false);
            view.addProperty("is_google_dp", false);
            pictures.add(view);
        }
        JsonObject answer = Call.pass();
        answer.add("profile_pictures", pictures);
        return answer;
    }

    private static List<JsonObject> ownPictures(Call call, String userId) {
        List<JsonObject> own = new ArrayList<>();
        for (JsonObject picture : call.store.all("pictures")) {
            if (picture.get("user").getAsString().equals(userId)) {
                own.add(0, picture);
            }
        }
        return own;
    }

    /** The user's college ({"id", "name", "status"}), with empty values when there is none. */
    private static JsonObject college(Call call, JsonObject user) {
        JsonObject college = call.store.get("colleges", text(user, "college_id"));
        JsonObject view = new JsonObject();
        view.addProperty("id", college == null ? "" : college.get("id").getAsString());
        view.addProperty("name", college == null ? "" : text(college, "name"));
        view.addProperty("status", college == null ? "" : text(college, "status"));
        return view;
    }

    /** The entries (by "id") of the signed-in user's array field that the other user holds too. */
    private static JsonArray common(Call call, String field) {
        JsonArray theirs = array(call.store.get("users", call.param("user_id")), field);
        JsonArray shared = new JsonArray();
        for (JsonElement entry : array(call.user(), field)) {
            if (contains(theirs, entry.getAsJsonObject().get("id").getAsString())) {
                shared.add(entry.deepCopy());
            }
        }
        return shared;
    }

    /** The interests (people-to-meet ids) that the signed-in user shares with user_id, as the app reads one. */
    private static JsonArray commonInterests(Call call) {
        JsonArray shared = new JsonArray();
        JsonObject other = call.store.get("users", call.param("user_id"));
        List<String> theirs = other == null ? new ArrayList<String>() : FeedRoutes.interests(other);
        for (String id : call.user() == null ? new ArrayList<String>() : FeedRoutes.interests(call.user())) {
            if (theirs.contains(id)) {
                shared.add(FeedRoutes.interest(call.store, id));
            }
        }
        return shared;
    }

    private static boolean contains(JsonArray entries, String id) {
        for (JsonElement entry : entries) {
            if (entry.getAsJsonObject().get("id").getAsString().equals(id)) {
                return true;
            }
        }
        return false;
    }

    private static JsonArray array(JsonObject row, String field) {
        return row != null && row.has(field) && row.get(field).isJsonArray() ? row.getAsJsonArray(field) : new JsonArray();
    }

    private static JsonObject find(Call call, String table, String key1, String value1, String key2, String value2) {
        for (JsonObject row : call.store.all(table)) {
            if (row.get(key1).getAsString().equals(value1) && row.get(key2).getAsString().equals(value2)) {
                return row;
            }
        }
        return null;
    }

    private static String roomId(String a, String b) {
        int order;
        try {
            order = Long.compare(Long.parseLong(a), Long.parseLong(b));
        } catch (NumberFormatException e) {
            order = a.compareTo(b);
        }
        return order <= 0 ? a + "_" + b : b + "_" + a;
    }

    private static String text(JsonObject row, String field) {
        return row != null && row.has(field) && !row.get(field).isJsonNull() ? row.get(field).getAsString() : "";
    }

    private static boolean flag(JsonObject row, String field) {
        return row.has(field) && !row.get(field).isJsonNull() && row.get(field).getAsBoolean();
    }

    private static int intField(JsonObject row, String field) {
        return row.has(field) && !row.get(field).isJsonNull() ? row.get(field).getAsInt() : 0;
    }
}
