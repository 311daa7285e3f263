/*
 * Holds one event read from a Gson object, with its host and topic as nested models, and carries
 * it through a Parcel. The JsonObject constructor reads each key through JsonFields and passes the
 * field's current value as the default, so absent or null keys leave the declared initial values.
 * Nested "host" and "topic" replace the empty User and Topic only when they are objects.
 * writeToParcel and the Parcel constructor list the fields in the same order and types, and
 * CREATOR routes unparcelling through that constructor.
 */
package com.fenroza.app.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

/**
 * An event (activity) as the server sends it, with its "host" user and "topic". Times are the
 * server's date strings. Missing keys keep the defaults below; rsvpStatus defaults to
 * "PENDING" so it always names a status.
 */
public class Event implements Parcelable {

    public String id = "";
    public String title = "";
    public String description = "";
    public String privacy = "";
    public String location = "";
    public String distance = "";
    public String startTime = "";
    public String endTime = "";
    public String posterUrl = "";
    public String themeId = "";
    public String uniqueUrl = "";
    public String rsvpStatus = "PENDING";
    public double lat;
    public double lng;
    public int goingCount;
    public int commentsCount;
    public int pollsLeftToAnswer;
    public float percentageMatchInTopic;
    public boolean isOnline;
    public boolean isExpired;
    public boolean isFollowing;
    public boolean canParticipate;
    /**
     * After the JSON constructor this is never null, since a missing host keeps this empty User;
     * the Parcel constructor replaces it with whatever was written.
     */
    public User host = new User();
    public Topic topic = new Topic();

    public Event(JsonObject object) {
        // Passing the field itself as the default keeps its initial value when the key is missing,
        // so id stays "".
        id = JsonFields.string(object, "id", id);
        title = JsonFields.string(object, "title", title);
        description = JsonFields.string(object, "description", description);
        privacy = JsonFields.string(object, "privacy", privacy);
        location = JsonFields.string(object, "location", location);
        distance = JsonFields.string(object, "distance", distance);
        startTime = JsonFields.string(object, "start_time", startTime);
        endTime = JsonFields.string(object, "end_time", endTime);
        posterUrl = JsonFields.string(object, "image_url", posterUrl);
        themeId = JsonFields.string(object, "theme_id", themeId);
        uniqueUrl = JsonFields.string(object, "unique_url", uniqueUrl);
        rsvpStatus = JsonFields.string(object, "rsvp_status", rsvpStatus);
        // Missing coordinates read as 0, 0, and nothing marks them as unknown.
        lat = JsonFields.number(object, "latitude", 0);
        lng = JsonFields.number(object, "longitude", 0);
        goingCount = JsonFields.integer(object, "going_count", 0);
        commentsCount = JsonFields.integer(object, "comments_count", 0);
        pollsLeftToAnswer = JsonFields.integer(object, "polls_left_to_answer", 0);
        // Read as a double and narrowed to float, so a value such as 87.5 comes through unchanged.
        percentageMatchInTopic = (float) JsonFields.number(object, "percentage_match_in_topic", 0);
        isOnline = JsonFields.bool(object, "is_online", false);
        isExpired = JsonFields.bool(object, "is_expired", false);
        isFollowing = JsonFields.bool(object, "is_following", false);
        canParticipate = JsonFields.bool(object, "can_participate", false);
        // JsonFields.object returns null for a host that is absent, null or not an object, so a
        // malformed host keeps the default User instead of throwing.
        JsonObject hostObject = JsonFields.object(object, "host");
        if (hostObject != null) {
            host = new User(hostObject);
        }
        JsonObject topicObject = JsonFields.object(object, "topic");
        if (topicObject != null) {
            topic = new Topic(topicObject);
        }
    }

    protected Event(Parcel in) {
        id = in.readString();
        title = in.readString();
        description = in.readString();
        privacy = in.readString();
        location = in.readString();
        distance = in.readString();
        startTime = in.readString();
        endTime = in.readString();
        posterUrl = in.readString();
        themeId = in.readString();
        uniqueUrl = in.readString();
        rsvpStatus = in.readString();
        lat = in.readDouble();
        lng = in.readDouble();
        goingCount = in.readInt();
        commentsCount = in.readInt();
        pollsLeftToAnswer = in.readInt();
        percentageMatchInTopic = in.readFloat();
        // The four flags travel as one boolean array; it must be sized to the four values written,
        // and indices 0 to 3 must match the order in writeToParcel.
        boolean[] flags = new boolean[4];
        in.readBooleanArray(flags);
        isOnline = flags[0];
        isExpired = flags[1];
        isFollowing = flags[2];
        canParticipate = flags[3];
        // User and Topic are read with their own class loaders so the framework can find the
        // classes while unparcelling.
        host = in.readParcelable(User.class.getClassLoader());
        topic = in.readParcelable(Topic.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(privacy);
        dest.writeString(location);
        dest.writeString(distance);
        dest.writeString(startTime);
        dest.writeString(endTime);
        dest.writeString(posterUrl);
        dest.writeString(themeId);
        dest.writeString(uniqueUrl);
        dest.writeString(rsvpStatus);
        dest.writeDouble(lat);
        dest.writeDouble(lng);
        dest.writeInt(goingCount);
        dest.writeInt(commentsCount);
        dest.writeInt(pollsLeftToAnswer);
        dest.writeFloat(percentageMatchInTopic);
        // The order isOnline, isExpired, isFollowing, canParticipate is the index order read back
        // in the Parcel constructor.
        dest.writeBooleanArray(new boolean[]{isOnline, isExpired, isFollowing, canParticipate});
        // The nested models come after all primitives, host before topic, matching the order they
        // are read back.
        dest.writeParcelable(host, flags);
        dest.writeParcelable(topic, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Event> CREATOR = new Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };
}
