package com.fenroza.app.datamodel;

import com.google.gson.JsonObject;

/**
 * One image of a Bing image search reply ("value" entries: "imageId", "contentUrl",
 * "thumbnailUrl"). Without a thumbnail the full image stands in.
 */
public class BingImageData {

    public String id = "";
    public String imageurl = "";
    public String thumbnailUrl = "";
    public String searchQuery = "";

    public void bindJsonData(JsonObject object) {
        id = JsonFields.string(object, "imageId", "");
        imageurl = JsonFields.string(object, "contentUrl", "");
        thumbnailUrl = JsonFields.string(object, "thumbnailUrl", imageurl);
    }
}
