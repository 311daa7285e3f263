package com.fenroza.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

/**
 * Loads images from the server, the web or the device into views, through Picasso. An empty
 * URL clears the view and, where a callback is given, reports an error.
 */
public final class ImageLoader {

    /** Server images come in a full size and a smaller one whose name ends in this suffix. */
    static final String THUMBNAIL_SUFFIX = "_thumb";

    private ImageLoader() {
    }

    /**
     * Told when an image fetched without a view has arrived.
     */
    public abstract static class ImageLoaderCustomTarget {
        public abstract void onSuccess(Drawable result);

        public void onError() {
        }
    }

    public static void loadImage(Context context, String url, ImageView view) {
        loadImage(context, url, view, null);
    }

    public static void loadImage(Context context, String url, ImageView view, ImageLoadCallback callback) {
        if (url == null || url.trim().isEmpty()) {
            Picasso.with(context).cancelRequest(view);
            view.setImageDrawable(null);
            if (callback != null) {
                callback.onError();
            }
            return;
        }
        into(Picasso.with(context).load(url), view, callback);
    }

    public static void loadImageFromUri(Context context, Uri uri, ImageView view) {
        into(Picasso.with(context).load(uri), view, null);
    }

    /** Picasso keeps targets only weakly, so each stays here until it has answered. */
    static final java.util.Set<Target> PENDING = new java.util.HashSet<>();

    public static void loadImage(final Context context, String url, final ImageLoaderCustomTarget customTarget) {
        if (url == null || url.trim().isEmpty()) {
            customTarget.onError();
            return;
        }
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                PENDING.remove(this);
                customTarget.onSuccess(new BitmapDrawable(context.getResources(), bitmap));
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                PENDING.remove(this);
                customTarget.onError();
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        PENDING.add(target);
        Picasso.with(context).load(url).into(target);
    }

    /**
     * Names the smaller copy of a server image: "a/b.jpg" becomes "a/b_thumb.jpg". A URL that
     * already names it, or has no extension, is returned as it is.
     */
    public static String addOptimalSuffix(String url) {
        if (url == null) {
            return null;
        }
        int dot = url.lastIndexOf('.');
        if (dot <= url.lastIndexOf('/') || url.substring(0, dot).endsWith(THUMBNAIL_SUFFIX)) {
            return url;
        }
        return url.substring(0, dot) + THUMBNAIL_SUFFIX + url.substring(dot);
    }

    /**
     * The reverse of addOptimalSuffix: "a/b_thumb.jpg" becomes "a/b.jpg", and a name ending in the
     * suffix without an extension loses it too.
     */
    public static String stripThumbnailSuffix(String url) {
        if (url == null) {
            return null;
        }
        int dot = url.lastIndexOf('.');
        String base = dot > url.lastIndexOf('/') ? url.substring(0, dot) : url;
        String extension = url.substring(base.length());
        if (base.endsWith(THUMBNAIL_SUFFIX)) {
            return base.substring(0, base.length() - THUMBNAIL_SUFFIX.length()) + extension;
        }
        return url;
    }

    static void into(RequestCreator request, ImageView view, ImageLoadCallback callback) {
        request.into(view, callback);
    }
}
