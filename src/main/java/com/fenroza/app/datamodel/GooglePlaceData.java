package com.fenroza.app.datamodel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One result of a Google Places nearby search: "name", "vicinity", "place_id" and
 * geometry.location's "lat"/"lng". A result without a location is malformed and throws.
 */
public class GooglePlaceData {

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
}
