/*
 * Handles the server's reply to a delete request made from EventDetailActivity. On success it
 * shows a confirmation toast and finishes that screen with RESULT_OK, passing event_deleted and
 * the event id back to the caller. On failure it only shows a toast and leaves the screen open.
 */
package com.fenroza.app.features.events.details;

import android.app.Activity;
import android.content.Intent;

import com.fenroza.app.application.FenrozaApp;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

final class EventDeleteCallback implements Callback {

    final EventDetailActivity activity;

    EventDeleteCallback(final EventDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    final public void success(Object o, Response response) {
        FenrozaApp.showToast(activity, activity.getString(R.string.toast_event_deleted));
        Intent data = new Intent();
        data.putExtra("event_deleted", true);
        data.putExtra("event_id", activity.eventId);
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }

    @Override
    final public void failure(RetrofitError retrofitError) {
        FenrozaApp.showToast(activity, "Something went wrong, please try later ");
    }
}
