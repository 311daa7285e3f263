package com.fenroza.app;

import android.widget.Toast;

import com.google.gson.JsonElement;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Handles the delete response by removing the row of the deleted post, found by its id.
 * The toast appears only if checkStatusPass accepts the response.
 */
final class DeletePostCallback implements Callback {

    final UserAccountPostsFragment fragment;
    final int position;
    final String postId;

    DeletePostCallback(UserAccountPostsFragment fragment, int position, String postId) {
        this.fragment = fragment;
        this.position = position;
        this.postId = postId;
    }

    @Override
    public void success(Object o, Response response) {
        JsonElement res = (JsonElement) o;
        if (ApiClient.checkStatusPass(res, response)) {
            fragment.adapter.removePost(postId);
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
