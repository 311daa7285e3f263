/*
 * Handles the response to the report request sent from UserAccountPostsFragment's report dialog.
 * It shows a confirmation when the status check passes and an error message when the request
 * fails.
 */
package com.fenroza.app;

import com.fenroza.app.application.FenrozaApp;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import com.google.gson.JsonElement;

final class ReportPostCallback implements Callback {

    final UserAccountPostsFragment fragment;

    ReportPostCallback(UserAccountPostsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void success(Object o, Response response) {
        JsonElement res = (JsonElement) o;
        // The activity check skips the message if the fragment was detached before the response
        // arrived.
        if (ApiClient.checkStatusPass(res, response) && fragment.getActivity() != null) {
            FenrozaApp.showMessage(fragment.getActivity(), "Post reported for moderation");
        }
    }

    @Override
    public void failure(RetrofitError error) {
        if (fragment.getActivity() != null) {
            FenrozaApp.showMessage(fragment.getActivity(), "Could not report post");
        }
    }
}
