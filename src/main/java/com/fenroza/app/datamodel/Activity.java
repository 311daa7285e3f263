package com.fenroza.app.datamodel;

import com.google.gson.JsonObject;

/**
 * The activity a meetup is about ("post_activity"): {"id", "icon_colored"}.
 */
public class Activity {

    public String id = "";
    public String iconColored = "";

    public Activity(JsonObject object) {
        id = JsonFields.string(object, "id", id);
        iconColored = JsonFields.string(object, "icon_colored", iconColored);
    }
}
