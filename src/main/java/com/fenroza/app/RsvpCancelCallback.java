/*
 * Receives the response to a not-going RSVP. Both bodies are empty, so neither success nor failure
 * changes the activity's count or status.
 */
package com.fenroza.app;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

final class RsvpCancelCallback implements Callback {

    final EventMetaActivity activity;

    RsvpCancelCallback(EventMetaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void success(Object o, Response response) {

    }

    @Override
    public void failure(RetrofitError error) {

    }
}
