package com.fenroza.app;

import android.widget.ImageView;

import com.squareup.picasso.RequestCreator;

/**
 * One image to load into a view. The image appears at once unless fadeIn is set. A request for
 * an empty URL loads nothing and reports an error.
 */
public final class ImageRequest {

    public boolean fadeIn;
    final RequestCreator request;

    ImageRequest(RequestCreator request) {
        this.request = request;
    }

    public void into(ImageView view, ImageLoadCallback callback) {
        if (request == null) {
            if (callback != null) {
                callback.onError();
            }
            return;
        }
        if (!fadeIn) {
            request.noFade();
        }
        request.into(view, callback);
    }
}
