package com.fenroza.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Part of the local replacement of the app's servers, written for this project: the catalogue that
 * a fresh server holds, read from catalogue.json beside this class. Its topics become rows of
 * "topics" (id, topic, unique_id, color_code, image, and the interests of the topic as
 * people_to_meet: id, name, image, tab_image), under the ids that the app's interest tiles send
 * (FeedRoutes.interest answers one with its topic). A topic's art is the plain placeholder
 * catalogue/(topic id).png beside this class, served at /app/catalogue/(topic id).png; its
 * interests show the same, and so does its one theme photo for event posters (a row of "themes":
 * topic_id, image). A topic's polls become rows of "polls" (question, unique_url, topics, options
 * with ids of their own, as PollRoutes reads them). Results that a search makes from the words
 * searched show the plain placeholder catalogue/found.png (at the URL in found).
 */
final class Catalogue {

    /** The URL of the placeholder picture of a result made from the words searched. */
    static String found;

    private Catalogue() {
    }

    /**
     * Seeds the server's settings that ship with it, from settings.json beside this class: each
     * entry a row of "settings" under its name (the credits that each action earns or costs).
     */
    static void settings(RestServer s) throws IOException {
        JsonObject settings = json("settings.json");
        for (String name : settings.keySet()) {
            JsonObject row = settings.getAsJsonObject(name);
            row.addProperty("id", name);
            s.store.seed("settings", row);
        }
    }

    /** The JSON object of the file beside this class. */
    private static JsonObject json(String name) throws IOException {
        try (InputStream in = Catalogue.class.getResourceAsStream(name)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** Seeds the catalogue into the server's store, its images at URLs under base. */
    static void register(RestServer s, String base) throws IOException {
        JsonObject catalogue = json("catalogue.json");
        found = base + "/app/catalogue/found.png";
        for (JsonElement each : catalogue.getAsJsonArray("topics")) {
            JsonObject topic = each.getAsJsonObject();
            String image = base + "/app/catalogue/" + topic.get("id").getAsString() + ".png";
            topic.addProperty("image", image);
            for (JsonElement option : topic.getAsJsonArray("people_to_meet")) {
                option.getAsJsonObject().addProperty("image", image);
                option.getAsJsonObject().addProperty("tab_image", image);
            }
            JsonArray polls = (JsonArray) topic.remove("polls");
            s.store.seed("topics", topic);
            JsonObject theme = new JsonObject();
            theme.addProperty("id", s.store.nextId());
            theme.addProperty("topic_id", topic.get("id").getAsString());
            theme.addProperty("image", image);
            s.store.seed("themes", theme);
            for (JsonElement entry : polls) {
                JsonObject poll = entry.getAsJsonObject();
                JsonObject about = new JsonObject();
                for (String field : new String[]{"id", "topic", "color_code"}) {
                    about.add(field, topic.get(field));
                }
                JsonArray topics = new JsonArray();
                topics.add(about);
                JsonArray options = new JsonArray();
                for (JsonElement text : poll.getAsJsonArray("options")) {
                    JsonObject option = new JsonObject();
                    option.addProperty("id", s.store.nextId());
                    option.add("option", text);
                    options.add(option);
                }
                poll.addProperty("id", s.store.nextId());
                poll.addProperty("unique_url", "poll" + poll.get("id").getAsString());
                poll.add("topics", topics);
                poll.add("options", options);
                s.store.seed("polls", poll);
            }
        }
        s.route("GET", "/app/catalogue/*", Catalogue::image);
    }

    /** The placeholder picture that the path's last part names, from catalogue/ beside this class. */
    static Object image(Call call) throws IOException {
        try (InputStream in = Catalogue.class.getResourceAsStream("catalogue/" + call.path.substring(call.path.lastIndexOf('/') + 1))) {
            return in == null ? Call.fail("no_such_image") : in.readAllBytes();
        }
    }
}
