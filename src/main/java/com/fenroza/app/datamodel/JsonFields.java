package com.fenroza.app.datamodel;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Reads one field of a server object. A key that is absent or null gives the default, so a model
 * built from a partial object keeps its defaults instead of throwing.
 */
final class JsonFields {

    private JsonFields() {
    }

    static JsonElement get(JsonObject object, String key) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) {
            return null;
        }
        return object.get(key);
    }

    static String string(JsonObject object, String key, String defaultValue) {
        JsonElement value = get(object, key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : defaultValue;
    }

    static boolean bool(JsonObject object, String key, boolean defaultValue) {
        JsonElement value = get(object, key);
        return value != null && value.isJsonPrimitive() ? value.getAsBoolean() : defaultValue;
    }

    static int integer(JsonObject object, String key, int defaultValue) {
        JsonElement value = get(object, key);
        return value != null && value.isJsonPrimitive() ? value.getAsInt() : defaultValue;
    }

    static double number(JsonObject object, String key, double defaultValue) {
        JsonElement value = get(object, key);
        return value != null && value.isJsonPrimitive() ? value.getAsDouble() : defaultValue;
    }

    static JsonObject object(JsonObject object, String key) {
        JsonElement value = get(object, key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }
}
