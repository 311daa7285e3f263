package com.fenroza.server;

import com.fenroza.app.BuildConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Part of the local replacement of the app's servers, written for this project: the in-app
 * messaging and analytics SDK's server under /sdk. It keeps the instances, sessions, incidents,
 * package reports and exception logs the SDK posts for the app (tables "sdk_instances",
 * "sdk_sessions", "sdk_incidents", "sdk_packages", "sdk_logs"), and answers the SDK's message
 * fetch with the messages configured for the app id through POST /sdk/v1/message-config/messages
 * (a message config as its JSON body, appId as a parameter; table "sdk_messages").
 */
final class SdkRoutes {

    private static final String OK = "IXTELIN_STATUS_SUCCESS";

    private SdkRoutes() {
    }

    static void register(RestServer s) {
        String apps = "/sdk/v1/api/apps/" + BuildConfig.APPLICATION_ID;
        s.route("POST", apps + "/instances", call -> {
            keep(call, "sdk_instances");
            // No server-side config: the SDK keeps the one it has.
            JsonObject answer = status();
            answer.add("details", new JsonObject());
            return answer;
        });
        s.route("POST", apps + "/sessions", call -> keep(call, "sdk_sessions"));
        s.route("POST", apps + "/incidents", call -> keep(call, "sdk_incidents"));
        s.route("POST", apps + "/packages", call -> keep(call, "sdk_packages"));
        s.route("POST", apps + "/logs", call -> keep(call, "sdk_logs"));
        s.route("POST", "/sdk/v1/message-config/messages", call -> {
            JsonObject message = JsonParser.parseString(call.body).getAsJsonObject();
            JsonObject row = new JsonObject();
            row.addProperty("app_id", call.param("appId"));
            row.add("message", message);
            call.store.insert("sdk_messages", row);
            return status();
        });
        s.route("GET", "/sdk/v1/message-config/messages", call -> {
            JsonArray messages = new JsonArray();
            for (JsonObject row : call.store.all("sdk_messages")) {
                if (row.get("app_id").getAsString().equals(call.param("appId"))) {
                    messages.add(row.get("message").deepCopy());
                }
            }
            JsonObject details = new JsonObject();
            details.add("messages", messages);
            JsonObject answer = status();
            answer.add("details", details);
            return answer;
        });
    }

    /** Stores the posted JSON object in table and answers success. */
    private static JsonObject keep(Call call, String table) {
        JsonObject row = new JsonObject();
        row.add("data", JsonParser.parseString(call.body));
        call.store.insert(table, row);
        return status();
    }

    private static JsonObject status() {
        JsonObject answer = new JsonObject();
        answer.addProperty("ixtelin_status", OK);
        return answer;
    }
}
