// Part of the local replacement of the app's servers, written for this project: the event and
// place routes of the REST backend (create, edit, delete and read events, RSVP going or not going,
// follow, who goes; a place's details and check-ins).
package com.fenroza.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class EventRoutes {

    private static final String[] FIELDS = {"privacy", "title", "description", "topic_id", "theme_id",
            "start_time", "end_time", "location", "latitude", "longitude", "image_url"};

    private EventRoutes() {
    }

    static void register(RestServer s) {
        s.route("POST", "/app/create_event/", call -> {
            if (call.userId == null) {
                return Call.fail("NOT_LOGGED_IN");
            }
            if (MeetupRoutes.str(paramsOf(call), "title").trim().isEmpty()) {
                return Call.fail("NO_TITLE");
            }
            JsonObject event = paramsOf(call);
            event.addProperty("host_id", call.userId);
            call.store.insert("events", event);
            JsonObject answer = Call.pass();
            answer.addProperty("event_id", event.get("id").getAsString());
            return answer;
        });
        s.route("POST", "/app/edit_event/", call -> {
            JsonObject event = hosted(call);
            if (event == null) {
                return Call.fail("NOT_ALLOWED");
            }
            for (String key : FIELDS) {
                if (call.param(key) != null) {
                    event.addProperty(key, call.param(key));
                }
            }
            return Call.pass();
        });
        s.route("POST", "/app/delete_event/", call -> {
            JsonObject event = hosted(call);
            if (event == null) {
                return Call.fail("NOT_ALLOWED");
            }
            call.store.remove("events", event.get("id").getAsString());
            return Call.pass();
        });
        s.route("GET", "/app/get_single_event/", call -> {
            JsonObject event = call.store.get("events", call.param("event_id"));
            JsonArray events = new JsonArray();
            if (event != null) {
                events.add(view(call, event));
            }
            JsonObject answer = Call.pass();
            answer.add("events", events);
            return answer;
        });
        s.route("POST", "/app/going_to_event/", call -> rsvp(call, "GOING"));
        s.route("POST", "/app/not_going_to_event/", call -> rsvp(call, "NOT_GOING"));
        s.route("POST", "/app/follow_event/", call -> follow(call, true));
        s.route("POST", "/app/unfollow_event/", call -> follow(call, false));
        s.route("GET", "/app/get_users_attending_event/", call -> {
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject row : call.store.all("follows")) {
                if (call.param("event_id").equals(MeetupRoutes.str(row, "event_id")) && "GOING".equals(MeetupRoutes.str(row, "rsvp"))) {
                    JsonObject user = call.store.get("users", MeetupRoutes.str(row, "user_id"));
                    rows.add(user == null ? new JsonObject() : user);
                }
            }
            JsonObject answer = Call.pass();
            answer.add("users", Call.page(rows, call.intParam("page", 1), 1, 20));
            return answer;
        });
        s.route("GET", "/app/get_place_details/", call -> {
            JsonObject place = call.store.get("places", call.param("place_id"));
            JsonArray places = new JsonArray();
            if (place != null) {
                places.add(place.deepCopy());
            }
            JsonObject answer = Call.pass();
            answer.add("places", places);
            return answer;
        });
        s.route("POST", "/app/check_in/", call -> {
            if (call.userId == null) {
                return Call.fail("NOT_LOGGED_IN");
            }
            String placeId = call.param("google_place_id");
            JsonObject place = call.store.get("places", placeId);
            if (place == null) {
                place = new JsonObject();
                place.addProperty("id", placeId);
                place.addProperty("google_id", placeId);
                place.addProperty("name", MeetupRoutes.str(paramsOf(call), "place_name"));
                place.addProperty("type", "BUSINESS");
                place.addProperty("image", "");
                place.add("checked_in", new JsonArray());
                call.store.insert("places", place);
            }
            JsonArray checkedIn = place.getAsJsonArray("checked_in");
            boolean already = false;
            for (int i = 0; i < checkedIn.size(); i++) {
                already |= call.userId.equals(checkedIn.get(i).getAsString());
            }
            if (!already) {
                checkedIn.add(call.userId);
            }
            place.addProperty("num_checked_in", checkedIn.size());
            JsonObject answer = Call.pass();
            answer.addProperty("place_id", placeId);
            answer.addProperty("num_checked_in", checkedIn.size());
            return answer;
        });
    }

    private static JsonObject paramsOf(Call call) {
        JsonObject row = new JsonObject();
        for (java.util.Map.Entry<String, String> param : call.params.entrySet()) {
            row.addProperty(param.getKey(), param.getValue());
        }
        return row;
    }

    private static JsonObject hosted(Call call) {
        JsonObject event = call.store.get("events", call.param("event_id"));
        return event != null && MeetupRoutes.str(event, "host_id").equals(call.userId) ? event : null;
    }

    private static JsonObject follow(Call call, boolean following) {
        JsonObject row = relation(call);
        if (row == null) {
            return Call.fail("NOT_ALLOWED");
        }
        row.addProperty("following", following);
        return Call.pass();
    }

    private static JsonObject rsvp(Call call, String status) {
        JsonObject row = relation(call);
        if (row == null) {
            return Call.fail("NOT_ALLOWED");
        }
        row.addProperty("rsvp", status);
        JsonObject answer = Call.pass();
        answer.addProperty("rsvp_status", status);
        return answer;
    }

    /** The signed-in user's row for the event in "follows" (made on first use). */
    private static JsonObject relation(Call call) {
        String eventId = call.param("event_id");
        if (call.userId == null || call.store.get("events", eventId) == null) {
            return null;
        }
        String id = "e" + eventId + "u" + call.userId;
        JsonObject row = call.store.get("follows", id);
        if (row == null) {
            row = new JsonObject();
            row.addProperty("id", id);
            row.addProperty("event_id", eventId);
            row.addProperty("user_id", call.userId);
            row.addProperty("rsvp", "PENDING");
            row.addProperty("following", true);
            call.store.insert("follows", row);
        }
        return row;
    }

    /** The event as the screens read it (the Event model), for the signed-in user. */
    private static JsonObject view(Call call, JsonObject event) {
        JsonObject v = event.deepCopy();
        String id = event.get("id").getAsString();
        int going = 0;
        for (JsonObject row : call.store.all("follows")) {
            if (id.equals(MeetupRoutes.str(row, "event_id")) && "GOING".equals(MeetupRoutes.str(row, "rsvp"))) {
                going++;
            }
        }
        v.addProperty("going_count", going);
        v.addProperty("comments_count", 0);
        v.addProperty("unique_url", id);
        JsonObject mine = call.store.get("follows", "e" + id + "u" + call.userId);
        v.addProperty("rsvp_status", mine == null ? "PENDING" : MeetupRoutes.str(mine, "rsvp"));
        v.addProperty("is_following", mine != null && mine.get("following").getAsBoolean());
        v.addProperty("can_participate", true);
        JsonObject host = call.store.get("users", MeetupRoutes.str(event, "host_id"));
        JsonObject hostView = host == null ? new JsonObject() : host.deepCopy();
        hostView.addProperty("id", MeetupRoutes.str(event, "host_id"));
        v.add("host", hostView);
        JsonObject topic = new JsonObject();
        topic.addProperty("id", MeetupRoutes.str(event, "topic_id"));
        v.add("topic", topic);
        return v;
    }
}
