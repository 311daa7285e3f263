package com.fenroza.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Part of the local replacement of the app's servers, written for this project: sign-in by a
 * Facebook, Instagram or Google token (the token stands for the person, as the sign-in stand-ins
 * hand it out; the real backend's check with those services is not rebuilt), the session and
 * version check (each day on which a user's app checks it is a row of "active_days"),
 * the maintenance flag, reactivation, what onboarding saves, Facebook verification,
 * sign-out, the last location, the purchases the app reports ("purchases", as sent), the texts
 * the app shows ("texts", one row per type) and Remote Config's values (the "settings" row
 * "remote_config"). A user's people-to-meet options are the stored topics' interests (on a fresh
 * server, those of the {@link Catalogue}).
 * Users are rows of "users"; the server's own settings (min_app_version, latest_app_version,
 * signup_notif_timer, server_maintenance) are the row "app" of "settings".
 */
public final class AccountRoutes {

    private AccountRoutes() {
    }

    static void register(RestServer s) {
        for (String provider : new String[]{"facebook", "instagram", "google-oauth2"}) {
            s.route("GET", "/app/register-by-token/" + provider, call -> signIn(call, provider));
        }
        s.route("GET", "/app/check_authentication/", AccountRoutes::checkAuthentication);
        s.route("GET", "/ops/get_configurations/", call -> {
            JsonObject configurations = new JsonObject();
            configurations.addProperty("server_maintenance", setting(call, "server_maintenance", "false"));
            JsonObject answer = Call.pass();
            answer.add("configurations", configurations);
            return answer;
        });
        // Remote Config's fetch (its replacement in stubs/): the values configured for the app, the
        // fields of the "settings" row "remote_config" as text.
        s.route("GET", "/firebase/remote_config", call -> {
            JsonObject entries = new JsonObject();
            JsonObject configured = call.store.get("settings", "remote_config");
            for (String name : configured == null ? new LinkedHashSet<String>() : configured.keySet()) {
                if (!name.equals("id")) {
                    entries.addProperty(name, configured.get(name).getAsString());
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("entries", entries);
            return answer;
        });
        s.route("POST", "/app/activate_account/", call -> update(call, "is_deactivated", false));
        s.route("POST", "/app/set_android_app_version/", call -> update(call, "version_code", call.intParam("version_code", 0)));
        s.route("POST", "/app/set_references/", call -> {
            update(call, "referred_post_id", call.param("post_id"));
            return update(call, "referred_user_id", call.param("user_id"));
        });
        s.route("POST", "/app/set_people_to_meet_option/", call -> options(call, true));
        s.route("POST", "/app/remove_people_to_meet_option/", call -> options(call, false));
        s.route("GET", "/app/get_my_people_to_meet_options/", AccountRoutes::peopleToMeet);
        s.route("GET", "/app/get_people_to_meet_options/", AccountRoutes::peopleToMeet);
        s.route("POST", "/app/set_dob_gender/", call -> {
            JsonObject user = call.user();
            if (user == null) {
                return Call.fail("invalid_session");
            }
            // A day of -1 (a date already stored, only the gender picked) keeps the stored date.
            if (!"-1".equals(call.param("day"))) {
                user.addProperty("dob", call.param("year") + "-" + call.param("month") + "-" + call.param("day"));
                user.addProperty("is_dob_set", true);
            }
            user.addProperty("gender", call.param("gender"));
            return answer(user);
        });
        s.route("POST", "/app/set_discover_settings/", call -> update(call, "discover_settings", call.param("settings")));
        s.route("POST", "/app/set_profile_pic_private/", call -> update(call, "profile_pic_private", call.param("privacy")));
        s.route("POST", "/app/update_email/", call -> update(call, "email", call.param("email")));
        s.route("POST", "/app/update_user_city/", call -> {
            update(call, "city_place_id", call.param("city_place_id"));
            JsonObject answer = (JsonObject) update(call, "city", call.param("city_name"));
            // As after a location update: the user's own feed shows once a city is set.
            answer.addProperty("show_my_feed", call.user() != null && !text(call.user(), "city_place_id").isEmpty());
            return answer;
        });
        // The signed-in user confirms their account by Facebook: the token stands for the person.
        s.route("POST", "/app/connect_facebook/", call -> {
            String token = call.param("access_token");
            if (call.user() == null || token == null || token.isEmpty()) {
                return Call.fail("invalid_token");
            }
            for (JsonObject row : call.store.all("users")) {
                if (!row.get("id").getAsString().equals(call.userId) && (token.equals(text(row, "facebook_token"))
                        || "facebook".equals(text(row, "provider")) && token.equals(text(row, "access_token")))) {
                    return Call.fail("existing_account");
                }
            }
            update(call, "facebook_id", call.param("facebook_id"));
            update(call, "facebook_token", token);
            return update(call, "is_verified", true);
        });
        s.route("POST", "/app/logout_app_post/", call -> {
            call.store.endSession(Call.session(call.exchange.getRequestHeaders().getFirst("Cookie")));
            return Call.pass();
        });
        s.route("GET", "/app/fetch_status/", call -> call.user() == null ? Call.fail("invalid_session") : Call.pass());
        // A text the app shows (title, message, action), by its type: the rows of "texts".
        s.route("GET", "/app/get_user_message/", call -> {
            JsonObject text = call.store.get("texts", call.param("type"));
            if (text == null) {
                return Call.fail("no_such_text");
            }
            JsonObject answer = text.deepCopy();
            answer.addProperty("status", "PASS");
            return answer;
        });
        s.route("POST", "/app/update_lat_lng/", call -> location(call, "lat", "long") ? Call.pass() : Call.fail("invalid_location"));
        // The user's city is the one they set (update_user_city); finding it from the coordinates
        // is not rebuilt.
        s.route("POST", "/app/update_last_location/", call -> {
            if (!location(call, "latitude", "longitude")) {
                return Call.fail("invalid_location");
            }
            JsonObject user = call.user();
            JsonObject answer = Call.pass();
            answer.addProperty("show_my_feed", !text(user, "city_place_id").isEmpty());
            if (text(user, "city_place_id").isEmpty()) {
                answer.add("place", JsonNull.INSTANCE);
            } else {
                JsonObject place = new JsonObject();
                place.addProperty("id", text(user, "city_place_id"));
                place.addProperty("name", text(user, "city"));
                answer.add("place", place);
            }
            return answer;
        });
        // What the app reports after a purchase, kept as sent; it makes no one a paying user.
        s.route("POST", "/app/subscribe_payment/", call -> {
            if (call.userId == null) {
                return Call.fail("invalid_session");
            }
            JsonObject purchase = new JsonObject();
            purchase.addProperty("user_id", call.userId);
            for (String field : new String[]{"currency", "amount", "vendor_response"}) {
                purchase.addProperty(field, call.param(field));
            }
            call.store.insert("purchases", purchase);
            return Call.pass();
        });
        s.route("POST", "/app/complete_onboarding/", call -> update(call, "is_onboarded_rove", true));
        s.route("POST", "/app/write_feedback/", call -> {
            JsonObject report = new JsonObject();
            report.addProperty("user_id", call.userId);
            report.addProperty("feedback", call.param("feedback"));
            report.addProperty("device", call.param("device"));
            report.addProperty("issue", call.param("issue"));
            call.store.insert("reports", report);
            return Call.pass();
        });
    }

    /** Finds the person that the token stands for, or makes a new user; starts a session. */
    private static Object signIn(Call call, String provider) {
        String token = call.param("access_token");
        if (token == null || token.isEmpty()) {
            return Call.fail("invalid_token");
        }
        JsonObject user = null;
        for (JsonObject row : call.store.all("users")) {
            if (provider.equals(row.has("provider") ? row.get("provider").getAsString() : null)
                    && token.equals(row.get("access_token").getAsString())) {
                user = row;
            }
        }
        if (user == null) {
            user = newUser(call.store, provider, token);
            // The name the sign-in service would give: a setting beside the stand-in's token
            // (facebook.login.name, google.signin.name, instagram.login.name), "First Last".
            String[] name = System.getProperty(provider.startsWith("google") ? "google.signin.name" : provider + ".login.name", "").split(" ", 2);
            user.addProperty("first_name", name[0]);
            user.addProperty("last_name", name.length > 1 ? name[1] : "");
        }
        user.addProperty("device", call.param("manufacturer") + " " + call.param("model"));
        call.signIn(user.get("id").getAsString());
        return answer(user);
    }

    /**
     * A new user, as the server makes one at first sign-in: with the limits and match thresholds
     * that the server sets for each user, and that the app reads from the stored user.
     */
    public static JsonObject newUser(Store store, String provider, String token) {
        JsonObject user = new JsonObject();
        user.addProperty("id", String.valueOf(store.nextId()));
        user.addProperty("provider", provider);
        user.addProperty("access_token", token);
        user.addProperty("is_onboarded_rove", false);
        // The onboarding steps after the interests: details, then a favourite and a first post.
        user.addProperty("collect_onboarding_details", true);
        user.addProperty("show_mcp", true);
        user.addProperty("is_deactivated", false);
        user.addProperty("firebase_token", user.get("id").getAsString());
        user.addProperty("character_limit_post", 1000);
        user.addProperty("character_limit_post_comment", 500);
        user.addProperty("character_limit_status", 140);
        user.addProperty("user_match_threshold_1", 0.5f);
        user.addProperty("user_match_threshold_2", 0.75f);
        user.addProperty("number_of_opinions", 0);
        user.addProperty("num_poll_recommendations", 3);
        user.addProperty("min_onboarding_polls", 5);
        // The profile fields that the app's User reads from the stored user: empty (age 0) until set.
        for (String field : new String[]{"first_name", "last_name", "username", "gender", "location", "profile_picture", "type"}) {
            user.addProperty(field, "");
        }
        user.addProperty("age", 0);
        return store.insert("users", user);
    }

    /** The answer to a sign-in: PASS with the user. */
    public static JsonObject answer(JsonObject user) {
        JsonObject answer = Call.pass();
        answer.add("user", user.deepCopy());
        return answer;
    }

    private static Object checkAuthentication(Call call) {
        int version = call.intParam("version_code", 0);
        JsonObject user = call.user();
        JsonObject answer = user == null ? Call.fail("invalid_session") : answer(user);
        // The app checks the session as it starts: each day the user does so is a day they used it.
        if (user != null) {
            JsonObject day = new JsonObject();
            day.addProperty("id", call.userId + "_" + PostRoutes.now().substring(0, 10));
            day.addProperty("user_id", call.userId);
            call.store.insert("active_days", day);
        }
        answer.addProperty("min_app_version", Integer.parseInt(setting(call, "min_app_version", "1")));
        answer.addProperty("latest_app_version", Math.max(version, Integer.parseInt(setting(call, "latest_app_version", "1"))));
        answer.addProperty("signup_notif_timer", Integer.parseInt(setting(call, "signup_notif_timer", "24")));
        return answer;
    }

    private static Object peopleToMeet(Call call) {
        JsonObject user = call.user();
        if (user == null) {
            return Call.fail("invalid_session");
        }
        JsonArray people = new JsonArray();
        for (String id : FeedRoutes.interests(user)) {
            JsonObject option = FeedRoutes.interest(call.store, id);
            option.addProperty("is_following", true);
            people.add(option);
        }
        JsonObject answer = Call.pass();
        answer.add("people_to_meet", people);
        return answer;
    }

    /**
     * Adds the options sent to the signed-in user's people-to-meet ids (reset "true": they become
     * those sent), or removes them.
     */
    private static Object options(Call call, boolean add) {
        JsonObject user = call.user();
        if (user == null) {
            return Call.fail("invalid_session");
        }
        Set<String> ids = new LinkedHashSet<>();
        if (user.has("people_to_meet") && !(add && "true".equals(call.param("reset")))) {
            ids.addAll(Arrays.asList(text(user, "people_to_meet").split(",")));
        }
        List<String> sent = Arrays.asList((call.param("options") == null ? "" : call.param("options")).split(","));
        if (add) {
            ids.addAll(sent);
        } else {
            ids.removeAll(sent);
        }
        ids.remove("");
        // The interests screen saves the onboarding's choice (reset "true"): the user is onboarded.
        if (add && "true".equals(call.param("reset"))) {
            update(call, "is_onboarded_rove", true);
        }
        return update(call, "people_to_meet", String.join(",", ids));
    }

    /** Keeps the coordinates sent as the signed-in user's last location; false without either. */
    private static boolean location(Call call, String latitude, String longitude) {
        JsonObject user = call.user();
        try {
            double lat = Double.parseDouble(call.param(latitude));
            double lng = Double.parseDouble(call.param(longitude));
            if (user != null) {
                user.addProperty("latitude", lat);
                user.addProperty("longitude", lng);
            }
        } catch (NullPointerException | NumberFormatException e) {
            return false;
        }
        return user != null;
    }

    private static String text(JsonObject row, String field) {
        return row.has(field) && !row.get(field).isJsonNull() ? row.get(field).getAsString() : "";
    }

    /** Sets one field of the signed-in user and answers with the user. */
    private static Object update(Call call, String field, Object value) {
        JsonObject user = call.user();
        if (user == null) {
            return Call.fail("invalid_session");
        }
        set(user, field, value);
        return answer(user);
    }

    /** Sets one field of a row in the type that the app reads it in: a flag, a number or text. */
    static void set(JsonObject row, String field, Object value) {
        if (value instanceof Boolean) {
            row.addProperty(field, (Boolean) value);
        } else if (value instanceof Number) {
            row.addProperty(field, (Number) value);
        } else {
            row.addProperty(field, value == null ? null : value.toString());
        }
    }

    private static String setting(Call call, String name, String fallback) {
        JsonObject settings = call.store.get("settings", "app");
        return settings != null && settings.has(name) ? settings.get(name).getAsString() : fallback;
    }
}
