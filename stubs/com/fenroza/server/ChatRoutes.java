package com.fenroza.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Part of the local replacement, written for this project, of the app's servers: chat requests,
 * friends and one-on-one chats. A chat is a "chats" row per pair of users (its id is the room id
 * the app derives: both user ids in numeric order joined by "_") with its request status, who
 * blocked it and each user's unread count; its messages are "messages" rows. The socket.io side
 * ({@link SocketServer}) stores and relays what is sent live; who types a comment on a post is a
 * "typing" row per user and post. These routes answer the REST calls
 * of ApiClient.MainApi (under /app) and ChatClient (under /chat).
 */
final class ChatRoutes {

    private static final int MESSAGES_PAGE = 20;
    private static final int SUMMARY_PAGE = 20;
    private static final int REQUESTS_PAGE = 10;

    private ChatRoutes() {
    }

    static void register(RestServer s) {
        s.route("POST", "/app/request_chat/", call -> {
            String target = call.param("user_id");
            if (call.userId == null || target == null || target.equals(call.userId) || call.store.get("users", target) == null) {
                return Call.fail("no_such_user");
            }
            synchronized (call.store) {
                JsonObject chat = chatOf(call.store, call.userId, target);
                if (!"APPROVED".equals(chat.get("status").getAsString())) {
                    chat.addProperty("status", "REQUESTED");
                    chat.addProperty("requested_by", call.userId);
                    chat.addProperty("request_message", call.param("message") == null ? "" : call.param("message"));
                    chat.addProperty("requested_at", serverDate());
                    touch(call.store, chat);
                }
            }
            return Call.pass();
        });
        s.route("GET", "/app/get_chat_requests/", call -> {
            List<JsonObject> requests = new ArrayList<>();
            for (JsonObject chat : call.store.all("chats")) {
                if (isMember(chat, call.userId) && "REQUESTED".equals(chat.get("status").getAsString())
                        && !call.userId.equals(chat.get("requested_by").getAsString())) {
                    JsonObject request = new JsonObject();
                    request.add("user", userJson(call.store, chat.get("requested_by").getAsString()));
                    request.addProperty("message", chat.get("request_message").getAsString());
                    request.addProperty("timestamp", chat.get("requested_at").getAsString());
                    requests.add(request);
                }
            }
            int page = call.intParam("page", 1);
            JsonObject answer = Call.pass();
            answer.add("chat_requests", Call.page(requests, page, 1, REQUESTS_PAGE));
            answer.addProperty("total_chat_requests", requests.size());
            answer.addProperty("page", page);
            return answer;
        });
        s.route("POST", "/app/approve_chat/", call -> answerRequest(call, "APPROVED"));
        s.route("POST", "/app/ignore_chat/", call -> answerRequest(call, "REJECT"));
        s.route("POST", "/app/cancel_chat_request/", call -> {
            JsonObject chat = call.userId == null ? null : call.store.get("chats", roomId(call.userId, call.param("user_id")));
            if (chat == null || !"REQUESTED".equals(chat.get("status").getAsString())
                    || !call.userId.equals(chat.get("requested_by").getAsString())) {
                return Call.fail("no_request");
            }
            call.store.remove("chats", chat.get("id").getAsString());
            return Call.pass();
        });
        s.route("POST", "/app/un_friend_user/", call -> {
            JsonObject chat = call.userId == null ? null : call.store.get("chats", roomId(call.userId, call.param("user_id")));
            if (chat == null) {
                return Call.fail("not_friends");
            }
            synchronized (call.store) {
                chat.addProperty("status", "REJECT");
            }
            JsonObject event = new JsonObject();
            event.add("room_id", chat.get("id"));
            SocketServer.toSummary(call.userId, "un_friend", event);
            SocketServer.toSummary(call.param("user_id"), "un_friend", event);
            return Call.pass();
        });
        s.route("POST", "/app/block_chat/", call -> setBlocked(call, call.userId));
        s.route("POST", "/app/unblock_chat/", call -> setBlocked(call, ""));
        // Whether the signed-in user and user_id are friends, as a person card draws its button.
        s.route("GET", "/app/verify_chat/", call -> {
            JsonObject other = call.store.get("users", call.param("user_id"));
            if (call.userId == null || other == null) {
                return Call.fail("no_such_user");
            }
            JsonObject chat = call.store.get("chats", roomId(call.userId, call.param("user_id")));
            String status = chat == null ? "BLANK" : chat.get("status").getAsString();
            if ("REQUESTED".equals(status) && !call.userId.equals(chat.get("requested_by").getAsString())) {
                status = "REQUEST_RECEIVED";
            }
            JsonObject answer = Call.pass();
            answer.addProperty("chat_status", status);
            answer.addProperty("allow_anyone_to_message", other.has("allow_anyone_to_message")
                    && "true".equals(other.get("allow_anyone_to_message").getAsString()));
            return answer;
        });
        // Who is typing a comment on what (content_type, content_id): one row each, the latest state.
        s.route("POST", "/app/update_typing_status/", call -> {
            if (call.userId == null) {
                return Call.fail("not_signed_in");
            }
            JsonObject typing = new JsonObject();
            typing.addProperty("id", call.param("content_type") + "_" + call.param("content_id") + "_" + call.userId);
            typing.addProperty("status", call.intParam("status", 0));
            typing.addProperty("text", call.param("text"));
            call.store.insert("typing", typing);
            return Call.pass();
        });
        s.route("GET", "/app/get_online_status/", call -> {
            JsonObject answer = Call.pass();
            answer.addProperty("is_online", SocketServer.isOnline(call.param("user_id")));
            return answer;
        });
        // The message itself goes over the socket; this copy only asked the real server to notify.
        s.route("POST", "/app/send_message_sally/", call -> memberCall(call));
        s.route("POST", "/app/update_message_summary/", call -> memberCall(call));
        s.route("POST", "/app/report_chat_opened/", call -> call.userId == null ? Call.fail("not_signed_in") : Call.pass());
        s.route("POST", "/app/set_messages_seen/", call -> {
            JsonObject chat = call.store.get("chats", call.param("room_id"));
            if (!isMember(chat, call.userId)) {
                return Call.fail("no_chat");
            }
            synchronized (call.store) {
                for (JsonObject message : messagesOf(call.store, chat.get("id").getAsString())) {
                    if (call.userId.equals(message.get("to_user_id").getAsString())) {
                        message.addProperty("status", "SEEN");
                    }
                }
                chat.getAsJsonObject("unread").addProperty(call.userId, 0);
            }
            return Call.pass();
        });
        // The messages sent to the signed-in user have reached their device: each one not yet
        // seen is delivered.
        s.route("POST", "/app/set_messages_received/", call -> {
            if (call.userId == null) {
                return Call.fail("not_signed_in");
            }
            synchronized (call.store) {
                for (JsonObject message : call.store.all("messages")) {
                    if (call.userId.equals(message.get("to_user_id").getAsString())
                            && !"SEEN".equals(message.get("status").getAsString())) {
                        message.addProperty("status", "DELIVERED");
                    }
                }
            }
            return Call.pass();
        });
        s.route("POST", "/app/reset_unread_message_count/", call -> {
            JsonObject chat = call.store.get("chats", call.param("room_id"));
            if (!isMember(chat, call.userId)) {
                return Call.fail("no_chat");
            }
            synchronized (call.store) {
                chat.getAsJsonObject("unread").addProperty(call.userId, 0);
            }
            return Call.pass();
        });

        s.route("GET", "/chat/get_messages/", call -> {
            JsonObject chat = call.store.get("chats", call.param("room_id"));
            String userId = call.param("user_id");
            List<JsonObject> messages = isMember(chat, userId) ? messagesOf(call.store, chat.get("id").getAsString()) : new ArrayList<JsonObject>();
            int page = call.intParam("page", 1);
            JsonObject answer = Call.pass();
            answer.add("messages", Call.page(messages, page, 1, MESSAGES_PAGE));
            answer.addProperty("page", page);
            answer.addProperty("pages", Math.max(1, (messages.size() + MESSAGES_PAGE - 1) / MESSAGES_PAGE));
            return answer;
        });
        s.route("GET", "/chat/get_message_summary/", call -> {
            String userId = call.param("user_id");
            List<JsonObject> summaries = new ArrayList<>();
            int unreadRooms = 0;
            for (JsonObject chat : chatsOf(call.store, userId)) {
                JsonObject summary = summary(call.store, chat, userId);
                summaries.add(summary);
                if (summary.get("unread_messages").getAsInt() > 0) {
                    unreadRooms++;
                }
            }
            int page = call.intParam("page", 1);
            JsonObject answer = Call.pass();
            answer.addProperty("page", page);
            answer.add("Summary", Call.page(summaries, page, 1, SUMMARY_PAGE));
            answer.addProperty("total", summaries.size());
            answer.addProperty("unread_conv_count", unreadRooms);
            return answer;
        });
        s.route("POST", "/chat/delete_chat/", call -> {
            JsonObject chat = call.store.get("chats", call.param("room_id"));
            if (!isMember(chat, call.param("user_id"))) {
                return Call.fail("no_chat");
            }
            for (JsonObject message : messagesOf(call.store, chat.get("id").getAsString())) {
                call.store.remove("messages", message.get("id").getAsString());
            }
            synchronized (call.store) {
                for (JsonElement user : chat.getAsJsonArray("users")) {
                    chat.getAsJsonObject("unread").addProperty(user.getAsString(), 0);
                }
            }
            return Call.pass();
        });
    }

