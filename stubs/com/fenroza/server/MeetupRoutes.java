// Part of the local replacement of the app's servers, written for this project: the meetup routes
// of the REST backend (who may create, create, edit, read, comments, join requests and their answers,
// who goes, reports).
package com.fenroza.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

final class MeetupRoutes {

    /** The kinds of activity a meetup can be about: the server's catalogue, not user data. */
    private static final String[] ACTIVITIES = {"coffee", "food", "drinks", "walk", "sports", "movie"};

    private MeetupRoutes() {
    }

    static void register(RestServer s) {
        s.route("GET", "/app/get_all_activities/", call -> {
            JsonArray activities = new JsonArray();
            for (String id : ACTIVITIES) {
                JsonObject activity = new JsonObject();
                activity.addProperty("id", id);
                activity.addProperty("icon_colored", "");
                activities.add(activity);
            }
            JsonObject answer = Call.pass();
            answer.add("activities", activities);
            return answer;
        });
        // Eligibility from the thanks and likes that the user's posts and comments got (the totals
        // their profile shows).
        s.route("GET", "/app/can_create_meetup/", call -> {
            JsonObject user = call.user();
            if (user == null) {
                return Call.fail("NOT_LOGGED_IN");
            }
            // The rule is the "settings" row "meetups" (num_thanks_required, num_likes_required);
            // without one, anyone signed in may create.
            JsonObject rule = call.store.get("settings", "meetups");
            if (rule == null || ProfileRoutes.likes(call.store, call.userId, true) >= count(rule, "num_thanks_required")
                    || ProfileRoutes.likes(call.store, call.userId, false) >= count(rule, "num_likes_required")) {
                return Call.pass();
            }
            JsonObject answer = Call.fail("NOT_ENOUGH_THANKS_LIKES");
            answer.addProperty("reason", "NOT_ENOUGH_THANKS_LIKES");
            answer.addProperty("num_thanks_required", count(rule, "num_thanks_required"));
            answer.addProperty("num_likes_required", count(rule, "num_likes_required"));
            return answer;
        });
        s.route("POST", "/app/create_meetup/", call -> {
            if (call.userId == null) {
                return Call.fail("NOT_LOGGED_IN");
            }
            JsonObject meetup = new JsonObject();
            meetup.addProperty("host_id", call.userId);
            meetup.addProperty("created", now());
            fill(meetup, call);
            call.store.insert("meetups", meetup);
            JsonObject answer = Call.pass();
            answer.addProperty("meetup_id", meetup.get("id").getAsString());
            return answer;
        });
        s.route("POST", "/app/edit_meetup/", call -> {
            JsonObject meetup = call.store.get("meetups", call.param("meetup_id"));
            if (meetup == null || !meetup.get("host_id").getAsString().equals(call.userId)) {
                return Call.fail("NOT_ALLOWED");
            }
            fill(meetup, call);
            JsonObject answer = Call.pass();
            answer.addProperty("meetup_id", meetup.get("id").getAsString());
            return answer;
        });
        s.route("POST", "/app/delete_meetup/", call -> {
            JsonObject meetup = call.store.get("meetups", call.param("meetup_id"));
            if (meetup == null || !meetup.get("host_id").getAsString().equals(call.userId)) {
                return Call.fail("NOT_ALLOWED");
            }
            call.store.remove("meetups", meetup.get("id").getAsString());
            return Call.pass();
        });
        s.route("GET", "/app/get_single_meetup/", call -> {
            JsonObject meetup = call.store.get("meetups", call.param("meetup_id"));
            JsonArray meetups = new JsonArray();
            if (meetup != null) {
                meetups.add(view(call, meetup));
            }
            JsonObject answer = Call.pass();
            answer.add("meetups", meetups);
            return answer;
        });
        s.route("GET", "/app/get_meetups/", call -> {
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject meetup : call.store.all("meetups")) {
                rows.add(view(call, meetup));
            }
            JsonObject answer = Call.pass();
            answer.add("meetups", Call.page(rows, call.intParam("page", 1), 1, 20));
            answer.addProperty("has_next_page", rows.size() > call.intParam("page", 1) * 20);
            answer.addProperty("page", call.intParam("page", 1));
            answer.addProperty("items_per_page", 20);
            return answer;
        });
        s.route("POST", "/app/join_meetup/", call -> request(call, "REQUESTED"));
        s.route("POST", "/app/request_join_meetup/", call -> request(call, "APPROVED"));
        s.route("POST", "/app/approve_meetup_request/", call -> answerRequest(call, "APPROVED"));
        s.route("POST", "/app/reject_meetup_request/", call -> answerRequest(call, "REJECT"));
        s.route("POST", "/app/remove_meetup_user/", call -> answerRequest(call, "REVOKED"));
        s.route("POST", "/app/leave_meetup/", call -> {
            JsonObject row = call.store.get("requests", requestId(call.param("meetup_id"), call.userId));
            if (row == null) {
                return Call.fail("NOT_JOINED");
            }
            call.store.remove("requests", row.get("id").getAsString());
            return Call.pass();
        });
        s.route("POST", "/app/stop_meetup_requests/", call -> hide(call, true));
        s.route("POST", "/app/start_meetup_requests/", call -> hide(call, false));
        s.route("POST", "/app/report_meetup/", call -> call.store.get("meetups", call.param("meetup_id")) == null
                ? Call.fail("NOT_FOUND") : PostRoutes.report(call, "MEETUP", call.param("meetup_id")));
        s.route("GET", "/app/users_requested_to_meetup/", call -> users(call, false));
        s.route("GET", "/app/users_going_to_meetup/", call -> users(call, true));
        s.route("GET", "/app/get_meetup_comments/", call -> {
            String meetupId = call.param("meetup_id");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject comment : call.store.all("comments")) {
                if (meetupId.equals(str(comment, "meetup_id"))) {
                    rows.add(comment);
                }
            }
            int page = call.intParam("page", 1);
            JsonObject answer = Call.pass();
            answer.addProperty("page", page);
            answer.addProperty("has_next_page", rows.size() > page * 20);
            // Page 1 holds the newest comments; each page lists its comments oldest first.
            JsonArray comments = Call.page(rows, page, 1, 20);
            JsonArray ordered = new JsonArray();
            for (int i = comments.size() - 1; i >= 0; i--) {
                ordered.add(comments.get(i));
            }
            answer.add("meetup_comments", ordered);
            return answer;
        });
        s.route("POST", "/app/create_meetup_comment/", call -> {
            JsonObject user = call.user();
            if (user == null || call.store.get("meetups", call.param("meetup_id")) == null) {
                return Call.fail("NOT_ALLOWED");
            }
            JsonObject comment = new JsonObject();
            comment.addProperty("meetup_id", call.param("meetup_id"));
            comment.addProperty("text", call.param("text"));
            comment.addProperty("timestamp", now());
            comment.add("created_by", person(call.store, call.userId));
            comment.add("user_mentions", PostRoutes.mentions(call.param("user_mentions")));
            call.store.insert("comments", comment);
            Notifications.add(call, str(call.store.get("meetups", call.param("meetup_id")), "host_id"), "MEETUP_COMMENT", "commented on your meetup", null, comment, null);
            Notifications.mentioned(call, comment.getAsJsonArray("user_mentions"), "USER_MENTIONS_IN_MEETUP_COMMENT", "mentioned you in a comment on a meetup", null, comment, null);
            JsonObject answer = Call.pass();
            answer.add("meetup_comment", comment.deepCopy());
            return answer;
        });
    }

    private static void fill(JsonObject meetup, Call call) {
        for (String key : new String[]{"title", "text", "topic_id", "activity_id", "post_type", "image_url", "lat", "long"}) {
            meetup.addProperty(key, call.param(key) == null ? "" : call.param(key));
        }
        meetup.add("people_to_meet", PostRoutes.peopleToMeet(call));
        // Each tagged place as sent: "placeId:TYPE:name".
        JsonArray locations = new JsonArray();
        for (String tag : PostRoutes.value(call, "locations").split(",")) {
            String[] parts = tag.split(":", 3);
            if (parts.length == 3) {
                JsonObject place = new JsonObject();
                place.addProperty("id", parts[0]);
                place.addProperty("type", parts[1]);
                place.addProperty("name", parts[2]);
                locations.add(place);
            }
        }
        meetup.add("locations", locations);
    }

    /** The meetup as the screens read it, for the signed-in user. */
    static JsonObject view(Call call, JsonObject meetup) {
        String id = meetup.get("id").getAsString();
        JsonObject v = new JsonObject();
        v.addProperty("id", id);
        v.addProperty("title", str(meetup, "title"));
        v.addProperty("text", str(meetup, "text"));
        v.addProperty("urlized_text", str(meetup, "text"));
        v.addProperty("image", str(meetup, "image_url"));
        v.addProperty("preview_image", "");
        v.addProperty("timestamp", str(meetup, "created"));
        v.addProperty("start_time", str(meetup, "created"));
        v.addProperty("end_time", str(meetup, "created"));
        v.addProperty("unique_url", id);
        v.addProperty("is_online", false);
        v.addProperty("is_expired", false);
        v.addProperty("is_hidden", meetup.has("is_hidden") && meetup.get("is_hidden").getAsBoolean());
        v.addProperty("user_messaging_header", "");
        v.add("created_by", person(call.store, str(meetup, "host_id")));
        JsonObject topic = call.store.get("topics", str(meetup, "topic_id"));
        topic = topic == null ? new JsonObject() : topic.deepCopy();
        topic.addProperty("id", str(meetup, "topic_id"));
        v.add("topic", topic);
        v.add("people_to_meet", meetup.has("people_to_meet") ? meetup.get("people_to_meet").deepCopy() : new JsonArray());
        v.add("locations", meetup.has("locations") ? meetup.get("locations").deepCopy() : new JsonArray());
        v.addProperty("lat", str(meetup, "lat").isEmpty() ? 0 : Double.parseDouble(str(meetup, "lat")));
        v.addProperty("long", str(meetup, "long").isEmpty() ? 0 : Double.parseDouble(str(meetup, "long")));
        JsonObject activity = new JsonObject();
        activity.addProperty("id", str(meetup, "activity_id"));
        activity.addProperty("icon_colored", "");
        v.add("post_activity", activity);
        int pending = 0;
        JsonArray going = new JsonArray();
        for (JsonObject request : call.store.all("requests")) {
            if (id.equals(str(request, "meetup_id"))) {
                if ("APPROVED".equals(str(request, "status"))) {
                    going.add(person(call.store, str(request, "user_id")));
                } else if ("REQUESTED".equals(str(request, "status"))) {
                    pending++;
                }
            }
        }
        v.addProperty("pending_requests_count", pending);
        v.addProperty("approved_requests_count", going.size());
        v.addProperty("num_going", going.size());
        v.add("users_going", going);
        int comments = 0;
        for (JsonObject comment : call.store.all("comments")) {
            if (id.equals(str(comment, "meetup_id"))) {
                comments++;
            }
        }
        v.addProperty("num_comments", comments);
        JsonObject mine = call.store.get("requests", requestId(id, call.userId));
        // The host needs no request: the host is in the meetup.
        boolean host = str(meetup, "host_id").equals(call.userId);
        v.addProperty("meetup_request_status", host ? "APPROVED" : mine == null ? "" : str(mine, "status"));
        return v;
    }

    private static Object request(Call call, String status) {
        String meetupId = call.param("meetup_id");
        JsonObject meetup = call.store.get("meetups", meetupId);
        if (call.userId == null || meetup == null) {
            return Call.fail("NOT_ALLOWED");
        }
        if (meetup.has("is_hidden") && meetup.get("is_hidden").getAsBoolean()) {
            return Call.fail("REQUESTS_STOPPED");
        }
        JsonObject row = call.store.get("requests", requestId(meetupId, call.userId));
        if (row == null) {
            row = new JsonObject();
            row.addProperty("id", requestId(meetupId, call.userId));
            row.addProperty("meetup_id", meetupId);
            row.addProperty("user_id", call.userId);
            row.addProperty("status", status);
            row.addProperty("status_at", call.store.nextId());
            call.store.insert("requests", row);
            Notifications.add(call, str(meetup, "host_id"), "APPROVED".equals(status) ? "MEETUP_JOIN" : "MEETUP_JOIN_REQUEST", "APPROVED".equals(status) ? "joined your meetup" : "asked to join your meetup", null, null, meetup);
        }
        JsonObject answer = Call.pass();
        answer.addProperty("meetup_request_status", str(row, "status"));
        return answer;
    }

    /** The host answers a user's request: approve, reject or remove. */
    private static Object answerRequest(Call call, String status) {
        String meetupId = call.param("meetup_id");
        JsonObject meetup = call.store.get("meetups", meetupId);
        JsonObject row = call.store.get("requests", requestId(meetupId, call.param("user_id")));
        if (meetup == null || row == null || !str(meetup, "host_id").equals(call.userId)) {
            return Call.fail("NOT_ALLOWED");
        }
        row.addProperty("status", status);
        // When the status was set (the store's next id then), as what a user did is ordered.
        row.addProperty("status_at", call.store.nextId());
        if ("APPROVED".equals(status)) {
            Notifications.add(call, call.param("user_id"), "MEETUP_JOIN_APPROVE", "let you join their meetup", null, null, meetup);
        }
        JsonObject answer = Call.pass();
        answer.addProperty("meetup_request_status", status);
        return answer;
    }

    private static Object hide(Call call, boolean hidden) {
        JsonObject meetup = call.store.get("meetups", call.param("meetup_id"));
        if (meetup == null || !str(meetup, "host_id").equals(call.userId)) {
            return Call.fail("NOT_ALLOWED");
        }
        meetup.addProperty("is_hidden", hidden);
        return Call.pass();
    }

    /** The users who asked to join (with their request status), or only those approved. */
    private static Object users(Call call, boolean approvedOnly) {
        String meetupId = call.param("meetup_id");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject request : call.store.all("requests")) {
            if (!meetupId.equals(str(request, "meetup_id"))
                    || "REJECT".equals(str(request, "status")) || "REVOKED".equals(str(request, "status"))
                    || (approvedOnly && !"APPROVED".equals(str(request, "status")))) {
                continue;
            }
            JsonObject user = person(call.store, str(request, "user_id"));
            user.addProperty("meetup_request_status", str(request, "status"));
            user.addProperty("percentage_match", 0);
            rows.add(user);
        }
        JsonObject answer = Call.pass();
        answer.add("users", Call.page(rows, call.intParam("page", 1), 1, 20));
        answer.addProperty("page", call.intParam("page", 1));
        return answer;
    }

    private static String requestId(String meetupId, String userId) {
        return "m" + meetupId + "u" + userId;
    }

    /** A user as the app's User reads one: the stored row, with each field it reads (blank when never set). */
    static JsonObject person(Store store, String id) {
        JsonObject stored = store.get("users", id);
        JsonObject user = stored == null ? new JsonObject() : stored.deepCopy();
        user.remove("access_token");
        user.addProperty("id", id);
        for (String key : new String[]{"first_name", "last_name", "username", "gender", "age", "location", "profile_picture", "type"}) {
            user.addProperty(key, str(user, key));
        }
        return user;
    }

    private static int count(JsonObject row, String key) {
        return str(row, key).isEmpty() ? 0 : row.get(key).getAsInt();
    }

    static String str(JsonObject row, String key) {
        return row.has(key) && !row.get(key).isJsonNull() ? row.get(key).getAsString() : "";
    }

    /** Now, in the server's date form (UTC). */
    static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
