package com.fenroza.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the local replacement of the app's servers, written for this project: posts, their
 * comments, likes, saves and reports, link previews, mentions, image uploads and Bing image search.
 *
 * A row of "posts" is kept in the shape the post details screen and the feed cards read:
 * id, type ("RECOMMEND", "QUESTION", ...), title, text, urlized_text (the text), topic
 * ({"id", "topic"}), created_by (the author's user row: id, first_name, last_name, gender,
 * profile_picture, ...), user_mentions ([{id, offset, length}]), people_to_meet ([{id, name}]), image,
 * image_width, image_height, preview_link, preview_image, preview_source, preview_source_icon,
 * preview_title, is_video, book_author, locations ([]), privacy, place_id, lat, long,
 * parent_post_id, timestamp ("yyyy-MM-dd HH:mm:ss", GMT), num_likes, num_comments,
 * comments_enabled, blocked_by (""), percentage_match_with_op, likers and savers (user ids).
 * Answers add the caller's liked_by_user, is_liked and is_saved. A row of "comments" holds id,
 * post_id, text, urlized_text, user_mentions, created_by, timestamp, num_likes, likers,
 * preview_link, preview_image, preview_title, preview_source, is_video; "images"
 * (rows a test stores: name, contentUrl, thumbnailUrl), the posts' own images and one image made
 * from the words searched answer image searches. Shares of a post ("shares"), requests for a post ("post_requests") and uploaded images
 * ("uploads": the Base64 text sent) are kept as sent; an uploaded image is served back at the URL
 * its upload answers.
 */
final class PostRoutes {

    static final int COMMENTS_PER_PAGE = 10;
    /** A link as typed: with or without its scheme. */
    static final Pattern LINK = Pattern.compile("(?i)(https?://)?([a-z0-9-]+\\.)+[a-z]{2,}([/?#]\\S*)?");

    private PostRoutes() {
    }

