// Part of the local replacement of the app's servers, written for this project: the event and
// place routes of the REST backend (create, edit, delete and read events, RSVP going or not going,
// follow, who goes, invitations, comments (edit, delete, like), the album and its reports; a
// place's details, check-ins, who is there, its conversation and its events; an interest's theme photos; the places near a point and places by name, as Google's nearby
// search, autocomplete and details answer, with a place made from the words typed; a placeholder
// for a static map).
package com.fenroza.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import com.google.firebase.database.FirebaseDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

final class EventRoutes {

    /** Metres: an event sent with coordinates this close to a place is at that place. */
    static final int PLACE_RADIUS = 100;

    private static final String[] FIELDS = {"privacy", "title", "description", "topic_id", "theme_id",
            "start_time", "end_time", "location", "latitude", "longitude", "image_url"};

    private EventRoutes() {
    }

    static void register(RestServer s) {
        s.route("POST", "/app/create_event/", call -> {
            if (call.userId == null) {
                return Call.fail("NOT_LOGGED_IN");
            }
            JsonObject event = paramsOf(call);
            event.addProperty("host_id", call.userId);
            serverDates(event);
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
            serverDates(event);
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
            for (JsonObject row : call.store.all("event_follows")) {
                if (call.param("event_id").equals(MeetupRoutes.str(row, "event_id")) && "GOING".equals(MeetupRoutes.str(row, "rsvp"))) {
                    rows.add(MeetupRoutes.person(call.store, MeetupRoutes.str(row, "user_id")));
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
        // A static map of a place: a map renderer is not rebuilt, so a plain placeholder PNG of
        // the asked "size" ("WxH").
        s.route("GET", "/maps/api/staticmap", call -> {
            // Only "size" is read here. Google's Static Maps draws the requested area from centre,
            // zoom and markers; this stub ignores those and the key, so every map of one size
            // comes back as the same one-colour image.
            String[] size = String.valueOf(call.param("size")).split("x");
            java.awt.image.BufferedImage map = new java.awt.image.BufferedImage(Integer.parseInt(size[0]),
                    Integer.parseInt(size[1]), java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D paint = map.createGraphics();
            paint.setColor(new java.awt.Color(0xCFE3C8));
            paint.fillRect(0, 0, map.getWidth(), map.getHeight());
            paint.dispose();
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(map, "png", png);
            return png.toByteArray();
        });
        // Google's nearby search, over the places that carry a location: those of the asked
        // category ("type") within "radius" metres of "location" ("lat,lng").
        s.route("GET", "/maps/api/place/nearbysearch/json", call -> {
            // The key parameter is never checked here, whereas Google refuses a request without a
            // valid key with REQUEST_DENIED. A missing "radius" counts as 0 metres here, so only
            // places at exactly the sent point match, while Google requires a radius unless
            // results are ranked by distance.
            String[] at = call.param("location").split(",");
            double lat = Double.parseDouble(at[0]);
            double lng = Double.parseDouble(at[1]);
            JsonArray results = new JsonArray();
            for (JsonObject place : call.store.all("places")) {
                // Google matches "type" against the several types a place carries. Here it must
                // equal the single stored "category" string exactly, and places without "lat" are
                // never found.
                if (place.has("lat") && call.param("type").equals(MeetupRoutes.str(place, "category"))
                        && metres(lat, lng, place.get("lat").getAsDouble(), place.get("lng").getAsDouble()) <= call.intParam("radius", 0)) {
                    JsonObject result = new JsonObject();
                    result.addProperty("place_id", MeetupRoutes.str(place, "google_id"));
                    result.addProperty("name", MeetupRoutes.str(place, "name"));
                    result.addProperty("vicinity", MeetupRoutes.str(place, "vicinity"));
                    result.add("geometry", geometry(place));
                    results.add(result);
                }
            }
            // Google ranks nearby results by prominence, gives at most 20 a page and adds a
            // next_page_token for more. Here every match comes in one list, in store order, with
            // no token. Each result carries only place_id, name, vicinity and geometry, fewer
            // fields than Google's results.
            JsonObject answer = new JsonObject();
            answer.add("results", results);
            // Only OK or ZERO_RESULTS is ever set here, while Google can also answer
            // INVALID_REQUEST, OVER_QUERY_LIMIT or REQUEST_DENIED.
            answer.addProperty("status", results.size() == 0 ? "ZERO_RESULTS" : "OK");
            return answer;
        });
        // Google's place autocomplete and details, over the same stored places: a prediction for
        // each place whose name or vicinity holds the typed "input" (with "types" (cities), only
        // the places whose category is "locality"), and a place's location by the prediction's
        // "reference".
        s.route("GET", "/maps/api/place/autocomplete/json", call -> {
            JsonArray predictions = new JsonArray();
            for (JsonObject place : call.store.all("places")) {
                String description = MeetupRoutes.str(place, "name") + ", " + MeetupRoutes.str(place, "vicinity");
                // A place matches when the typed text occurs anywhere in "name, vicinity",
                // ignoring case. With "(cities)", only places whose category is "locality" pass
                // here, whereas Google also lets some other administrative areas through for that
                // filter.
                if (place.has("lat") && description.toLowerCase().contains(call.param("input").toLowerCase())
                        && (!"(cities)".equals(call.param("types")) || "locality".equals(MeetupRoutes.str(place, "category")))) {
                    JsonObject prediction = new JsonObject();
                    prediction.addProperty("description", description);
                    prediction.addProperty("id", MeetupRoutes.str(place, "id"));
                    prediction.addProperty("place_id", MeetupRoutes.str(place, "google_id"));
                    prediction.addProperty("reference", MeetupRoutes.str(place, "google_id"));
                    JsonObject formatting = new JsonObject();
                    formatting.addProperty("main_text", MeetupRoutes.str(place, "name"));
                    formatting.addProperty("secondary_text", MeetupRoutes.str(place, "vicinity"));
                    prediction.add("structured_formatting", formatting);
                    predictions.add(prediction);
                }
            }
            // And the place made from the words typed (SearchRoutes), at the "location" sent, if any.
            String typed = call.param("input").trim();
            // Google's autocomplete only predicts places it knows and never echoes the raw input
            // as a prediction of its own. Here any non-blank input adds one more prediction built
            // from the typed words, with "location", when sent, kept after "@" in its id.
            if (!typed.isEmpty()) {
                String id = SearchRoutes.made(typed) + (call.param("location") == null ? "" : "@" + call.param("location"));
                JsonObject prediction = new JsonObject();
                prediction.addProperty("description", typed);
                prediction.addProperty("id", id);
                prediction.addProperty("place_id", id);
                prediction.addProperty("reference", id);
                JsonObject formatting = new JsonObject();
                formatting.addProperty("main_text", typed);
                formatting.addProperty("secondary_text", "");
                prediction.add("structured_formatting", formatting);
                predictions.add(prediction);
            }
            // Google's autocomplete answer always carries a "status" and gives each prediction
            // terms, types and matched_substrings. This answer has only "predictions", each with
            // description, ids, reference and structured_formatting.
            JsonObject answer = new JsonObject();
            answer.add("predictions", predictions);
            return answer;
        });
        s.route("GET", "/maps/api/place/details/json", call -> {
            JsonObject answer = new JsonObject();
            for (JsonObject place : call.store.all("places")) {
                // Only "reference" is looked up here, while Google's Details call takes
                // "place_id". If several stored places share the same google_id, each match
                // replaces the previous "result", so the last one in store order wins. The result
                // holds just geometry and formatted_address, far fewer fields than Google returns.
                if (place.has("lat") && call.param("reference").equals(MeetupRoutes.str(place, "google_id"))) {
                    JsonObject result = new JsonObject();
                    result.add("geometry", geometry(place));
                    result.addProperty("formatted_address", MeetupRoutes.str(place, "name") + ", " + MeetupRoutes.str(place, "vicinity"));
                    answer.add("result", result);
                }
            }
            // A place made from typed words: named by them, at the point sent with them, if any.
            String[] made = String.valueOf(call.param("reference")).split("@");
            // The "@" split undoes the id built by autocomplete. For "<made>@12.5,-3.25", made[0]
            // is handed to SearchRoutes.words and made[1] gives lat 12.5 and lng -3.25. With no
            // "@", the result has only a formatted_address and no geometry.
            String typed = SearchRoutes.words(made[0]);
            if (typed != null) {
                JsonObject result = new JsonObject();
                result.addProperty("formatted_address", typed);
                if (made.length > 1) {
                    JsonObject place = new JsonObject();
                    place.addProperty("lat", Double.parseDouble(made[1].split(",")[0]));
                    place.addProperty("lng", Double.parseDouble(made[1].split(",")[1]));
                    result.add("geometry", geometry(place));
                }
                answer.add("result", result);
            }
            // Only OK or NOT_FOUND is set here, while Google can also answer INVALID_REQUEST or
            // REQUEST_DENIED, for instance when the key is missing.
            answer.addProperty("status", answer.has("result") ? "OK" : "NOT_FOUND");
            return answer;
        });
        // An interest's theme photos for event posters: "themes" rows with topic_id and image.
        s.route("GET", "/app/get_themes/", call -> {
            JsonObject answer = Call.pass();
            answer.add("themes", themes(call));
            return answer;
        });
        s.route("GET", "/app/get_random_theme/", call -> {
            JsonArray themes = themes(call);
            if (themes.size() == 0) {
                return Call.fail("no_themes");
            }
            JsonArray one = new JsonArray();
            one.add(themes.get(new java.util.Random().nextInt(themes.size())));
            JsonObject answer = Call.pass();
            answer.add("themes", one);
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
            JsonObject checkin = new JsonObject();
            checkin.addProperty("id", checkinId(placeId, call.userId));
            checkin.addProperty("place_id", placeId);
            checkin.addProperty("user_id", call.userId);
            checkin.addProperty("timestamp", PostRoutes.now());
            call.store.remove("checkins", checkinId(placeId, call.userId));
            call.store.insert("checkins", checkin);
            JsonObject answer = Call.pass();
            answer.addProperty("place_id", placeId);
            answer.addProperty("num_checked_in", checkedIn.size());
            return answer;
        });
        s.route("POST", "/app/check_out/", call -> {
            JsonObject place = call.store.get("places", call.param("place_id"));
            if (call.userId == null || place == null || call.store.get("checkins", checkinId(call.param("place_id"), call.userId)) == null) {
                return Call.fail("NOT_CHECKED_IN");
            }
            call.store.remove("checkins", checkinId(call.param("place_id"), call.userId));
            JsonArray checkedIn = place.getAsJsonArray("checked_in");
            for (int i = checkedIn.size() - 1; i >= 0; i--) {
                if (call.userId.equals(checkedIn.get(i).getAsString())) {
                    checkedIn.remove(i);
                }
            }
            place.addProperty("num_checked_in", checkedIn.size());
            return Call.pass();
        });
        s.route("GET", "/app/get_users_checked_in/", call -> {
            JsonObject place = call.store.get("places", call.param("place_id"));
            if (place == null) {
                return Call.fail("no_place");
            }
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject checkin : call.store.all("checkins")) {
                JsonObject user = call.store.get("users", MeetupRoutes.str(checkin, "user_id"));
                if (user != null && place.get("id").getAsString().equals(MeetupRoutes.str(checkin, "place_id"))) {
                    JsonObject row = MeetupRoutes.person(call.store, MeetupRoutes.str(checkin, "user_id"));
                    row.addProperty("type", "PEOPLE");
                    row.addProperty("percentage_match", match(call, user));
                    row.addProperty("status", MeetupRoutes.str(user, "status"));
                    row.addProperty("last_login_time", MeetupRoutes.str(checkin, "timestamp"));
                    rows.add(row);
                }
            }
            JsonObject answer = Call.pass();
            answer.add("users", Call.page(rows, call.intParam("page", 1), 1, 20));
            answer.addProperty("total_users", rows.size());
            answer.add("place", place.deepCopy());
            return answer;
        });
        s.route("GET", "/app/get_place_conversation/", call -> {
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject message : call.store.all("place_conversations")) {
                if (MeetupRoutes.str(message, "place_id").equals(call.param("place_id"))) {
                    rows.add(0, message);
                }
            }
            JsonObject answer = Call.pass();
            answer.add("place_conversations", Call.page(rows, call.intParam("page", 1), 1, 50));
            return answer;
        });
        s.route("POST", "/app/create_place_conversation/", call -> {
            JsonObject me = call.user();
            String text = MeetupRoutes.str(paramsOf(call), "text").trim();
            if (me == null || text.isEmpty() || call.store.get("places", call.param("place_id")) == null) {
                return Call.fail(me == null ? "NOT_LOGGED_IN" : "NOT_ALLOWED");
            }
            JsonObject message = new JsonObject();
            message.addProperty("place_id", call.param("place_id"));
            message.addProperty("text", text);
            message.addProperty("type", "CHAT");
            message.addProperty("timestamp", PostRoutes.now());
            message.add("user", MeetupRoutes.person(call.store, call.userId));
            call.store.insert("place_conversations", message);
            // The backend hands new messages on to the others there through the realtime database.
            Map<String, Object> live = new HashMap<>();
            Map<String, Object> user = new HashMap<>();
            for (String key : new String[]{"id", "first_name", "last_name", "profile_picture"}) {
                user.put(key, MeetupRoutes.str(me, key));
            }
            live.put("user", user);
            live.put("text", text);
            live.put("type", "CHAT");
            live.put("timestamp", MeetupRoutes.str(message, "timestamp"));
            FirebaseDatabase.getInstance().getReferenceFromUrl("https://chat-db.example")
                    .child("places/" + call.param("place_id") + "/conversations").push().setValue(live);
            return Call.pass();
        });
        s.route("GET", "/app/get_place_events/", call -> {
            JsonObject place = call.store.get("places", call.param("place_id"));
            return place == null ? Call.fail("no_place") : events(call, place);
        });
        s.route("GET", "/app/get_event_partners/", call -> events(call, null));
        s.route("GET", "/app/get_event_comments/", call -> {
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject comment : call.store.all("comments")) {
                if (call.param("event_id").equals(MeetupRoutes.str(comment, "event_id"))) {
                    rows.add(0, PostRoutes.forCaller(call, comment));
                }
            }
            int page = call.intParam("page", 1);
            JsonObject answer = Call.pass();
            answer.add("event_comments", Call.page(rows, page, 1, 20));
            answer.addProperty("page", page);
            answer.addProperty("has_next_page", page * 20 < rows.size());
            return answer;
        });
        s.route("POST", "/app/create_event_comment/", call -> {
            JsonObject me = call.user();
            String text = MeetupRoutes.str(paramsOf(call), "comment");
            if (me == null || text.trim().isEmpty() || call.store.get("events", call.param("event_id")) == null) {
                return Call.fail(me == null ? "NOT_LOGGED_IN" : "NOT_ALLOWED");
            }
            JsonObject comment = new JsonObject();
            comment.addProperty("event_id", call.param("event_id"));
            comment.addProperty("text", text);
            comment.addProperty("urlized_text", text);
            comment.add("user_mentions", new JsonArray());
            comment.add("created_by", MeetupRoutes.person(call.store, call.userId));
            comment.addProperty("timestamp", PostRoutes.now());
            comment.addProperty("num_likes", 0);
            comment.add("likers", new JsonArray());
            for (String key : new String[]{"preview_link", "preview_image", "preview_title", "preview_source"}) {
                comment.addProperty(key, "");
            }
            comment.addProperty("is_video", false);
            call.store.insert("comments", comment);
            JsonObject answer = Call.pass();
            answer.add("comment", PostRoutes.forCaller(call, comment));
            return answer;
        });
        s.route("POST", "/app/edit_event_comment/", call -> {
            JsonObject comment = ownComment(call);
            String text = MeetupRoutes.str(paramsOf(call), "comment");
            if (comment == null || text.trim().isEmpty()) {
                return Call.fail("NOT_ALLOWED");
            }
            comment.addProperty("text", text);
            comment.addProperty("urlized_text", text);
            JsonObject answer = Call.pass();
            answer.add("comment", PostRoutes.forCaller(call, comment));
            return answer;
        });
        // The comment's author or the event's host may delete it.
        s.route("POST", "/app/delete_event_comment/", call -> {
            JsonObject comment = call.store.get("comments", call.param("event_comment_id"));
            JsonObject event = comment == null ? null : call.store.get("events", MeetupRoutes.str(comment, "event_id"));
            if (ownComment(call) == null && (event == null || !MeetupRoutes.str(event, "host_id").equals(call.userId))) {
                return Call.fail("NOT_ALLOWED");
            }
            call.store.remove("comments", call.param("event_comment_id"));
            return Call.pass();
        });
        s.route("POST", "/app/like_event_comment/", call -> PostRoutes.mark(call, "comments", call.param("event_comment_id"), "likers", true));
        s.route("POST", "/app/unlike_event_comment/", call -> PostRoutes.mark(call, "comments", call.param("event_comment_id"), "likers", false));
        // Invitations: "event_invites" rows (event_id, user_id, invited_by); an invitee's answer is
        // their RSVP in "event_follows".
        s.route("POST", "/app/internal_event_invite/", call -> {
            String eventId = call.param("event_id");
            if (call.userId == null || call.store.get("events", eventId) == null || call.param("user_ids[]") == null) {
                return Call.fail("NOT_ALLOWED");
            }
            for (String userId : call.param("user_ids[]").split(",")) {
                if (call.store.get("users", userId) != null && call.store.get("event_invites", "e" + eventId + "u" + userId) == null) {
                    JsonObject invite = new JsonObject();
                    invite.addProperty("id", "e" + eventId + "u" + userId);
                    invite.addProperty("event_id", eventId);
                    invite.addProperty("user_id", userId);
                    invite.addProperty("invited_by", call.userId);
                    call.store.insert("event_invites", invite);
                }
            }
            return Call.pass();
        });
        s.route("GET", "/app/get_users_invited_to_event/", call -> {
            JsonArray users = new JsonArray();
            for (JsonObject invite : call.store.all("event_invites")) {
                if (MeetupRoutes.str(invite, "event_id").equals(call.param("event_id"))) {
                    JsonObject user = MeetupRoutes.person(call.store, MeetupRoutes.str(invite, "user_id"));
                    JsonObject rsvp = call.store.get("event_follows", invite.get("id").getAsString());
                    user.addProperty("rsvp_status", rsvp == null ? "PENDING" : MeetupRoutes.str(rsvp, "rsvp"));
                    users.add(user);
                }
            }
            JsonObject answer = Call.pass();
            answer.add("users", users);
            return answer;
        });
        s.route("POST", "/app/report_event_image/", call -> call.store.get("event_images", call.param("image_id")) == null
                ? Call.fail("NOT_FOUND") : PostRoutes.report(call, "EVENT_IMAGE", call.param("image_id")));
        s.route("GET", "/app/get_event_album/", call -> {
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject image : call.store.all("event_images")) {
                if (call.param("event_id").equals(MeetupRoutes.str(image, "event_id"))) {
                    rows.add(0, image);
                }
            }
            JsonObject answer = Call.pass();
            answer.add("images", Call.page(rows, call.intParam("page", 1), 1, 20));
            answer.addProperty("total", rows.size());
            return answer;
        });
        s.route("POST", "/app/add_event_image/", call -> {
            JsonObject me = call.user();
            if (me == null || call.store.get("events", call.param("event_id")) == null || MeetupRoutes.str(paramsOf(call), "image").isEmpty()) {
                return Call.fail("NOT_ALLOWED");
            }
            JsonObject image = new JsonObject();
            image.addProperty("event_id", call.param("event_id"));
            image.addProperty("data", call.param("image"));
            image.add("uploaded_by", MeetupRoutes.person(call.store, call.userId));
            call.store.insert("event_images", image);
            image.addProperty("image", "/app/event_images/" + image.get("id").getAsString() + ".jpg");
            JsonObject answer = Call.pass();
            answer.add("image", image.deepCopy());
            return answer;
        });
        s.route("POST", "/app/delete_event_image/", call -> {
            JsonObject image = call.store.get("event_images", call.param("image_id"));
            JsonObject event = image == null ? null : call.store.get("events", MeetupRoutes.str(image, "event_id"));
            if (image == null || call.userId == null || !(call.userId.equals(MeetupRoutes.str(image.getAsJsonObject("uploaded_by"), "id"))
                    || event != null && call.userId.equals(MeetupRoutes.str(event, "host_id")))) {
                return Call.fail("NOT_ALLOWED");
            }
            call.store.remove("event_images", call.param("image_id"));
            return Call.pass();
        });
    }

    /**
     * Events at the place (or every event), newest first, as the lists read them. The app sends an
     * event's place as its coordinates: an event is at a place that carries a location within
     * PLACE_RADIUS metres of them.
     */
    private static JsonObject events(Call call, JsonObject place) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject event : call.store.all("events")) {
            if (place == null || at(place, event)) {
                rows.add(view(call, event));
            }
        }
        int page = call.intParam("page", 1);
        JsonObject answer = Call.pass();
        answer.add("events", Call.page(rows, page, 1, 20));
        answer.addProperty("page", page);
        answer.addProperty("items_per_page", 20);
        return answer;
    }

    /** Whether the event was sent with coordinates within PLACE_RADIUS metres of the place's location. */
    private static boolean at(JsonObject place, JsonObject event) {
        return place.has("lat") && event.has("latitude") && metres(place.get("lat").getAsDouble(), place.get("lng").getAsDouble(),
                event.get("latitude").getAsDouble(), event.get("longitude").getAsDouble()) <= PLACE_RADIUS;
    }

    /** The share of the signed-in user's topics that user follows too. */
    private static float match(Call call, JsonObject user) {
        JsonObject me = call.user();
        if (me == null || !me.has("topics") || !user.has("topics") || me.getAsJsonArray("topics").size() == 0) {
            return 0;
        }
        int shared = 0;
        for (com.google.gson.JsonElement topic : me.getAsJsonArray("topics")) {
            shared += user.getAsJsonArray("topics").contains(topic) ? 1 : 0;
        }
        return (float) shared / me.getAsJsonArray("topics").size();
    }

    private static JsonObject paramsOf(Call call) {
        JsonObject row = new JsonObject();
        for (java.util.Map.Entry<String, String> param : call.params.entrySet()) {
            row.addProperty(param.getKey(), param.getValue());
        }
        return row;
    }

    /** The event comment that event_comment_id names, when the signed-in user wrote it. */
    private static JsonObject ownComment(Call call) {
        JsonObject comment = call.store.get("comments", call.param("event_comment_id"));
        return comment != null && comment.has("event_id") && PostRoutes.authorOf(comment).equals(call.userId) ? comment : null;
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

    /** The signed-in user's row for the event in "event_follows" (made on first use). */
    private static JsonObject relation(Call call) {
        String eventId = call.param("event_id");
        if (call.userId == null || call.store.get("events", eventId) == null) {
            return null;
        }
        String id = "e" + eventId + "u" + call.userId;
        JsonObject row = call.store.get("event_follows", id);
        if (row == null) {
            row = new JsonObject();
            row.addProperty("id", id);
            row.addProperty("event_id", eventId);
            row.addProperty("user_id", call.userId);
            row.addProperty("rsvp", "PENDING");
            row.addProperty("following", true);
            call.store.insert("event_follows", row);
        }
        return row;
    }

    /** The event as the screens read it (the Event model), for the signed-in user. */
    private static JsonObject view(Call call, JsonObject event) {
        JsonObject v = event.deepCopy();
        String id = event.get("id").getAsString();
        int going = 0;
        for (JsonObject row : call.store.all("event_follows")) {
            if (id.equals(MeetupRoutes.str(row, "event_id")) && "GOING".equals(MeetupRoutes.str(row, "rsvp"))) {
                going++;
            }
        }
        v.addProperty("going_count", going);
        int comments = 0;
        for (JsonObject row : call.store.all("comments")) {
            comments += id.equals(MeetupRoutes.str(row, "event_id")) ? 1 : 0;
        }
        v.addProperty("comments_count", comments);
        v.addProperty("unique_url", id);
        JsonObject mine = call.store.get("event_follows", "e" + id + "u" + call.userId);
        v.addProperty("rsvp_status", mine == null ? "PENDING" : MeetupRoutes.str(mine, "rsvp"));
        v.addProperty("is_following", mine != null && mine.get("following").getAsBoolean());
        v.addProperty("can_participate", true);
        v.add("host", MeetupRoutes.person(call.store, MeetupRoutes.str(event, "host_id")));
        // Sent without a location text, the event is where the place at its coordinates is.
        for (JsonObject place : call.store.all("places")) {
            if (MeetupRoutes.str(v, "location").isEmpty() && at(place, event)) {
                v.addProperty("location", MeetupRoutes.str(place, "name"));
            }
        }
        JsonObject topic = new JsonObject();
        topic.addProperty("id", MeetupRoutes.str(event, "topic_id"));
        JsonObject stored = call.store.get("topics", MeetupRoutes.str(event, "topic_id"));
        topic.addProperty("topic", stored == null ? "" : MeetupRoutes.str(stored, "topic"));
        topic.addProperty("color_code", stored == null || !stored.has("color_code") ? "888888" : MeetupRoutes.str(stored, "color_code"));
        v.add("topic", topic);
        return v;
    }

    private static JsonArray themes(Call call) {
        JsonArray themes = new JsonArray();
        for (JsonObject theme : call.store.all("themes")) {
            if (call.param("topic_id").equals(MeetupRoutes.str(theme, "topic_id"))) {
                themes.add(theme);
            }
        }
        return themes;
    }

    /**
     * Keeps the event's times in the server's form, "yyyy-MM-dd HH:mm:ss" (GMT), in which the app
     * reads them; the app sends them as "d/M/yyyy H:m:s" (GMT).
     */
    private static void serverDates(JsonObject event) {
        SimpleDateFormat sent = new SimpleDateFormat("d/M/yyyy H:m:s", Locale.ROOT);
        SimpleDateFormat kept = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        sent.setTimeZone(TimeZone.getTimeZone("GMT"));
        kept.setTimeZone(TimeZone.getTimeZone("GMT"));
        for (String key : new String[]{"start_time", "end_time"}) {
            try {
                event.addProperty(key, kept.format(sent.parse(MeetupRoutes.str(event, key))));
            } catch (ParseException e) {
                // Already in the server's form (or none).
            }
        }
    }

    /** A place's location as Google's place answers give it: {"location": {"lat", "lng"}}. */
    private static JsonObject geometry(JsonObject place) {
        JsonObject location = new JsonObject();
        location.add("lat", place.get("lat"));
        location.add("lng", place.get("lng"));
        JsonObject geometry = new JsonObject();
        geometry.add("location", location);
        return geometry;
    }

    /** A user's check-in at a place, one row per place and user. */
    private static String checkinId(String placeId, String userId) {
        return "p" + placeId + "u" + userId;
    }

    /** The distance between two points on the earth, in metres (haversine). */
    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