    /** The signed-in user answers the request the user user_id sent them. */
    private static JsonObject answerRequest(Call call, String status) {
        JsonObject chat = call.userId == null ? null : call.store.get("chats", roomId(call.userId, call.param("user_id")));
        if (chat == null || !"REQUESTED".equals(chat.get("status").getAsString())
                || call.userId.equals(chat.get("requested_by").getAsString())) {
            return Call.fail("no_request");
        }
        synchronized (call.store) {
            chat.addProperty("status", status);
            touch(call.store, chat);
        }
        if ("APPROVED".equals(status)) {
            Notifications.add(call, call.param("user_id"), "MESSAGE_APPROVE", "accepted your chat request", null, null, null);
        }
        return Call.pass();
    }

    private static JsonObject setBlocked(Call call, String blockedBy) {
        JsonObject chat = call.userId == null ? null : call.store.get("chats", roomId(call.userId, call.param("user_id")));
        if (chat == null) {
            return Call.fail("no_chat");
        }
        synchronized (call.store) {
            chat.addProperty("blocked_by", blockedBy);
        }
        return Call.pass();
    }

    private static JsonObject memberCall(Call call) {
        return isMember(call.store.get("chats", call.param("room_id")), call.userId) ? Call.pass() : Call.fail("no_chat");
    }