    static void register(RestServer s) {
        s.route("POST", "/app/create_post_reco/", PostRoutes::createPost);
        s.route("POST", "/app/create_post/", PostRoutes::createPost);
        s.route("POST", "/app/edit_post_reco/", PostRoutes::editPost);
        s.route("POST", "/app/edit_post/", PostRoutes::editPost);
        s.route("POST", "/app/delete_post/", call -> {
            JsonObject post = ownPost(call);
            if (post == null) {
                return Call.fail("not_allowed");
            }
            call.store.remove("posts", post.get("id").getAsString());
            return Call.pass();
        });
        s.route("GET", "/app/get_single_post/", PostRoutes::singlePost);
        s.route("GET", "/app/get_post_comments/", PostRoutes::comments);
        s.route("POST", "/app/create_post_comment/", call -> addComment(call, call.param("post_id")));
        s.route("POST", "/app/edit_post_comment/", call -> {
            JsonObject comment = call.store.get("comments", call.param("comment_id"));
            if (comment == null || !authorOf(comment).equals(call.userId)) {
                return Call.fail("not_allowed");
            }
            comment.addProperty("text", call.param("text"));
            comment.addProperty("urlized_text", call.param("text"));
            comment.add("user_mentions", mentions(call.param("user_mentions")));
            return Call.pass();
        });
        s.route("POST", "/app/delete_post_comment/", call -> {
            JsonObject comment = call.store.get("comments", call.param("comment_id"));
            JsonObject post = comment == null ? null : call.store.get("posts", comment.get("post_id").getAsString());
            // The comment's author or the post's author may delete it.
            if (comment == null || call.userId == null || !(authorOf(comment).equals(call.userId)
                    || (post != null && authorOf(post).equals(call.userId)))) {
                return Call.fail("not_allowed");
            }
            call.store.remove("comments", comment.get("id").getAsString());
            if (post != null) {
                post.addProperty("num_comments", Math.max(0, post.get("num_comments").getAsInt() - 1));
            }
            return Call.pass();
        });
        s.route("POST", "/app/like_post_comment/", call -> {
            JsonObject comment = call.store.get("comments", call.param("post_comment_id"));
            Notifications.add(call, comment == null ? null : authorOf(comment), "LIKE_POST_COMMENT", "liked your comment", null, comment, null);
            return mark(call, "comments", call.param("post_comment_id"), "likers", true);
        });
        s.route("POST", "/app/unlike_post_comment/", call -> mark(call, "comments", call.param("post_comment_id"), "likers", false));
        s.route("POST", "/app/like_post/", call -> {
            JsonObject post = call.store.get("posts", call.param("post_id"));
            Notifications.add(call, post == null ? null : authorOf(post), "FOLLOW_POST", post != null && FeedRoutes.isQuestion(post) ? "follows your question" : "liked your post", post, null, null);
            return mark(call, "posts", call.param("post_id"), "likers", true);
        });
        s.route("POST", "/app/unlike_post/", call -> mark(call, "posts", call.param("post_id"), "likers", false));
        s.route("POST", "/app/save_post/", call -> mark(call, "posts", call.param("post_id"), "savers", true));
        s.route("POST", "/app/unsave_post/", call -> mark(call, "posts", call.param("post_id"), "savers", false));
        s.route("POST", "/app/mute_post/", call -> mark(call, "posts", call.param("post_id"), "muters", true));
        s.route("POST", "/app/unmute_post/", call -> mark(call, "posts", call.param("post_id"), "muters", false));
        s.route("POST", "/app/turn_on_comments/", call -> commentsEnabled(call, true));
        s.route("POST", "/app/turn_off_comments/", call -> commentsEnabled(call, false));
        s.route("POST", "/app/report_spam_post/", call -> report(call, "POST", call.param("post_id")));
        s.route("POST", "/app/report_spam_post_comment/", call -> report(call, "COMMENT", call.param("comment_id")));
        s.route("GET", "/app/users_following_post/", call -> likers(call, "posts", call.param("post_id")));
        s.route("GET", "/app/users_following_post_comment/", call -> likers(call, "comments", call.param("comment_id")));
        // Only this route imitates a public service, the Bing Image Search v7 endpoint. The real
        // service refuses a call without its subscription key header. This stub checks no header
        // and answers any caller, whether or not a session is open.
        s.route("GET", "/bing/v7.0/images/search", PostRoutes::imageSearch);
        s.route("POST", "/app/create_ask_reco/", PostRoutes::createPost);
        s.route("POST", "/app/mandatory_create_post/", PostRoutes::createPost);
        s.route("POST", "/app/create_post_from_link/", call -> {
            JsonObject link = preview(call, call.param("link"));
            if (link != null) {
                call.params.put("preview_link", link.get("url").getAsString());
                call.params.put("preview_text", link.get("preview_title").getAsString());
                call.params.put("preview_image", link.get("preview_image_url").getAsString());
                call.params.put("source", link.get("preview_source").getAsString());
            }
            return createPost(call);
        });
        s.route("POST", "/app/edit_ask_reco/", PostRoutes::editPost);
        s.route("POST", "/app/mandatory_edit_post/", call -> {
            JsonObject post = ownPost(call);
            if (post == null) {
                return Call.fail("not_allowed");
            }
            post.addProperty("text", value(call, "text"));
            post.addProperty("urlized_text", value(call, "text"));
            return Call.pass();
        });
        s.route("GET", "/app/fetch_preview/", call -> {
            JsonObject link = preview(call, call.param("text"));
            return link == null ? Call.fail("no_link") : link;
        });
        s.route("GET", "/app/get_create_post_topics/", PostRoutes::topics);
        s.route("GET", "/app/mcp_topics/", PostRoutes::topics);
        s.route("GET", "/app/get_users_for_mentions", PostRoutes::mentionUsers);
        s.route("GET", "/app/get_users_for_mentions/", PostRoutes::mentionUsers);
        // Shares of a post with users and requests to a user for a post are kept as sent.
        s.route("POST", "/app/share_post_req/", call -> record(call, "shares", "post_id", "user_ids[]"));
        s.route("POST", "/app/request_to_post/", call -> {
            Notifications.add(call, call.param("user_id"), "REQUEST_TO_POST", "asked you to post", null, null, null);
            return record(call, "post_requests", "user_id");
        });
        s.route("POST", "/app/upload_image/", PostRoutes::uploadImage);
        // An uploaded image, by the URL its upload answered; its smaller copy (name_thumb.jpg) is
        // the same image.
        s.route("GET", "/app/uploads/*", call -> {
            String name = call.path.substring(call.path.lastIndexOf('/') + 1);
            JsonObject image = call.store.get("uploads", name.replace(".jpg", "").replace("_thumb", ""));
            return image == null ? Call.fail("no_such_image") : java.util.Base64.getMimeDecoder().decode(image.get("image").getAsString());
        });
    }

