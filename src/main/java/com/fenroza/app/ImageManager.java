/*
 * Starts image loads through Picasso: with wraps Picasso for a context, and load turns a URL or a
 * resource id into an ImageRequest.
 */
package com.fenroza.app;

import android.content.Context;

import com.squareup.picasso.Picasso;

/**
 * Entry to image requests: ImageManager.with(context).load(url).into(view, callback). The work
 * is Picasso's.
 */
public final class ImageManager {

    final Picasso picasso;

    private ImageManager(Picasso picasso) {
        this.picasso = picasso;
    }

    public static ImageManager with(Context context) {
        return new ImageManager(Picasso.with(context));
    }

    public ImageRequest load(String url) {
        // A null or blank URL becomes a null request, which ImageRequest.into answers with
        // onError.
        return new ImageRequest(url == null || url.trim().isEmpty() ? null : picasso.load(url));
    }

    public ImageRequest load(int resourceId) {
        return new ImageRequest(picasso.load(resourceId));
    }
}