    /** The chat of two users, created (status BLANK) when they have none. */
    private static JsonObject chatOf(Store store, String a, String b) {
        String id = roomId(a, b);
        JsonObject chat = store.get("chats", id);
        if (chat == null) {
            chat = new JsonObject();
            chat.addProperty("id", id);
            JsonArray users = new JsonArray();
            users.add(a);
            users.add(b);
            chat.add("users", users);
            chat.addProperty("status", "BLANK");
            chat.addProperty("requested_by", "");
            chat.addProperty("blocked_by", "");
            JsonObject unread = new JsonObject();
            unread.addProperty(a, 0);
            unread.addProperty(b, 0);
            chat.add("unread", unread);
            store.insert("chats", chat);
        }
        return chat;
    }

    /** Both ids in numeric order (else text order) joined by "_", as the app derives it. */
    static String roomId(String a, String b) {
        int order;
        try {
            order = Long.compare(Long.parseLong(a), Long.parseLong(b));
        } catch (NumberFormatException e) {
            order = String.valueOf(a).compareTo(String.valueOf(b));
        }
        return order <= 0 ? a + "_" + b : b + "_" + a;
    }

    static boolean isMember(JsonObject chat, String userId) {
        return chat != null && userId != null && chat.getAsJsonArray("users").contains(new com.google.gson.JsonPrimitive(userId));
    }

