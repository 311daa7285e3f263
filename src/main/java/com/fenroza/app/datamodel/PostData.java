package com.fenroza.app.datamodel;

import android.text.Html;

import com.google.gson.JsonObject;

/**
 * A post as the server sends it, with what chat, sharing and the video player show of it.
 * Missing keys keep the defaults below.
 */
public class PostData {

    static final String SHARE_URL = "https://share.example/post/";

    public String id = "";
    public String postType = "";
    public String title = "";
    public String text = "";
    public String imageUrl = "";
    public String previewImageUrl = "";
    public String previewSource = "";
    public String uniqueUrl = "";
    public boolean isVideo;
    public boolean isLiked;
    public int numLikes;
    public int numComments;
    public Topic topic;

    public PostData(JsonObject object) {
        id = JsonFields.string(object, "id", id);
        postType = JsonFields.string(object, "type", postType);
        title = JsonFields.string(object, "title", title);
        text = JsonFields.string(object, "text", text);
        imageUrl = JsonFields.string(object, "image", imageUrl);
        previewImageUrl = JsonFields.string(object, "preview_image", previewImageUrl);
        previewSource = JsonFields.string(object, "preview_source", previewSource);
        uniqueUrl = JsonFields.string(object, "unique_url", uniqueUrl);
        isVideo = JsonFields.bool(object, "is_video", false);
        isLiked = JsonFields.bool(object, "liked_by_user", false);
        numLikes = JsonFields.integer(object, "num_likes", 0);
        numComments = JsonFields.integer(object, "num_comments", 0);
        JsonObject topicObject = JsonFields.object(object, "topic");
        topic = topicObject != null ? new Topic(topicObject) : new Topic();
    }

    /** The post's public page; callers add their own query. */
    public String getShareLink() {
        return SHARE_URL + uniqueUrl;
    }

    /** The title, or the plain text of the post when it has none. */
    public String getShareText() {
        if (title.trim().length() > 0) {
            return title.trim();
        }
        return Html.fromHtml(text).toString().trim();
    }
}
