package com.fenroza.server;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Replacement, written for this project, of the app's chat socket.io server (netty-socketio, which
 * speaks socket.io-client 1.0.0's protocol), on the port after the HTTP server's. A chat screen
 * joins its room ("join_chat"); the messages tab joins its user's summary ("join_summary"). Messages
 * are kept in the Store's "messages" table and rooms in its "chats" table, shared with
 * {@link ChatRoutes}: a new message is stored, sent back to the room (the sender matches it by its
 * uuid) and to both users' summaries; typing, presence and delivered/seen marks go to the room
 * and to the summaries. Nothing is relayed from or to a blocked room.
 */
public final class SocketServer {

    private static volatile SocketServer running;

    private final Store store;
    private final SocketIOServer server;
    /** Who each connected client is, once it said so (join_chat, join_summary). */
    private final Map<SocketIOClient, String> users = new ConcurrentHashMap<>();

    private SocketServer(Store store, int port) {
        this.store = store;
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        server = new SocketIOServer(config);
        server.addDisconnectListener(users::remove);
        server.addEventListener("join_chat", Map.class, (client, data, ack) -> {
            users.put(client, str(data, "user_id"));
            client.joinRoom(room(str(data, "room_id")));
            server.getRoomOperations(room(str(data, "room_id"))).sendEvent("join_chat", client, data);
        });
        server.addEventListener("join_summary", String.class, (client, userId, ack) -> {
            users.put(client, userId);
            client.joinRoom(summary(userId));
        });
        server.addEventListener("refresh_summary", String.class, (client, userId, ack) -> {
            for (JsonObject chat : ChatRoutes.chatsOf(store, userId)) {
                client.sendEvent("update_summary", plain(ChatRoutes.summary(store, chat, userId)));
            }
        });
        server.addEventListener("new_message", Map.class, (client, data, ack) -> newMessage(data));
        server.addEventListener("typing", Map.class, (client, data, ack) -> typing("typing", client, data));
        server.addEventListener("stop_typing", Map.class, (client, data, ack) -> typing("stop_typing", client, data));
        server.addEventListener("mark_message_seen", Map.class,
                (client, data, ack) -> mark(str(data, "message_id"), str(data, "user_id"), "SEEN", "mark_message_seen"));
        server.addEventListener("mark_message_delivered", Map.class,
                (client, data, ack) -> mark(str(data, "message_id"), str(data, "user_id"), "DELIVERED", "mark_message_delivered"));
        server.addEventListener("user_room_presence", Map.class, (client, data, ack) -> {
            if (!ChatRoutes.isBlocked(store.get("chats", str(data, "room_id")))) {
                server.getRoomOperations(room(str(data, "room_id"))).sendEvent("user_room_presence", client, data);
            }
        });
    }

    /** Starts the server on 127.0.0.1:port. */
    public static SocketServer start(Store store, int port) {
        SocketServer socketServer = new SocketServer(store, port);
        socketServer.server.start();
        running = socketServer;
        return socketServer;
    }

    /** Whether userId has a socket open here. */
    static boolean isOnline(String userId) {
        return running != null && running.users.containsValue(userId);
    }

    /** Sends event with payload to the messages tab of userId, if the server runs. */
    static void toSummary(String userId, String event, JsonObject payload) {
        if (running != null) {
            running.server.getRoomOperations(summary(userId)).sendEvent(event, plain(payload));
        }
    }

    private void newMessage(Map<?, ?> data) {
        JsonObject chat = store.get("chats", str(data, "room_id"));
        String from = str(data, "from_user_id");
        if (chat == null || ChatRoutes.isBlocked(chat) || !ChatRoutes.isMember(chat, from)) {
            return;
        }
        JsonObject message = ChatRoutes.addMessage(store, chat, from, str(data, "message"), str(data, "uuid"));
        server.getRoomOperations(room(chat.get("id").getAsString())).sendEvent("new_message", plain(message));
        for (JsonElement user : chat.getAsJsonArray("users")) {
            toSummary(user.getAsString(), "new_message", ChatRoutes.summary(store, chat, user.getAsString()));
        }
    }

    private void typing(String event, SocketIOClient client, Map<?, ?> data) {
        JsonObject chat = store.get("chats", str(data, "room_id"));
        if (chat == null || ChatRoutes.isBlocked(chat)) {
            return;
        }
        server.getRoomOperations(room(str(data, "room_id"))).sendEvent(event, client, data);
        server.getRoomOperations(summary(str(data, "to_user_id"))).sendEvent(event, data);
    }

    /** The reader marks a message of the other user: it never goes back from SEEN. */
    private void mark(String messageId, String readerId, String status, String event) {
        JsonObject message = store.get("messages", messageId);
        if (message == null || readerId == null || !readerId.equals(message.get("to_user_id").getAsString())) {
            return;
        }
        JsonObject chat = store.get("chats", message.get("room_id").getAsString());
        if (ChatRoutes.isBlocked(chat)) {
            return;
        }
        synchronized (store) {
            if (!"SEEN".equals(message.get("status").getAsString())) {
                message.addProperty("status", status);
            }
            if ("SEEN".equals(status)) {
                chat.getAsJsonObject("unread").addProperty(readerId, 0);
            }
        }
        server.getRoomOperations(room(chat.get("id").getAsString())).sendEvent(event, plain(message));
        for (JsonElement user : chat.getAsJsonArray("users")) {
            toSummary(user.getAsString(), event, message);
        }
    }

    private static String room(String roomId) {
        return "room:" + roomId;
    }

    private static String summary(String userId) {
        return "summary:" + userId;
    }

    private static String str(Map<?, ?> data, String key) {
        Object value = data == null ? null : data.get(key);
        return value == null ? null : String.valueOf(value);
    }

    /** A JSON row as maps, lists and plain values, the way the socket sends objects. */
    static Object plain(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            Set<Map.Entry<String, JsonElement>> entries = element.getAsJsonObject().entrySet();
            for (Map.Entry<String, JsonElement> entry : entries) {
                map.put(entry.getKey(), plain(entry.getValue()));
            }
            return map;
        }
        if (element.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : (JsonArray) element) {
                list.add(plain(item));
            }
            return list;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            double value = primitive.getAsDouble();
            return value == Math.rint(value) ? (Object) primitive.getAsLong() : (Object) value;
        }
        return primitive.getAsString();
    }
}
