package com.fenroza.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Replacement, written for this project, of the app's servers' storage: what the app sends is kept
 * in memory, one table of JSON rows per kind of thing, for as long as the process lives.
 */
public final class Store {

    private final Map<String, LinkedHashMap<String, JsonObject>> tables = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    /** The rows that a fresh server holds (its catalogue), by table. */
    private final Map<String, List<JsonObject>> seeds = new HashMap<>();
    private final AtomicLong ids = new AtomicLong(100);

    public long nextId() {
        return ids.incrementAndGet();
    }

    /** Stores row under its "id", giving it a new numeric one when it has none. */
    public synchronized JsonObject insert(String table, JsonObject row) {
        if (!row.has("id")) {
            row.addProperty("id", nextId());
        }
        rows(table).put(row.get("id").getAsString(), row);
        return row;
    }

    public synchronized JsonObject get(String table, String id) {
        return id == null ? null : rows(table).get(id);
    }

    public synchronized JsonObject remove(String table, String id) {
        return rows(table).remove(id);
    }

    /** Every row of table, newest first. */
    public synchronized List<JsonObject> all(String table) {
        List<JsonObject> list = new ArrayList<>(rows(table).values());
        Collections.reverse(list);
        return list;
    }

    /** A new session for userId; its value is what the app sends back as its cookie. */
    public synchronized String newSession(String userId) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, userId);
        return token;
    }

    public synchronized String userOf(String session) {
        return session == null ? null : sessions.get(session);
    }

    /** Stores row as one that a fresh server holds: clear() keeps it as it was stored. */
    synchronized JsonObject seed(String table, JsonObject row) {
        seeds.computeIfAbsent(table, name -> new ArrayList<>()).add(row.deepCopy());
        return insert(table, row);
    }

    /** Forgets everything the app sent, tables and sessions: only the seeded rows stay. */
    public synchronized void clear() {
        tables.clear();
        sessions.clear();
        for (Map.Entry<String, List<JsonObject>> seeded : seeds.entrySet()) {
            for (JsonObject row : seeded.getValue()) {
                insert(seeded.getKey(), row.deepCopy());
            }
        }
    }

    public synchronized void endSession(String session) {
        sessions.remove(session);
    }

    private LinkedHashMap<String, JsonObject> rows(String table) {
        LinkedHashMap<String, JsonObject> rows = tables.get(table);
        if (rows == null) {
            rows = new LinkedHashMap<>();
            tables.put(table, rows);
        }
        return rows;
    }
}
