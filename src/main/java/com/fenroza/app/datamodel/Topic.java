/*
 * Models one topic, built from a server JSON object or from a Parcel, and written back to a Parcel
 * in the order the Parcel constructor reads it. storedImagePath is not read from the JSON but does
 * travel through the Parcel. equals and hashCode both use only id, so two Topic objects with the
 * same id count as one in sets and maps, whatever their other fields hold.
 */
package com.fenroza.app.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

/**
 * A topic (interest) as the server sends it: {"id", "topic", "image", "color_code", "unique_id",
 * "is_following"}. uniqueId names the fixed topics below; colorCode comes without the leading '#'.
 */
public class Topic implements Parcelable {

    /**
     * Nothing in this class compares uniqueId with these constants, so the JSON can set any
     * string.
     */
    public static final String MUSIC = "MUSIC";
    public static final String MOVIES = "MOVIES";
    public static final String BOOKS = "BOOKS";
    public static final String TRAVEL = "TRAVEL";
    public static final String FASHION = "FASHION";
    public static final String PHOTOGRAPHY = "PHOTOGRAPHY";
    public static final String FOOD_DRINK = "FOOD_DRINK";
    public static final String AUTOMOBILES = "AUTOMOBILES";

    public String id = "";
    public String title = "";
    public String imageUrl = "";
    public String colorCode = "";
    public String uniqueId = "";
    public boolean isFollowing;
    /** Where the topic's image is kept on the device; only the topic table sets it. */
    public String storedImagePath = "";

    public Topic() {
    }

    /**
     * storedImagePath is not read here, so a topic built from JSON keeps "" there until something
     * sets it.
     */
    public Topic(JsonObject object) {
        id = JsonFields.string(object, "id", id);
        title = JsonFields.string(object, "topic", title);
        imageUrl = JsonFields.string(object, "image", imageUrl);
        colorCode = JsonFields.string(object, "color_code", colorCode);
        uniqueId = JsonFields.string(object, "unique_id", uniqueId);
        isFollowing = JsonFields.bool(object, "is_following", false);
    }

    /**
     * Must read in exactly the order writeToParcel writes; storedImagePath is last in both.
     */
    protected Topic(Parcel in) {
        id = in.readString();
        title = in.readString();
        imageUrl = in.readString();
        colorCode = in.readString();
        uniqueId = in.readString();
        // Any byte other than 1 reads as false.
        isFollowing = in.readByte() == 1;
        storedImagePath = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(imageUrl);
        dest.writeString(colorCode);
        dest.writeString(uniqueId);
        dest.writeByte((byte) (isFollowing ? 1 : 0));
        dest.writeString(storedImagePath);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Topic> CREATOR = new Creator<Topic>() {
        @Override
        public Topic createFromParcel(Parcel in) {
            return new Topic(in);
        }

        @Override
        public Topic[] newArray(int size) {
            return new Topic[size];
        }
    };

    /** Topics are the same topic when their ids are equal. */
    @Override
    public boolean equals(Object other) {
        // Only id is compared, so a copy whose isFollowing or title has changed still equals the
        // older object; String.valueOf keeps a null id on this side from throwing.
        return other instanceof Topic && String.valueOf(id).equals(((Topic) other).id);
    }

    @Override
    public int hashCode() {
        // Uses the same String.valueOf(id) as equals, so topics that are equal always hash alike.
        return String.valueOf(id).hashCode();
    }
}
