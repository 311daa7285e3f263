package com.fenroza.app;

import android.graphics.Bitmap;

/**
 * Receives a bitmap that BitmapLoader fetched, or hears that it could not be fetched.
 */
public interface BitmapCallback {

    void onBitmapLoaded(Bitmap bitmap);

    void onBitmapFailed();
}
