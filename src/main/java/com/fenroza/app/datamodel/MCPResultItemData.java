/*
 * Turns one result from one of several outside search services into a common shape: an id, a
 * title, a short description line, links and three thumbnail sizes. bindJsonData picks the reply
 * format by category and fills the fields in place. Fields a branch doesn't touch keep their
 * earlier values, such as isVideo outside the music branch. Every lookup goes through JsonFields,
 * which also returns the default when the parent object is null, so partial replies give empty
 * strings instead of exceptions.
 */
package com.fenroza.app.datamodel;

import com.fenroza.app.ResultCategory;
import com.fenroza.app.ServerAddress;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * One result of a music, movie, book or TV search, read from that service's own reply: YouTube
 * search items for music, TMDb results for movies and TV shows, Google Books volumes for books.
 * Fields a reply lacks stay "".
 */
public class MCPResultItemData {

    /**
     * Base that a TMDb size name and the poster path are appended to.
     */
    static final String TMDB_IMAGE_URL = ServerAddress.of("https://image.tmdb.org/t/p/", "/tmdb/t/p/");

    public String id = "";
    public String title = "";
    public String description = "";
    public String interest = "";
    public String url = "";
    public String source = "";
    public String sourceUrl = "";
    public String searchQuery = "";
    public String thumbNail = "";
    public String thumbNailSmall = "";
    public String thumbNailLarge = "";
    public boolean isVideo;

    public void bindJsonData(JsonObject object, ResultCategory category) {
        switch (category) {
            case MUSIC: {
                JsonObject idObject = JsonFields.object(object, "id");
                // JsonFields.string on a null idObject returns the default, so a reply without an
                // "id" object gives an empty id.
                id = JsonFields.string(idObject, "videoId", "");
                JsonObject snippet = JsonFields.object(object, "snippet");
                title = JsonFields.string(snippet, "title", "");
                description = JsonFields.string(snippet, "channelTitle", "");
                JsonObject thumbnails = JsonFields.object(snippet, "thumbnails");
                // Thumbnails fall back upward: medium uses default when absent, and high uses
                // medium, so a reply with only "default" fills all three slots with that url.
                thumbNailSmall = JsonFields.string(JsonFields.object(thumbnails, "default"), "url", "");
                thumbNail = JsonFields.string(JsonFields.object(thumbnails, "medium"), "url", thumbNailSmall);
                thumbNailLarge = JsonFields.string(JsonFields.object(thumbnails, "high"), "url", thumbNail);
                // An empty id gives an empty url rather than a watch link without a video.
                url = id.isEmpty() ? "" : "https://www.youtube.com/watch?v=" + id;
                source = "YOUTUBE";
                sourceUrl = "youtube.com";
                isVideo = true;
                break;
            }
            case MOVIE:
            case TVSHOW: {
                id = JsonFields.string(object, "id", "");
                // Movies carry "title" and "release_date", TV shows "name" and "first_air_date".
                title = JsonFields.string(object, "title", JsonFields.string(object, "name", ""));
                String date = JsonFields.string(object, "release_date", JsonFields.string(object, "first_air_date", ""));
                // Keeps only the year: "2019-05-24" gives "2019"; dates shorter than four
                // characters pass unchanged.
                description = date.length() >= 4 ? date.substring(0, 4) : date;
                String poster = JsonFields.string(object, "poster_path", "");
                if (!poster.isEmpty()) {
                    // The size segment goes between the base and poster_path, with w92, w185 and
                    // w500 filling the small, normal and large slots; without a poster all three
                    // keep their earlier values.
                    thumbNailSmall = TMDB_IMAGE_URL + "w92" + poster;
                    thumbNail = TMDB_IMAGE_URL + "w185" + poster;
                    thumbNailLarge = TMDB_IMAGE_URL + "w500" + poster;
                }
                // Movie id 550 gives the link ending movie/550; a TV show with that id gives
                // tv/550.
                url = "https://www.themoviedb.org/" + (category == ResultCategory.MOVIE ? "movie/" : "tv/") + id;
                source = "TMDB";
                sourceUrl = "themoviedb.org";
                break;
            }
            case BOOKS: {
                id = JsonFields.string(object, "id", "");
                JsonObject info = JsonFields.object(object, "volumeInfo");
                title = JsonFields.string(info, "title", "");
                // authors is read by hand because JsonFields has no array reader; only the first
                // author is shown, and a missing or empty list gives "".
                JsonArray authors = info != null && info.has("authors") && info.get("authors").isJsonArray()
                        ? info.getAsJsonArray("authors") : null;
                description = authors != null && authors.size() > 0 ? authors.get(0).getAsString() : "";
                JsonObject images = JsonFields.object(info, "imageLinks");
                thumbNailSmall = JsonFields.string(images, "smallThumbnail", "");
                thumbNail = JsonFields.string(images, "thumbnail", thumbNailSmall);
                // Books give no larger image here, so the large slot reuses the normal one.
                thumbNailLarge = thumbNail;
                url = JsonFields.string(info, "infoLink", "");
                source = "GOOGLE_BOOKS";
                sourceUrl = "books.google.com";
                break;
            }
            // Other categories leave every field unchanged.
            default:
                break;
        }
    }
}
