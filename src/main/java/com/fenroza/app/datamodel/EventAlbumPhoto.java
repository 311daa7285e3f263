/*
 * Holds one photo of an event album read from a Gson object, with its uploader as a nested User,
 * and moves it through a Parcel. A missing "id" or "image" keeps "". The uploader is parsed only
 * when "uploaded_by" is an object; otherwise an empty User stays. The Parcel constructor reads id,
 * uri and uploader in the order writeToParcel writes them.
 */
package com.fenroza.app.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

/**
 * A photo of an event's album: {"id", "image", "uploaded_by" (a user)}.
 */
public class EventAlbumPhoto implements Parcelable {

    public String id = "";
    public String uri = "";
    public User uploadedBy = new User();

    public EventAlbumPhoto(JsonObject object) {
        id = JsonFields.string(object, "id", id);
        // The server's "image" string is kept as is; nothing here parses it into a Uri.
        uri = JsonFields.string(object, "image", uri);
        JsonObject user = JsonFields.object(object, "uploaded_by");
        if (user != null) {
            uploadedBy = new User(user);
        }
    }

    protected EventAlbumPhoto(Parcel in) {
        id = in.readString();
        uri = in.readString();
        uploadedBy = in.readParcelable(User.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(uri);
        dest.writeParcelable(uploadedBy, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EventAlbumPhoto> CREATOR = new Creator<EventAlbumPhoto>() {
        @Override
        public EventAlbumPhoto createFromParcel(Parcel in) {
            return new EventAlbumPhoto(in);
        }

        @Override
        public EventAlbumPhoto[] newArray(int size) {
            return new EventAlbumPhoto[size];
        }
    };
}
