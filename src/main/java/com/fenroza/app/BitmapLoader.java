package com.fenroza.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashSet;
import java.util.Set;

/**
 * Fetches an image as a bitmap through Picasso, for uses without a view such as a notification's
 * large icon. Call it on the main thread; the callback comes there too. "drawable://<id>" names one
 * of the app's drawables by its number.
 */
public final class BitmapLoader {

    /** Picasso keeps targets only weakly, so each stays here until it has answered. */
    static final Set<Target> PENDING = new HashSet<>();

    private BitmapLoader() {
    }

    public static void loadBitmap(Context context, String url, final BitmapCallback callback) {
        if (url == null || url.trim().isEmpty()) {
            callback.onBitmapFailed();
            return;
        }
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                PENDING.remove(this);
                callback.onBitmapLoaded(bitmap);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                PENDING.remove(this);
                callback.onBitmapFailed();
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        PENDING.add(target);
        if (url.startsWith("drawable://")) {
            Picasso.with(context).load(Integer.parseInt(url.substring("drawable://".length()))).into(target);
        } else {
            Picasso.with(context).load(url).into(target);
        }
    }
}
