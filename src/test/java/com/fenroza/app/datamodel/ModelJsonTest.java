/*
 * Builds the app's data models from JSON strings and checks the fields they read and the defaults
 * they keep for missing or null keys. It also checks that a SuggestionToMeet comes back intact
 * after being written to and read from a Parcel. Search results are bound once per ResultCategory,
 * each given JSON shaped like the reply of that category's service. The json helper parses the
 * strings, so unquoted keys such as those in other tests are not needed here.
 */
package com.fenroza.app.datamodel;

import static com.fenroza.app.TestUsers.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.fenroza.app.ResultCategory;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelJsonTest {

    @Test
    public void topicReadsServerKeysAndKeepsDefaultsForMissingOrNullOnes() {
        Topic topic = new Topic(json("{\"id\":\"4\",\"topic\":\"Books\",\"image\":\"i.png\",\"color_code\":\"FF5722\","
                + "\"unique_id\":\"BOOKS\",\"is_following\":true}"));
        assertEquals("Books", topic.title);
        assertEquals("i.png", topic.imageUrl);
        assertEquals(Topic.BOOKS, topic.uniqueId);
        assertTrue(topic.isFollowing);

        // A null title reads as "", as a missing colour does. Since partial still equals the full
        // topic, equality does not depend on title, image, colour or following.
        Topic partial = new Topic(json("{\"id\":\"4\",\"topic\":null}"));
        assertEquals("", partial.title);
        assertEquals("", partial.colorCode);
        assertFalse(partial.isFollowing);
        assertEquals(topic, partial);
    }

    @Test
    public void suggestionCarriesItsTopicThroughAParcel() {
        SuggestionToMeet suggestion = new SuggestionToMeet(json("{\"id\":\"9\",\"name\":\"Runners\","
                + "\"tab_image\":\"t.png\",\"topic\":{\"id\":\"2\",\"topic\":\"Sports\"}}"));
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(suggestion, 0);
        // Writing leaves the position at the end, so it must be rewound to 0 before reading.
        parcel.setDataPosition(0);
        SuggestionToMeet copy = parcel.readParcelable(SuggestionToMeet.class.getClassLoader());
        assertEquals("Runners", copy.name);
        assertEquals("t.png", copy.tabImageUrl);
        // The nested topic object is rebuilt on read, so its title survives the round trip too.
        assertEquals("Sports", copy.topic.title);

        // With no topic key, the topic stays null rather than becoming an empty Topic; a
        // no-argument instance leaves its id null.
        assertNull(new SuggestionToMeet(json("{\"name\":\"x\"}")).topic);
        assertNull(new SuggestionToMeet().id);
    }

    @Test
    public void placeReadsEmptyForMissingKeys() {
        Place place = new Place(json("{\"id\":\"1\",\"name\":\"Pune\",\"type\":\"CITY\"}"));
        assertEquals("CITY", place.getType());
        assertEquals("", place.getImage());
        assertEquals("", place.getGoogle_id());
    }

    @Test
    public void searchResultsReadEachServicesReply() {
        MCPResultItemData movie = new MCPResultItemData();
        movie.bindJsonData(json("{\"id\":550,\"title\":\"Fight Club\",\"release_date\":\"1999-10-15\","
                + "\"poster_path\":\"/p.jpg\"}"), ResultCategory.MOVIE);
        // The description is the year cut from release_date, so "1999-10-15" gives "1999". The
        // poster path is joined to a w92 base for the small image and a w500 base for the large
        // one.
        assertEquals("1999", movie.description);
        assertTrue(movie.thumbNailSmall.endsWith("/t/p/w92/p.jpg"));
        assertTrue(movie.thumbNailLarge.endsWith("/t/p/w500/p.jpg"));

        MCPResultItemData show = new MCPResultItemData();
        show.bindJsonData(json("{\"id\":1,\"name\":\"Show\"}"), ResultCategory.TVSHOW);
        assertEquals("Show", show.title);
        // A show with no poster gets an empty thumbnail, not null.
        assertEquals("", show.thumbNail);

        MCPResultItemData book = new MCPResultItemData();
        book.bindJsonData(json("{\"id\":\"b\",\"volumeInfo\":{\"title\":\"Dune\",\"authors\":[\"Herbert\"]}}"),
                ResultCategory.BOOKS);
        // For books the fields come from volumeInfo, and the author "Herbert" becomes the
        // description; with no image links, the small thumbnail stays empty.
        assertEquals("Herbert", book.description);
        assertEquals("", book.thumbNailSmall);

        MCPResultItemData song = new MCPResultItemData();
        song.bindJsonData(json("{\"id\":{\"videoId\":\"abc\"},\"snippet\":{\"title\":\"Song\","
                + "\"thumbnails\":{\"default\":{\"url\":\"s.jpg\"}}}}"), ResultCategory.MUSIC);
        // For music, the id is an object whose videoId is joined into a watch URL. The default
        // thumbnail becomes the large image, and the item is flagged as a video.
        assertEquals("https://www.youtube.com/watch?v=abc", song.url);
        assertEquals("s.jpg", song.thumbNailLarge);
        assertTrue(song.isVideo);
    }

    @Test
    public void postShareTextFallsBackToPlainText() {
        PostData post = new PostData(json("{\"id\":\"5\",\"title\":\" \",\"text\":\"<b>Great</b> &amp; cheap\","
                + "\"unique_url\":\"great\"}"));
        // A title of a single space makes the share text fall back to the body, with tags stripped
        // and &amp; decoded, so "<b>Great</b> &amp; cheap" becomes "Great & cheap". The link is
        // built from unique_url. A missing like count reads 0, and a missing topic gives an empty
        // Topic rather than null.
        assertEquals("Great & cheap", post.getShareText());
        assertEquals("https://share.example/post/great", post.getShareLink());
        assertEquals(0, post.numLikes);
        assertEquals("", post.topic.title);
    }
}