    static Object createPost(Call call) {
        JsonObject me = call.user();
        if (me == null) {
            return Call.fail("invalid_session");
        }
        String text = call.param("text") == null ? "" : call.param("text");
        String title = call.param("title") == null ? "" : call.param("title");
        if (text.trim().isEmpty() && title.trim().isEmpty() && call.param("preview_link") == null
                && call.param("image_url") == null) {
            return Call.fail("empty_post");
        }
        JsonObject post = new JsonObject();
        post.addProperty("type", call.param("post_type") == null ? "RECOMMEND" : call.param("post_type"));
        fill(call, post);
        post.add("created_by", FeedRoutes.shapeUser(call.store, me));
        post.addProperty("timestamp", now());
        post.addProperty("num_likes", 0);
        post.addProperty("num_comments", 0);
        post.addProperty("comments_enabled", true);
        post.addProperty("blocked_by", "");
        post.addProperty("percentage_match_with_op", 0);
        post.add("locations", new JsonArray());
        post.add("likers", new JsonArray());
        post.add("savers", new JsonArray());
        if (call.param("parent_post_id") != null) {
            post.addProperty("parent_post_id", call.param("parent_post_id"));
        }
        call.store.insert("posts", post);
        Notifications.mentioned(call, post.getAsJsonArray("user_mentions"), "USER_MENTIONS_IN_POST", "mentioned you in a post", post, null, null);
        JsonObject answer = Call.pass();
        answer.addProperty("post_id", post.get("id").getAsString());
        return answer;
    }

    static Object editPost(Call call) {
        JsonObject post = ownPost(call);
        if (post == null) {
            return Call.fail("not_allowed");
        }
        fill(call, post);
        JsonObject answer = Call.pass();
        answer.addProperty("post_id", post.get("id").getAsString());
        return answer;
    }

    /** Copies what the create and edit forms send into the post. */
    static void fill(Call call, JsonObject post) {
        String text = call.param("text") == null ? "" : call.param("text");
        post.addProperty("title", call.param("title") == null ? "" : call.param("title"));
        post.addProperty("text", text);
        post.addProperty("urlized_text", text);
        String topicId = call.param("topic_id");
        JsonObject topic = topicId == null ? null : call.store.get("topics", topicId);
        if (topic == null) {
            topic = new JsonObject();
            topic.addProperty("id", topicId == null ? "" : topicId);
            topic.addProperty("topic", topicId == null ? "" : topicId);
        }
        post.add("topic", topic.deepCopy());
        post.addProperty("image", value(call, "image_url"));
        post.addProperty("image_width", 0);
        post.addProperty("image_height", 0);
        post.addProperty("preview_link", value(call, "preview_link"));
        post.addProperty("preview_image", value(call, "preview_image"));
        post.addProperty("preview_title", value(call, "preview_text"));
        post.addProperty("preview_source", value(call, "source"));
        post.addProperty("preview_source_icon", "");
        post.addProperty("is_video", false);
        post.addProperty("book_author", value(call, "book_author"));
        post.addProperty("privacy", "-1".equals(call.param("place_id")) || call.param("place_id") == null ? "ALL" : "CITY");
        post.addProperty("place_id", value(call, "place_id"));
        post.addProperty("lat", value(call, "lat"));
        post.addProperty("long", value(call, "long"));
        post.add("user_mentions", mentions(call.param("user_mentions")));
        post.add("people_to_meet", peopleToMeet(call));
    }

    /**
     * The people-to-meet options sent (people_to_meet_ids), each as the cards read one: the entry
     * of a stored topic's "people_to_meet" with that id, else the id with a blank name.
     */
    static JsonArray peopleToMeet(Call call) {
        JsonArray people = new JsonArray();
        for (String id : value(call, "people_to_meet_ids").split(",")) {
            if (!id.isEmpty()) {
                people.add(FeedRoutes.interest(call.store, id));
            }
        }
        return people;
    }

    static Object singlePost(Call call) {
        if (call.user() == null) {
            return Call.fail("invalid_session");
        }
        JsonObject post = call.store.get("posts", call.param("post_id"));
        if (post == null && call.param("unique_url") != null) {
            post = call.store.get("posts", call.param("unique_url"));
        }
        if (post == null) {
            return Call.fail("no_post");
        }
        JsonArray posts = new JsonArray();
        posts.add(forCaller(call, post));
        JsonObject answer = Call.pass();
        answer.add("posts", posts);
        answer.addProperty("show_rate_us", false);
        return answer;
    }

