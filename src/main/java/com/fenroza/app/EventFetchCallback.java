/*
 * Handles the event fetch response for EventMetaActivity. A passing response with a non-empty
 * events array stores the first entry on the activity and calls onEventLoaded. An empty or missing
 * array shows a toast and closes the activity without a transition, and a failing response with a
 * known privacy error code opens PrivacyErrorDialog.
 */
package com.fenroza.app;

import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.datamodel.Event;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

final class EventFetchCallback implements Callback {

    final EventMetaActivity activity;

    EventFetchCallback(EventMetaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void success(Object o, Response response) {
        JsonElement apiResponse = (JsonElement) o;
        if (ApiClient.checkStatusPass(apiResponse, response)) {
            JsonElement eventsElement = apiResponse.getAsJsonObject().get("events");
            // A missing or JSON-null "events" key becomes null, so the check below treats it like
            // an empty array.
            JsonArray events = eventsElement == null || eventsElement.isJsonNull() ? null : eventsElement.getAsJsonArray();
            if (events == null || events.size() == 0) {
                FenrozaApp.showToast(activity, activity.getString(R.string.toast_event_not_found));
                activity.finish();
                activity.overridePendingTransition(0, 0);
            } else {
                // Only the first entry is used, and it must be stored before onEventLoaded runs
                // because that method reads activity.event.
                activity.event = new Event(events.get(0).getAsJsonObject());
                activity.onEventLoaded();
            }
        } else {
            JsonElement errorElement = apiResponse.getAsJsonObject().get("error");
            // Error codes other than the two matched below show no dialog and leave the activity
            // open.
            if (errorElement != null && !((Object) errorElement instanceof JsonNull)) {
                String error = errorElement.getAsString();
                PrivacyErrorDialog dialog = new PrivacyErrorDialog(this, activity);
                if ("NO_INVITE".equals(error)) {
                    dialog.showWithText(activity.getString(R.string.event_privacy_not_invited_header),
                            activity.getString(R.string.event_privacy_not_invited_info));
                } else if ("COLLEGE_MISMATCH".equals(error)) {
                    dialog.showWithText(activity.getString(R.string.event_privacy_not_from_college_popup_header),
                            activity.getString(R.string.event_privacy_not_from_college_popup_info));
                }
            }
        }
    }

    @Override
    public void failure(RetrofitError error) {

    }
}
