/*
 * Holds one user's profile as public fields and fills them from three sources: a Gson JsonObject
 * through bindJsonData, a raw HashMap through bindHashMap, and an Android Parcel through CREATOR
 * and the protected constructor. writeToParcel and the Parcel constructor form a pair that must
 * keep the same field order, and only the thirteen fields from id through isAdmin travel through a
 * parcel. Identity rests on the id string alone: equals compares ids and hashCode is derived from
 * them, so two objects with one id collapse into a single HashSet entry or HashMap key.
 */
package com.fenroza.app.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.google.gson.JsonObject;

import java.util.HashMap;

public class User implements JsonBinder {

    @SerializedName("id")
    public String id = "";

    @SerializedName("first_name")
    public String firstName = "";

    @SerializedName("last_name")
    public String lastName = "";

    @SerializedName("username")
    public String userName = "";

    @SerializedName("gender")
    public String gender = "";

    @SerializedName("age")
    public String age = "";

    @SerializedName("location")
    public String location = "";

    @SerializedName("profile_picture")
    public String profilePicture = "";

    @SerializedName("type")
    public String type = "";

    /**
     * Primitive with no initializer, so false until a source sets it; bindJsonData and bindHashMap
     * leave it untouched when its key is absent.
     */
    @SerializedName("is_online")
    public boolean isOnline;

    /**
     * Boxed Long starting at 0; writeToParcel unboxes it through writeLong, so it must not be null
     * when the object is parceled.
     */
    @SerializedName("num_posts")
    public Long numPosts = 0L;

    @SerializedName("num_comments")
    public Long numComments = 0L;

    @SerializedName("is_admin")
    public boolean isAdmin;

    @SerializedName("num_common_pref")
    public int numCommonPrefs;

    /**
     * Boxed Float with no initializer, so null unless assigned directly; neither binding method
     * nor the parcel touches it.
     */
    @SerializedName("percentage_match")
    public Float matchPercentage;

    @SerializedName("chat_status")
    public String chatStatus;

    @SerializedName("is_fenroza_friend")
    public boolean isFenrozaFriend;

    @SerializedName("notify_me")
    public boolean notifyMe;

    /**
     * Leaves every field at its initializer: strings empty except chatStatus, counts 0, flags
     * false, matchPercentage null.
     */
    public User() {

    }


    /**
     * Reads fields in exactly the order writeToParcel writes them. Any field added to one side
     * must be added at the same position on the other. matchPercentage, chatStatus,
     * numCommonPrefs, isFenrozaFriend and notifyMe are not parceled, so they come back at their Java
     * defaults.
     */
    protected User(Parcel in) {
        id = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        userName = in.readString();
        gender = in.readString();
        age = in.readString();
        location = in.readString();
        profilePicture = in.readString();
        type = in.readString();
        // A byte of 1 means true and any other value false, matching the 1 or 0 that writeToParcel
        // writes.
        isOnline = in.readByte() == 1;
        numPosts = in.readLong();
        numComments = in.readLong();
        isAdmin = in.readByte() == 1;
    }

    public User(JsonObject object) {
        // The JsonObject must carry every key that bindJsonData treats as required.
        bindJsonData(object);
    }

    @Override
    public void bindJsonData(JsonObject object) {
        // The nine keys from id to type are required: JsonObject.get returns null for a missing
        // key and the getAsString that follows then fails, leaving the object partly filled.
        this.id = object.get("id").getAsString();
        this.firstName = object.get("first_name").getAsString();
        this.lastName = object.get("last_name").getAsString();
        this.userName = object.get("username").getAsString();
        this.gender = object.get("gender").getAsString();
        this.age = object.get("age").getAsString();
        this.location = object.get("location").getAsString();
        this.profilePicture = object.get("profile_picture").getAsString();
        this.type = object.get("type").getAsString();

        // Optional fields are only read when present
        if (object.has("is_online")) {
            this.isOnline = object.get("is_online").getAsBoolean();
        }

        if (object.has("num_posts")) {
            // An absent key keeps the current value, e.g. a fresh User without num_posts keeps
            // numPosts at 0, while rebinding an existing User keeps its old count.
            this.numPosts = object.get("num_posts").getAsLong();
        }
        if (object.has("num_comments")) {
            this.numComments = object.get("num_comments").getAsLong();
        }
        if (object.has("is_admin")) {
            this.isAdmin = object.get("is_admin").getAsBoolean();
        }

    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            // Android rebuilds a User from a parcel through this public static CREATOR, which
            // hands off to the protected constructor.
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(userName);
        dest.writeString(gender);
        dest.writeString(age);
        dest.writeString(location);
        dest.writeString(profilePicture);
        dest.writeString(type);
        dest.writeByte((byte) (isOnline ? 1 : 0));
        dest.writeLong(numPosts);
        dest.writeLong(numComments);
        dest.writeByte((byte) (isAdmin ? 1 : 0));
    }

    @Override
    public int hashCode() {
        // An id holding a decimal integer within int range hashes to that value, e.g. "42" hashes
        // to 42. Any other id falls back to the string hash.
        try {
            // A negative id such as "-7" hashes to -7, while "3000000000" overflows int, throws
            // NumberFormatException and takes the string hash.
            return Integer.parseInt(id);
        } catch (NumberFormatException e) {
            return id.hashCode();
        }
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof User)) {
            return false;
        }

        User userInfo = (User)other;
        // Equality is by id alone, which keeps it consistent with hashCode: equal id strings give
        // the same hash.
        return (this.id.equals(userInfo.id));
    }

    @Override
    public String toString() {
        // Debug text of the string fields only; counts, flags and match data are left out.
        return "\tuserInfo -{" + " \tid = " + id + " \tfName = " + firstName + " \tlName = " + lastName + " \tuName = " + userName + " \tgender = " + gender + " \tage = " + age + " \tprofilePic = " + profilePicture + " \ttype = " + type + " \tlocation = " + location + "}";
    }

    /**
     * Reads camelCase keys named after the fields, not the snake_case JSON keys. Only id is
     * guarded, and any value type works for it through toString, e.g. a Long 42 becomes "42".
     */
    public void bindHashMap(HashMap map) {
        if (map.containsKey("id")) {
            id = map.get("id").toString();
        }
        // The eight fields from firstName to type are overwritten even when their key is absent,
        // becoming null; a value that is not a String throws ClassCastException.
        firstName = (String)map.get("firstName");
        lastName = (String)map.get("lastName");
        userName = (String)map.get("userName");
        gender = (String)map.get("gender");
        age = (String)map.get("age");
        location = (String)map.get("location");
        profilePicture = (String)map.get("profilePicture");
        type = (String)map.get("type");


        // The map must hold Boolean and Long values under these keys; isOnline and isAdmin unbox
        // the Boolean, and an Integer 5 under numPosts throws ClassCastException.
        if (map.containsKey("isOnline")) {
            isOnline = (Boolean)map.get("isOnline");
        }
        if (map.containsKey("numPosts")) {
            numPosts = (Long)map.get("numPosts");
        }
        if (map.containsKey("numComments")) {
            numComments = (Long)map.get("numComments");
        }
        if (map.containsKey("isAdmin")) {
            isAdmin = (Boolean)map.get("isAdmin");
        }

    }


}