    /** Comments of a post, newest first, ten a page from page 1. */
    static Object comments(Call call) {
        if (call.user() == null) {
            return Call.fail("invalid_session");
        }
        String postId = call.param("post_id");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject comment : call.store.all("comments")) {
            // The table holds meetup and event comments too, which have no post_id.
            if (FeedRoutes.text(comment, "post_id", "").equals(postId)) {
                rows.add(forCaller(call, comment));
            }
        }
        int page = call.intParam("page", 1);
        JsonObject answer = Call.pass();
        answer.add("post_comments", Call.page(rows, page, 1, COMMENTS_PER_PAGE));
        answer.addProperty("page", page);
        answer.addProperty("has_next_page", page * COMMENTS_PER_PAGE < rows.size());
        answer.addProperty("num_comments", rows.size());
        return answer;
    }

    static Object addComment(Call call, String postId) {
        JsonObject me = call.user();
        JsonObject post = call.store.get("posts", postId);
        String text = call.param("comment");
        if (me == null || post == null) {
            return Call.fail(me == null ? "invalid_session" : "no_post");
        }
        if (text == null || text.trim().isEmpty() || !post.get("comments_enabled").getAsBoolean()) {
            return Call.fail(text == null || text.trim().isEmpty() ? "empty_comment" : "comments_disabled");
        }
        JsonObject comment = new JsonObject();
        comment.addProperty("post_id", postId);
        comment.addProperty("text", text);
        comment.addProperty("urlized_text", text);
        comment.add("user_mentions", mentions(call.param("user_mentions")));
        comment.add("created_by", FeedRoutes.shapeUser(call.store, me));
        comment.addProperty("timestamp", now());
        comment.addProperty("num_likes", 0);
        comment.add("likers", new JsonArray());
        for (String key : new String[]{"preview_link", "preview_image", "preview_title", "preview_source"}) {
            comment.addProperty(key, "");
        }
        comment.addProperty("is_video", false);
        call.store.insert("comments", comment);
        post.addProperty("num_comments", post.get("num_comments").getAsInt() + 1);
        Notifications.add(call, authorOf(post), "COMMENT_ON_POST", "commented on your post", post, comment, null);
        Notifications.mentioned(call, comment.getAsJsonArray("user_mentions"), "USER_MENTIONS_IN_COMMENT", "mentioned you in a comment", post, comment, null);
        JsonObject answer = Call.pass();
        answer.addProperty("comment_id", comment.get("id").getAsString());
        answer.add("comment", forCaller(call, comment));
        return answer;
    }

    /** Adds the caller to (or takes them off) the row's list, keeping num_likes in step. */
    static Object mark(Call call, String table, String id, String list, boolean on) {
        JsonObject row = call.store.get(table, id);
        if (call.userId == null || row == null) {
            return Call.fail(call.userId == null ? "invalid_session" : "not_found");
        }
        synchronized (row) {
            if (!row.has(list)) {
                row.add(list, new JsonArray());
            }
            JsonArray ids = row.getAsJsonArray(list);
            boolean had = ids.contains(new com.google.gson.JsonPrimitive(call.userId));
            if (on && !had) {
                ids.add(call.userId);
            } else if (!on && had) {
                ids.remove(new com.google.gson.JsonPrimitive(call.userId));
            }
            if (list.equals("likers")) {
                row.addProperty("num_likes", ids.size());
                // liked_at: when each liker liked it (the store's next id then), as what a user did is ordered.
                JsonObject likedAt = row.has("liked_at") ? row.getAsJsonObject("liked_at") : new JsonObject();
                if (on && !had) {
                    likedAt.addProperty(call.userId, call.store.nextId());
                } else if (!on) {
                    likedAt.remove(call.userId);
                }
                row.add("liked_at", likedAt);
            }
        }
        return Call.pass();
    }

    static Object commentsEnabled(Call call, boolean enabled) {
        JsonObject post = ownPost(call);
        if (post == null) {
            return Call.fail("not_allowed");
        }
        post.addProperty("comments_enabled", enabled);
        return Call.pass();
    }

    static Object report(Call call, String type, String id) {
        if (call.userId == null || id == null) {
            return Call.fail("invalid_session");
        }
        JsonObject report = new JsonObject();
        report.addProperty("type", type);
        report.addProperty("object_id", id);
        report.addProperty("reported_by", call.userId);
        call.store.insert("reports", report);
        return Call.pass();
    }

    /** The users who like a post or comment, as the likers list reads them. */
    static Object likers(Call call, String table, String id) {
        JsonObject row = call.store.get(table, id);
        if (call.userId == null || row == null) {
            return Call.fail("not_found");
        }
        List<JsonObject> users = new ArrayList<>();
        if (row.has("likers")) {
            for (JsonElement userId : row.getAsJsonArray("likers")) {
                JsonObject user = call.store.get("users", userId.getAsString());
                if (user != null) {
                    users.add(user);
                }
            }
        }
        JsonObject answer = Call.pass();
        answer.add("users", Call.page(users, call.intParam("page", 1), 1, COMMENTS_PER_PAGE));
        answer.addProperty("total_users", users.size());
        answer.addProperty("page", call.intParam("page", 1));
        return answer;
    }

    /**
     * Images whose name holds every word of q: stored "images", then the posts' images, then the
     * one made from the words (SearchRoutes).
     */
    static Object imageSearch(Call call) {
        // A missing q is not refused here, unlike Bing, which answers an error when q is absent.
        // String.valueOf turns a missing q into the text "null", so the search looks for that
        // word. Lower-casing before the split makes every later comparison in matches case-blind.
        String[] words = String.valueOf(call.param("q")).toLowerCase(Locale.ROOT).trim().split("\\s+");
        // The default of 35 is the same as Bing's. Bing caps count at 150 and pages with offset,
        // but this stub takes count as sent, with no cap. It reads no offset, so every call starts
        // from the first match. It also ignores market, safe-search and the other filters Bing
        // accepts.
        int count = call.intParam("count", 35);
        JsonArray value = new JsonArray();
        for (JsonObject image : call.store.all("images")) {
            if (value.size() < count && matches(image.has("name") ? image.get("name").getAsString() : "", words)) {
                JsonObject found = image.deepCopy();
                if (!found.has("imageId")) {
                    found.addProperty("imageId", image.get("id").getAsString());
                }
                value.add(found);
            }
        }
        for (JsonObject post : call.store.all("posts")) {
            String url = post.get("image").getAsString().isEmpty() ? post.get("preview_image").getAsString()
                    : post.get("image").getAsString();
            String name = post.get("title").getAsString() + " " + post.get("text").getAsString();
            if (value.size() < count && !url.isEmpty() && matches(name, words)) {
                JsonObject found = new JsonObject();
                found.addProperty("imageId", "post" + post.get("id").getAsString());
                found.addProperty("name", name.trim());
                found.addProperty("contentUrl", url);
                found.addProperty("thumbnailUrl", url);
                value.add(found);
            }
        }
        String typed = String.valueOf(call.param("q")).trim();
        if (value.size() < count && !typed.isEmpty()) {
            JsonObject found = new JsonObject();
            found.addProperty("imageId", SearchRoutes.made(typed));
            found.addProperty("name", typed);
            found.addProperty("contentUrl", Catalogue.found);
            found.addProperty("thumbnailUrl", Catalogue.found);
            value.add(found);
        }
        // Bing's answer also carries a type marker, an estimated match total and a next offset
        // beside value. This stub sends value alone. Each entry it builds holds only imageId,
        // name, contentUrl and thumbnailUrl, with no width, height or encoding format.
        JsonObject answer = new JsonObject();
        answer.add("value", value);
        return answer;
    }

    static boolean matches(String name, String[] words) {
        String lower = name.toLowerCase(Locale.ROOT);
        for (String word : words) {
            if (!lower.contains(word)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The preview of the first link in text: that of a stored post that shows the link, else one
     * made from the link itself (its host as the source, the link as the title, no image).
     */
    static JsonObject preview(Call call, String text) {
        Matcher link = LINK.matcher(text == null ? "" : text);
        if (!link.find()) {
            return null;
        }
        String url = link.group();
        JsonObject answer = Call.pass();
        answer.addProperty("url", url);
        for (JsonObject post : call.store.all("posts")) {
            if (url.equals(FeedRoutes.text(post, "preview_link", ""))) {
                answer.addProperty("preview_title", FeedRoutes.text(post, "preview_title", url));
                answer.addProperty("preview_source", FeedRoutes.text(post, "preview_source", ""));
                answer.addProperty("preview_image_url", FeedRoutes.text(post, "preview_image", ""));
                return answer;
            }
        }
        String host = URI.create(url.matches("(?i)https?://.*") ? url : "http://" + url).getHost();
        answer.addProperty("preview_title", url);
        answer.addProperty("preview_source", host == null ? url : host.replaceFirst("^www\\.", ""));
        answer.addProperty("preview_image_url", "");
        return answer;
    }

    /** Every stored topic, oldest first, with its people-to-meet options and the caller's follow. */
    static Object topics(Call call) {
        JsonObject me = call.user();
        if (me == null) {
            return Call.fail("invalid_session");
        }
        List<JsonObject> rows = call.store.all("topics");
        Collections.reverse(rows);
        JsonArray topics = new JsonArray();
        for (JsonObject row : rows) {
            JsonObject topic = row.deepCopy();
            if (!topic.has("people_to_meet")) {
                topic.add("people_to_meet", new JsonArray());
            }
            topic.addProperty("is_following", FeedRoutes.follows(me, row.get("id").getAsString()));
            topics.add(topic);
        }
        JsonObject answer = Call.pass();
        answer.add("topics", topics);
        return answer;
    }

    /** Users other than the caller whose name holds q, ten a page, with q and page echoed. */
    static Object mentionUsers(Call call) {
        if (call.userId == null) {
            return Call.fail("invalid_session");
        }
        String q = value(call, "q");
        List<JsonObject> users = new ArrayList<>();
        for (JsonObject user : call.store.all("users")) {
            String name = FeedRoutes.text(user, "first_name", "") + " " + FeedRoutes.text(user, "last_name", "");
            if (!user.get("id").getAsString().equals(call.userId) && matches(name, new String[]{q.toLowerCase(Locale.ROOT).trim()})) {
                JsonObject shaped = FeedRoutes.shapeUser(call.store, user);
                shaped.remove("access_token");
                users.add(shaped);
            }
        }
        int page = call.intParam("page", 1);
        JsonObject answer = Call.pass();
        answer.add("results", Call.page(users, page, 1, COMMENTS_PER_PAGE));
        answer.addProperty("q", q);
        answer.addProperty("page", page);
        return answer;
    }

    /** Keeps the caller and the named fields of the request as a row of table. */
    static Object record(Call call, String table, String... fields) {
        if (call.userId == null) {
            return Call.fail("invalid_session");
        }
        JsonObject row = new JsonObject();
        row.addProperty("from_user", call.userId);
        for (String field : fields) {
            row.addProperty(field, value(call, field));
        }
        call.store.insert(table, row);
        return Call.pass();
    }

    /**
     * Keeps the uploaded image (its Base64 text, or a multipart file's name) and answers its URL
     * on this server. The server answers JSON only, so that URL does not serve the image back.
     */
    static Object uploadImage(Call call) {
        if (call.userId == null || value(call, "image").isEmpty()) {
            return Call.fail(call.userId == null ? "invalid_session" : "no_image");
        }
        JsonObject image = new JsonObject();
        image.addProperty("user_id", call.userId);
        image.addProperty("object_type", value(call, "object_type"));
        image.addProperty("image", value(call, "image"));
        call.store.insert("uploads", image);
        JsonObject answer = Call.pass();
        answer.addProperty("image_url", System.getProperty(LocalServers.SETTING) + "/app/uploads/" + image.get("id").getAsString() + ".jpg");
        return answer;
    }

    /** A copy with the caller's own flags. */
    static JsonObject forCaller(Call call, JsonObject row) {
        JsonObject copy = row.deepCopy();
        com.google.gson.JsonPrimitive me = new com.google.gson.JsonPrimitive(String.valueOf(call.userId));
        boolean liked = row.has("likers") && row.getAsJsonArray("likers").contains(me);
        copy.addProperty("liked_by_user", liked);
        copy.addProperty("is_liked", liked);
        copy.addProperty("is_saved", row.has("savers") && row.getAsJsonArray("savers").contains(me));
        copy.addProperty("is_notification_on", !(row.has("muters") && row.getAsJsonArray("muters").contains(me)));
        return copy;
    }

    static JsonObject ownPost(Call call) {
        JsonObject post = call.store.get("posts", call.param("post_id"));
        return post != null && call.userId != null && authorOf(post).equals(call.userId) ? post : null;
    }

    static String authorOf(JsonObject row) {
        JsonElement author = row.get("created_by");
        return author.isJsonObject() ? author.getAsJsonObject().get("id").getAsString() : author.getAsString();
    }

    static JsonArray mentions(String json) {
        try {
            JsonElement parsed = json == null ? null : JsonParser.parseString(json);
            return parsed != null && parsed.isJsonArray() ? parsed.getAsJsonArray() : new JsonArray();
        } catch (RuntimeException e) {
            return new JsonArray();
        }
    }

    static String value(Call call, String name) {
        return call.param(name) == null ? "" : call.param(name);
    }

    static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }
}
