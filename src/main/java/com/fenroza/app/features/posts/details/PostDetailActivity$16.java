package com.fenroza.app.features.posts.details;

import com.fenroza.app.cem;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Success and failure are both no-ops, and the response is discarded.
 */
final class PostDetailActivity$16 implements Callback<cem> {
    final PostDetailActivity activity;

    PostDetailActivity$16(PostDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void success(cem apiResponse, Response response) {
    }

    @Override
    public final void failure(RetrofitError retrofitError) {
    }
}
