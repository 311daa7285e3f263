/*
 * Holds one suggested person, built either from a server JSON object through JsonFields lookups or
 * from a Parcel, and written back to a Parcel. The Parcel constructor and writeToParcel must use
 * the same field order, and the nested Topic, when present, rides inside the same Parcel as its
 * own Parcelable.
 */
package com.fenroza.app.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

/**
 * Whom to meet, as the server's "people_to_meet" entries: {"id", "name", "image", "tab_image",
 * "is_following", "topic"}. One made with no JSON (an "All" entry) has a null id until set.
 */
public class SuggestionToMeet implements Parcelable {

    /**
     * Unlike the string fields below, id has no initializer, and the JSON constructor passes "" as
     * its third argument.
     */
    public String id;
    public String name = "";
    public String imageUrl = "";
    public String tabImageUrl = "";
    public boolean isFollowing;
    public Topic topic;

    public SuggestionToMeet() {
    }

    public SuggestionToMeet(JsonObject object) {
        id = JsonFields.string(object, "id", "");
        // The third argument is each field's own initial value, so these fields start from "" and
        // keep it when the JSON gives nothing else.
        name = JsonFields.string(object, "name", name);
        imageUrl = JsonFields.string(object, "image", imageUrl);
        tabImageUrl = JsonFields.string(object, "tab_image", tabImageUrl);
        isFollowing = JsonFields.bool(object, "is_following", false);
        // topic stays null unless JsonFields.object yields an object here.
        JsonObject topicObject = JsonFields.object(object, "topic");
        if (topicObject != null) {
            topic = new Topic(topicObject);
        }
    }

    /**
     * Reads must match writeToParcel field for field, so a new field has to be added at the same
     * position in both methods.
     */
    protected SuggestionToMeet(Parcel in) {
        id = in.readString();
        name = in.readString();
        imageUrl = in.readString();
        tabImageUrl = in.readString();
        isFollowing = in.readByte() == 1;
        topic = in.readParcelable(Topic.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(imageUrl);
        dest.writeString(tabImageUrl);
        // Stored as one byte, 1 for true; the reader treats any other byte as false.
        dest.writeByte((byte) (isFollowing ? 1 : 0));
        dest.writeParcelable(topic, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SuggestionToMeet> CREATOR = new Creator<SuggestionToMeet>() {
        @Override
        public SuggestionToMeet createFromParcel(Parcel in) {
            return new SuggestionToMeet(in);
        }

        @Override
        public SuggestionToMeet[] newArray(int size) {
            return new SuggestionToMeet[size];
        }
    };
}
