package com.fenroza.app;

import android.widget.Toast;

import com.google.gson.JsonElement;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Handles the delete response by removing the row at the position captured when the dialog opened.
 * The toast appears only if checkStatusPass accepts the response.
 */
final class DeletePostCallback implements Callback {

    final UserAccountPostsFragment fragment;
    final int position;

    DeletePostCallback(UserAccountPostsFragment fragment, int position) {
        this.fragment = fragment;
        this.position = position;
    }

    @Override
    public void success(Object o, Response response) {
        JsonElement res = (JsonElement) o;
        if (ApiClient.checkStatusPass(res, response)) {
            fragment.adapter.removeComment(position);
            if (fragment.getActivity() != null) {
                Toast.makeText(fragment.getActivity(), "Post deleted", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void failure(RetrofitError error) {
        if (fragment.getActivity() != null) {
            Toast.makeText(fragment.getActivity(), "Could not delete post", Toast.LENGTH_LONG).show();
        }
    }
}
