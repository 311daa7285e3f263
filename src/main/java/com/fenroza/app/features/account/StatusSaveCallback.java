/*
 * Handles the reply to a status update sent by StatusSaveClickListener. A passing reply shows a
 * confirmation and closes the activity. Anything else shows an error toast and swaps the progress
 * bar back for the update button. It reaches the views through the listener's activity field.
 */
package com.fenroza.app.features.account;

import android.view.View;
import android.widget.Toast;

import com.fenroza.app.ApiClient;
import com.google.gson.JsonElement;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

final class StatusSaveCallback implements Callback {
    final StatusSaveClickListener listener;

    StatusSaveCallback(StatusSaveClickListener listener) {
        this.listener = listener;
    }

    /**
     * Undoes the click listener's swap by hiding the progress bar and fading the update button
     * back in, so the user can try again.
     */
    public final void failure(RetrofitError error) {
        Toast.makeText(this.listener.activity, "Could not update status", Toast.LENGTH_SHORT).show();
        this.listener.activity.progressBar.setVisibility(View.GONE);
        this.listener.activity.updateButton.animate().alpha(1.0F);
        this.listener.activity.updateButton.setVisibility(View.VISIBLE);
    }

    public final void success(Object result, Response response) {
        // Only a passing response closes the screen; otherwise it is handled as a failure, so
        // the button comes back for another try.
        if (ApiClient.checkStatusPass((JsonElement) result, response)) {
            Toast.makeText(this.listener.activity, "Successfully updated status", Toast.LENGTH_SHORT).show();
            this.listener.activity.finish();
            return;
        }
        // failure never reads its argument, so passing null here reuses the same error handling.
        failure(null);

    }
}
