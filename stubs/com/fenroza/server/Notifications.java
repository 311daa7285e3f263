package com.fenroza.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Part of the local replacement of the app's servers, written for this project: the "notifications"
 * rows that the routes store when the signed-in user does what concerns another user (follows them,
 * comments on or likes what is theirs, mentions them, asks to join, joins or lets them into a
 * meetup, asks them to post, accepts their chat request). A row is for that user ("user_id"), never
 * for the one who acted, in the fields the notifications tab reads: key, type, text (the actor's
 * name and what they did), is_read, created, from_user, and as the type needs post, comment (with
 * mentioned_at_index, its place among the comments counted from the oldest) and meetup.
 */
final class Notifications {

    private Notifications() {
    }

    /**
     * Tells user to that the caller did what words say, about the stored post, comment or meetup
     * (each may be null; a comment's post or meetup is found from it).
     */
    static void add(Call call, String to, String type, String words, JsonObject post, JsonObject comment, JsonObject meetup) {
        JsonObject actor = call.user();
        if (actor == null || to == null || to.equals(call.userId) || call.store.get("users", to) == null) {
            return;
        }
        post = post == null && comment != null ? call.store.get("posts", MeetupRoutes.str(comment, "post_id")) : post;
        meetup = meetup == null && comment != null ? call.store.get("meetups", MeetupRoutes.str(comment, "meetup_id")) : meetup;
        JsonObject row = new JsonObject();
        row.addProperty("id", call.store.nextId());
        row.addProperty("key", row.get("id").getAsString());
        row.addProperty("user_id", to);
        row.addProperty("type", type);
        String name = (MeetupRoutes.str(actor, "first_name") + " " + MeetupRoutes.str(actor, "last_name")).trim();
        row.addProperty("text", name + " " + words + (comment == null ? "" : ": '" + MeetupRoutes.str(comment, "text") + "'"));
        row.addProperty("is_read", false);
        row.addProperty("created", PostRoutes.now());
        JsonObject from = ChatRoutes.userJson(call.store, call.userId);
        from.addProperty("is_online", SocketServer.isOnline(call.userId));
        row.add("from_user", from);
        if (post != null) {
            JsonObject shown = post.deepCopy();
            shown.addProperty("is_notification_on", !(post.has("muters") && post.getAsJsonArray("muters").contains(new JsonPrimitive(to))));
            row.add("post", shown);
        }
        if (comment != null) {
            JsonObject shown = new JsonObject();
            shown.addProperty("id", comment.get("id").getAsString());
            shown.addProperty("text", MeetupRoutes.str(comment, "text"));
            row.add("comment", shown);
            String parent = post != null ? "post_id" : "meetup_id";
            int index = 0;
            for (JsonObject each : call.store.all("comments")) {
                index += MeetupRoutes.str(each, parent).equals(MeetupRoutes.str(comment, parent)) ? 1 : 0;
            }
            row.addProperty("mentioned_at_index", index);
        }
        if (meetup != null) {
            JsonObject shown = new JsonObject();
            shown.addProperty("id", meetup.get("id").getAsString());
            shown.addProperty("title", MeetupRoutes.str(meetup, "title"));
            shown.addProperty("text", MeetupRoutes.str(meetup, "text"));
            shown.addProperty("image", MeetupRoutes.str(meetup, "image_url"));
            shown.addProperty("preview_image", "");
            shown.addProperty("is_video", false);
            row.add("meetup", shown);
        }
        call.store.insert("notifications", row);
    }

    /** The same for each user named in mentions ([{id, offset, length}], as the app sends them), once each. */
    static void mentioned(Call call, JsonArray mentions, String type, String words, JsonObject post, JsonObject comment, JsonObject meetup) {
        Set<String> users = new LinkedHashSet<>();
        for (JsonElement mention : mentions) {
            users.add(MeetupRoutes.str(mention.getAsJsonObject(), "id"));
        }
        for (String user : users) {
            add(call, user, type, words, post, comment, meetup);
        }
    }
}
