/*
 * Holds a chat partner's profile read from an org.json object and passes it between components as
 * a Parcelable. The JSON constructor reads every field with optString, so absent keys become empty
 * strings. The Parcel constructor reads the six strings in the order writeToParcel writes them,
 * and CREATOR rebuilds instances through that constructor.
 */
package com.fenroza.app.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * The partner of a chat room ("partner_user_obj" of the chat server): "id", "first_name",
 * "last_name", "gender", "age", "profile_picture". Missing keys read as "".
 */
public class ChatUserModel implements Parcelable {

    private final String userId;
    private final String firstName;
    private final String lastName;
    private final String gender;
    private final String age;
    private final String profilePic;

    public ChatUserModel(JSONObject object) {
        // The "user_id" fallback applies only when "id" is missing, so an object with both keys
        // uses "id", and one with neither gives "".
        userId = object.optString("id", object.optString("user_id", ""));
        firstName = object.optString("first_name", "");
        lastName = object.optString("last_name", "");
        gender = object.optString("gender", "");
        age = object.optString("age", "");
        profilePic = object.optString("profile_picture", "");
    }

    /**
     * Reads must follow writeToParcel's order exactly: parcelled strings carry no names, so
     * swapping two lines here would swap those fields.
     */
    protected ChatUserModel(Parcel in) {
        userId = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        gender = in.readString();
        age = in.readString();
        profilePic = in.readString();
    }

    public String getUserId() {
        return userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getGender() {
        return gender;
    }

    public String getAge() {
        return age;
    }

    public String getProfilePic() {
        return profilePic;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(gender);
        dest.writeString(age);
        dest.writeString(profilePic);
    }

    @Override
    public int describeContents() {
        // Nothing written here is a file descriptor, so no content flags are set.
        return 0;
    }

    public static final Creator<ChatUserModel> CREATOR = new Creator<ChatUserModel>() {
        @Override
        public ChatUserModel createFromParcel(Parcel in) {
            return new ChatUserModel(in);
        }

        @Override
        public ChatUserModel[] newArray(int size) {
            return new ChatUserModel[size];
        }
    };
}