    static boolean isBlocked(JsonObject chat) {
        return chat != null && chat.get("blocked_by").getAsString().length() > 0;
    }

    /** The approved chats of userId, the most recently active first. */
    static List<JsonObject> chatsOf(Store store, String userId) {
        List<JsonObject> chats = new ArrayList<>();
        for (JsonObject chat : store.all("chats")) {
            if (isMember(chat, userId) && "APPROVED".equals(chat.get("status").getAsString())) {
                chats.add(chat);
            }
        }
        chats.sort((x, y) -> Long.compare(y.get("active").getAsLong(), x.get("active").getAsLong()));
        return chats;
    }

    /** The messages of a room, newest first. */
    private static List<JsonObject> messagesOf(Store store, String roomId) {
        List<JsonObject> messages = new ArrayList<>();
        for (JsonObject message : store.all("messages")) {
            if (roomId.equals(message.get("room_id").getAsString())) {
                messages.add(message);
            }
        }
        return messages;
    }

    /** Stores a message of from in chat: SENT, unread for the other user. */
    static JsonObject addMessage(Store store, JsonObject chat, String from, String text, String uuid) {
        String to = other(chat, from);
        JsonObject message = new JsonObject();
        String id = String.valueOf(store.nextId());
        message.addProperty("id", id);
        message.addProperty("_id", id);
        message.add("room_id", chat.get("id"));
        message.addProperty("text", text == null ? "" : text);
        message.addProperty("from_user_id", from);
        message.addProperty("to_user_id", to);
        message.addProperty("status", "SENT");
        message.addProperty("uuid", uuid == null ? "" : uuid);
        message.addProperty("hidden", false);
        message.addProperty("is_system_generated", false);
        String now = isoDate();
        message.addProperty("createdAt", now);
        message.addProperty("updatedAt", now);
        synchronized (store) {
            store.insert("messages", message);
            JsonObject unread = chat.getAsJsonObject("unread");
            unread.addProperty(to, unread.get(to).getAsInt() + 1);
            touch(store, chat);
        }
        return message;
    }

    /** A chat as the messages tab of userId lists it. */
    static JsonObject summary(Store store, JsonObject chat, String userId) {
        String roomId = chat.get("id").getAsString();
        String partner = other(chat, userId);
        JsonObject summary = new JsonObject();
        summary.addProperty("_id", roomId);
        summary.addProperty("user_id", userId);
        summary.addProperty("partner_user_id", partner);
        summary.addProperty("room_id", roomId);
        summary.addProperty("unread_messages", chat.getAsJsonObject("unread").get(userId).getAsInt());
        summary.addProperty("blocked", isBlocked(chat));
        summary.add("partner_user_obj", userJson(store, partner));
        List<JsonObject> messages = messagesOf(store, roomId);
        if (!messages.isEmpty()) {
            summary.add("last_message", messages.get(0).deepCopy());
        }
        return summary;
    }

    /** A user as the app's User and ChatUserModel read one, from the "users" table. */
    static JsonObject userJson(Store store, String id) {
        JsonObject row = store.get("users", id);
        JsonObject user = new JsonObject();
        user.addProperty("id", id);
        for (String key : new String[]{"first_name", "last_name", "username", "gender", "age", "location", "profile_picture", "type"}) {
            JsonElement value = row == null ? null : row.get(key);
            user.addProperty(key, value == null || value.isJsonNull() ? "" : value.getAsString());
        }
        user.addProperty("is_verified", row != null && row.has("is_verified") && row.get("is_verified").getAsBoolean());
        user.add("common_people_to_meet", new JsonArray());
        return user;
    }

    static String other(JsonObject chat, String userId) {
        JsonArray users = chat.getAsJsonArray("users");
        return users.get(0).getAsString().equals(userId) ? users.get(1).getAsString() : users.get(0).getAsString();
    }

    private static void touch(Store store, JsonObject chat) {
        chat.addProperty("active", store.nextId());
    }

    private static String isoDate() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }

    private static String serverDate() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }
}
