// Part of the local replacement of the app's servers, written for this project: the push routes
// (the device a signed-in user's pushes go to, the taps on pushes), what the app reports of its use
// (screen states, the rate-us card's answers: "analytics" rows) and the topic list.
package com.fenroza.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.List;

final class PushRoutes {

    private PushRoutes() {
    }

    static void register(RestServer s) {
        // MainApi.registerGcmToken: the signed-in user's device, by its push token.
        s.route("POST", "/app/gcm_device/register/", call -> {
            if (call.userId == null) {
                return Call.fail("not_logged_in");
            }
            JsonObject device = new JsonObject();
            device.addProperty("id", call.param("reg_id"));
            device.addProperty("user_id", call.userId);
            call.store.insert("devices", device);
            return Call.pass();
        });
        // MainApi.sendNotifEvent: what a push was about, as its tracking fields name it.
        s.route("POST", "/app/track_push_notif/", call -> {
            JsonObject event = new JsonObject();
            event.addProperty("user_id", call.userId);
            event.addProperty("action", call.param("action"));
            event.addProperty("label", call.param("label"));
            call.store.insert("push_events", event);
            return Call.pass();
        });
        // What the app reports of its use: a screen's state (MainApi.logScreenState, also with the
        // device, reportUserDrop) and the rate-us card's answers, each an "analytics" row.
        s.route("POST", "/app/set_analytics/", call -> report(call, call.param("type"), call.param("status")));
        s.route("POST", "/app/set_play_store_rated/", call -> report(call, "RATE_US", "PLAY_STORE_RATED"));
        s.route("POST", "/app/set_like_the_app/", call -> report(call, "RATE_US", "LIKE_THE_APP"));
        s.route("POST", "/app/set_dont_like_the_app/", call -> report(call, "RATE_US", "DONT_LIKE_THE_APP"));
        // MainApi.getTopics: every topic the server holds, in the order it got them.
        s.route("GET", "/app/cache_topics/", call -> {
            List<JsonObject> rows = call.store.all("topics");
            Collections.reverse(rows);
            JsonArray topics = new JsonArray();
            for (JsonObject row : rows) {
                topics.add(row.deepCopy());
            }
            JsonObject answer = Call.pass();
            answer.add("topics", topics);
            return answer;
        });
    }

    private static Object report(Call call, String type, String status) {
        JsonObject event = new JsonObject();
        event.addProperty("user_id", call.userId);
        event.addProperty("device_id", call.param("device_id"));
        event.addProperty("type", type);
        event.addProperty("status", status);
        call.store.insert("analytics", event);
        return Call.pass();
    }
}
