package com.fenroza.app.datamodel;

import com.google.gson.JsonObject;

/**
 * A place a post or meetup is tagged with: {"id", "name", "type" (AREA, CITY, COUNTRY,
 * BUSINESS), "image", "google_id"}. Missing keys read as "".
 */
public class Place {

    private final String id;
    private final String name;
    private final String type;
    private final String image;
    private final String googleId;

    public Place(JsonObject object) {
        id = JsonFields.string(object, "id", "");
        name = JsonFields.string(object, "name", "");
        type = JsonFields.string(object, "type", "");
        image = JsonFields.string(object, "image", "");
        googleId = JsonFields.string(object, "google_id", "");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getImage() {
        return image;
    }

    public String getGoogle_id() {
        return googleId;
    }
}
