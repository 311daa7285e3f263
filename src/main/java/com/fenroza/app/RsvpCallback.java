/*
 * Receives the response to a going RSVP. Both methods have empty bodies, so the result is not read
 * and the local changes made by updateRsvp stay in place.
 */
package com.fenroza.app;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

final class RsvpCallback implements Callback {

    final EventMetaActivity activity;

    RsvpCallback(EventMetaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void success(Object o, Response response) {

    }

    @Override
    public void failure(RetrofitError error) {

    }
}
