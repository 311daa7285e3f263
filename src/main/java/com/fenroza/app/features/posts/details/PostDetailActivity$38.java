package com.fenroza.app.features.posts.details;

import com.fenroza.app.ApiClient;
import com.fenroza.app.cem;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Only when checkStatusPass accepts the response are comments marked disabled in postJson and the
 * UI restricted. Failures change nothing.
 */
final class PostDetailActivity$38 implements Callback<cem> {
    final PostDetailActivity activity;

    PostDetailActivity$38(PostDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void success(cem apiResponse, Response response) {
        if (ApiClient.checkStatusPass(apiResponse, response)) {
            this.activity.postJson.a("comments_enabled", Boolean.valueOf(false));
            this.activity.setCommentsRestricted(true);
        }
    }

    @Override
    public final void failure(RetrofitError retrofitError) {
    }
}
