/*
 * Retrofit callback that CommentCardView.reportComment supplies for the report request; the toast
 * shown before the request is sent is the only feedback the user gets.
 */
package com.fenroza.app;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

// The outcome of a comment report is ignored.
final class ReportCommentCallback implements Callback {
    final CommentCardView cardView;

    ReportCommentCallback(CommentCardView cardView) {
        this.cardView = cardView;
    }
    
    @Override
    public final void failure(RetrofitError retrofitError) {
    }

    @Override
    public final void success(Object result, Response response) {
    }
}
