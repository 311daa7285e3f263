package com.fenroza.app.datamodel;

import com.google.gson.JsonObject;

/**
 * One thing two users both like: {"name"}.
 */
public class Like {

    private final String name;

    public Like(JsonObject object) {
        name = JsonFields.string(object, "name", "");
    }

    public String getName() {
        return name;
    }
}
