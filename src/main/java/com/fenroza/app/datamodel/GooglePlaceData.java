package com.fenroza.app.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One result of a Google Places nearby search: "name", "vicinity", "place_id" and
 * geometry.location's "lat"/"lng". A result without a location is malformed and throws. A picked
 * place goes back to the screen that asked for it in an intent, as "place_data".
 */
public class GooglePlaceData implements Parcelable {

    public String placeId;
    public String name;
    public String vicinity;
    public double latitude;
    public double longitude;

    public GooglePlaceData(JSONObject object) throws JSONException {
        placeId = object.optString("place_id", "");
        name = object.optString("name", "");
        vicinity = object.optString("vicinity", "");
        JSONObject location = object.getJSONObject("geometry").getJSONObject("location");
        latitude = location.getDouble("lat");
        longitude = location.getDouble("lng");
    }

    private GooglePlaceData(Parcel in) {
        placeId = in.readString();
        name = in.readString();
        vicinity = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(placeId);
        out.writeString(name);
        out.writeString(vicinity);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
    }

    public static final Creator<GooglePlaceData> CREATOR = new Creator<GooglePlaceData>() {
        @Override
        public GooglePlaceData createFromParcel(Parcel in) {
            return new GooglePlaceData(in);
        }

        @Override
        public GooglePlaceData[] newArray(int size) {
            return new GooglePlaceData[size];
        }
    };
}
