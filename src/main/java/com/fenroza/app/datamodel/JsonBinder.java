package com.fenroza.app.datamodel;

import android.os.Parcelable;

import com.google.gson.JsonObject;

/**
 * A model that travels in intents and fills itself from a server object.
 */
public interface JsonBinder extends Parcelable {

    void bindJsonData(JsonObject object);
}
