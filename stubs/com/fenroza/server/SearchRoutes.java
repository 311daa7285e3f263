package com.fenroza.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Part of the local replacement of the app's servers, written for this project: the hashtag search
 * (the stored "posts" whose title or text holds the query, newest first, each with obj_type
 * "POST"), its suggestions (the authors of those posts and how many there are), a person card's
 * friend request status (from the chat routes' "chats" row of the two users), Google Books' volume
 * search (over the books of the stored posts) and LinkedIn's school and company search (over the
 * stored "colleges" and "companies": name, image). The real backend's ranking is not rebuilt.
 * The outside searches (these two, TMDB's film and TV search, YouTube's video search, Google's
 * suggestions, and the image and place searches of PostRoutes and EventRoutes) are plain stand-ins,
 * not rebuilt: each also answers one result made from the words searched, named by them, with an
 * id of its own (made) and the catalogue's placeholder picture (Catalogue.found), which also
 * stands for TMDB's posters. Google's reverse geocoding answers the stored place of category
 * "locality" nearest the point.
 */
final class SearchRoutes {

    private SearchRoutes() {
    }

    static void register(RestServer s) {
        s.route("GET", "/books/v1/volumes", SearchRoutes::books);
        s.route("GET", "/ta/federator", SearchRoutes::schoolsOrCompanies);
        s.route("GET", "/3/search/movie", SearchRoutes::films);
        s.route("GET", "/3/search/tv", SearchRoutes::films);
        // TMDB's posters: the poster_path that films answers names the placeholder picture.
        s.route("GET", "/tmdb/t/p/*", Catalogue::image);
        s.route("GET", "/youtube/v3/search", call -> {
            String words = String.valueOf(call.param("q")).trim();
            JsonObject answer = new JsonObject();
            JsonArray items = new JsonArray();
            if (!words.isEmpty()) {
                JsonObject id = new JsonObject();
                id.addProperty("videoId", made(words));
                JsonObject picture = new JsonObject();
                picture.addProperty("url", Catalogue.found);
                JsonObject thumbnails = new JsonObject();
                for (String size : new String[]{"default", "medium", "high"}) {
                    thumbnails.add(size, picture);
                }
                JsonObject snippet = new JsonObject();
                snippet.addProperty("title", words);
                snippet.addProperty("channelTitle", "");
                snippet.add("thumbnails", thumbnails);
                JsonObject item = new JsonObject();
                item.add("id", id);
                item.add("snippet", snippet);
                items.add(item);
            }
            answer.add("items", items);
            return answer;
        });
        // Google's suggestions (output=firefox): [q, [the titles of stored posts that hold q, q]].
        s.route("GET", "/complete/search", call -> {
            String words = String.valueOf(call.param("q")).trim();
            JsonArray suggestions = new JsonArray();
            for (JsonObject post : call.store.all("posts")) {
                String title = FeedRoutes.text(post, "title", "");
                if (!words.isEmpty() && title.toLowerCase(Locale.ROOT).contains(words.toLowerCase(Locale.ROOT))
                        && !suggestions.contains(new com.google.gson.JsonPrimitive(title))) {
                    suggestions.add(title);
                }
            }
            if (!words.isEmpty() && !suggestions.contains(new com.google.gson.JsonPrimitive(words))) {
                suggestions.add(words);
            }
            JsonArray answer = new JsonArray();
            answer.add(call.param("q"));
            answer.add(suggestions);
            return answer;
        });
        s.route("GET", "/maps/api/geocode/json", call -> {
            String[] at = String.valueOf(call.param("latlng")).split(",");
            JsonObject nearest = null;
            double best = Double.MAX_VALUE;
            for (JsonObject place : call.store.all("places")) {
                if (place.has("lat") && "locality".equals(FeedRoutes.text(place, "category", ""))) {
                    double metres = EventRoutes.metres(Double.parseDouble(at[0]), Double.parseDouble(at[1]),
                            place.get("lat").getAsDouble(), place.get("lng").getAsDouble());
                    if (metres < best) {
                        best = metres;
                        nearest = place;
                    }
                }
            }
            JsonArray results = new JsonArray();
            if (nearest != null) {
                JsonObject component = new JsonObject();
                component.addProperty("long_name", FeedRoutes.text(nearest, "name", ""));
                JsonArray components = new JsonArray();
                components.add(component);
                JsonArray types = new JsonArray();
                types.add("locality");
                JsonObject result = new JsonObject();
                result.addProperty("place_id", FeedRoutes.text(nearest, "google_id", ""));
                result.add("types", types);
                result.add("address_components", components);
                results.add(result);
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("status", nearest == null ? "ZERO_RESULTS" : "OK");
            answer.add("results", results);
            return answer;
        });
        s.route("GET", "/app/search/", call -> {
            if (call.user() == null) {
                return Call.fail("invalid_session");
            }
            List<JsonObject> results = new ArrayList<>();
            for (JsonObject post : matching(call)) {
                JsonObject item = FeedRoutes.shapePost(call, PostRoutes.forCaller(call, post));
                item.add("created_by", FeedRoutes.shapeUser(call.store, item.getAsJsonObject("created_by")));
                item.addProperty("obj_type", "POST");
                results.add(item);
            }
            JsonObject answer = Call.pass();
            answer.add("results", Call.page(results, call.intParam("page", 1), 1, FeedRoutes.PAGE_SIZE));
            return answer;
        });
        s.route("GET", "/app/auto_suggest/", call -> {
            if (call.user() == null) {
                return Call.fail("invalid_session");
            }
            List<JsonObject> posts = matching(call);
            Map<String, JsonObject> authors = new LinkedHashMap<>();
            for (JsonObject post : posts) {
                JsonObject author = FeedRoutes.shapePost(call, post).getAsJsonObject("created_by");
                authors.putIfAbsent(author.get("id").getAsString(), FeedRoutes.shapeUser(call.store, author));
            }
            JsonObject answer = Call.pass();
            answer.add("results", Call.page(new ArrayList<>(authors.values()), 1, 1, FeedRoutes.PAGE_SIZE));
            answer.addProperty("post_count", posts.size());
            return answer;
        });
        s.route("GET", "/app/get_friend_request_status/", call -> {
            String other = call.param("user_id");
            JsonObject user = call.store.get("users", other);
            if (call.userId == null || user == null) {
                return Call.fail("no_such_user");
            }
            JsonObject chat = null;
            for (JsonObject row : call.store.all("chats")) {
                String users = String.valueOf(row.get("users"));
                if (users.contains("\"" + call.userId + "\"") && users.contains("\"" + other + "\"")) {
                    chat = row;
                }
            }
            String status = chat == null ? "BLANK" : chat.get("status").getAsString();
            if ("REQUESTED".equals(status) && !call.userId.equals(chat.get("requested_by").getAsString())) {
                status = "REQUEST_RECEIVED";
            }
            JsonObject answer = Call.pass();
            answer.addProperty("chat_status", status);
            answer.addProperty("allow_anyone_to_message",
                    "true".equals(FeedRoutes.text(user, "allow_anyone_to_message", "")));
            return answer;
        });
    }

    /** A book once for each title and author that a stored post names and that holds "q". */
    static Object books(Call call) {
        String query = String.valueOf(call.param("q")).trim().toLowerCase(Locale.ROOT);
        Map<String, JsonObject> books = new LinkedHashMap<>();
        for (JsonObject post : call.store.all("posts")) {
            String title = FeedRoutes.text(post, "title", "");
            String author = FeedRoutes.text(post, "book_author", "");
            if (!author.isEmpty() && !query.isEmpty() && (title + " " + author).toLowerCase(Locale.ROOT).contains(query)) {
                JsonObject info = new JsonObject();
                info.addProperty("title", title);
                JsonArray authors = new JsonArray();
                authors.add(author);
                info.add("authors", authors);
                JsonObject images = new JsonObject();
                images.addProperty("thumbnail", FeedRoutes.text(post, "preview_image", ""));
                info.add("imageLinks", images);
                info.addProperty("infoLink", FeedRoutes.text(post, "preview_link", ""));
                JsonObject volume = new JsonObject();
                volume.addProperty("id", post.get("id").getAsString());
                volume.add("volumeInfo", info);
                books.putIfAbsent(title + "\n" + author, volume);
            }
        }
        JsonArray items = new JsonArray();
        books.values().forEach(items::add);
        String words = String.valueOf(call.param("q")).trim();
        if (!words.isEmpty()) {
            JsonObject info = new JsonObject();
            info.addProperty("title", words);
            JsonObject images = new JsonObject();
            images.addProperty("thumbnail", Catalogue.found);
            info.add("imageLinks", images);
            JsonObject volume = new JsonObject();
            volume.addProperty("id", made(words));
            volume.add("volumeInfo", info);
            items.add(volume);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("totalItems", items.size());
        answer.add("items", items);
        return answer;
    }

    /** The schools ("types" school) or companies whose name holds "query", as LinkedIn lists them. */
    static Object schoolsOrCompanies(Call call) {
        String type = String.valueOf(call.param("types"));
        String query = String.valueOf(call.param("query")).trim().toLowerCase(Locale.ROOT);
        JsonArray results = new JsonArray();
        for (JsonObject row : call.store.all("school".equals(type) ? "colleges" : "companies")) {
            if (FeedRoutes.text(row, "name", "").toLowerCase(Locale.ROOT).contains(query)) {
                JsonObject result = new JsonObject();
                result.addProperty("displayName", FeedRoutes.text(row, "name", ""));
                if (row.has("image")) {
                    result.addProperty("imageUrl", FeedRoutes.text(row, "image", ""));
                }
                results.add(result);
            }
        }
        if (!query.isEmpty()) {
            JsonObject result = new JsonObject();
            result.addProperty("displayName", String.valueOf(call.param("query")).trim());
            result.addProperty("imageUrl", Catalogue.found);
            results.add(result);
        }
        JsonObject list = new JsonObject();
        list.add("resultList", results);
        JsonObject answer = new JsonObject();
        answer.add(type, list);
        return answer;
    }

    /** TMDB's film or TV search: the film (or show) named by the words searched, "query". */
    static Object films(Call call) {
        String words = String.valueOf(call.param("query")).trim();
        JsonArray results = new JsonArray();
        if (!words.isEmpty()) {
            JsonObject film = new JsonObject();
            film.addProperty("id", made(words));
            film.addProperty(call.path.endsWith("/tv") ? "name" : "title", words);
            film.addProperty("poster_path", "/found.png");
            results.add(film);
        }
        JsonObject answer = new JsonObject();
        answer.add("results", results);
        return answer;
    }

    /** The id of a result made from the words searched: "typed_" and the words in URL-safe Base64. */
    static String made(String words) {
        return "typed_" + java.util.Base64.getUrlEncoder().withoutPadding()
                .encodeToString(words.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** The words searched that made gave the id for, or null for an id that made did not give. */
    static String words(String id) {
        return !id.startsWith("typed_") ? null
                : new String(java.util.Base64.getUrlDecoder().decode(id.substring(6)), java.nio.charset.StandardCharsets.UTF_8);
    }

    /** Stored posts whose title or text holds the query "q" (any case), newest first. */
    static List<JsonObject> matching(Call call) {
        String query = String.valueOf(call.param("q")).trim().toLowerCase(Locale.ROOT);
        List<JsonObject> posts = new ArrayList<>();
        for (JsonObject post : call.store.all("posts")) {
            String words = (FeedRoutes.text(post, "title", "") + " " + FeedRoutes.text(post, "text", ""))
                    .toLowerCase(Locale.ROOT);
            if (!query.isEmpty() && words.contains(query)) {
                posts.add(post);
            }
        }
        return posts;
    }
}
