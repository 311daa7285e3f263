package com.fenroza.app;

import com.squareup.picasso.Callback;

/**
 * Told when an image has loaded into its view (onSuccess) or could not be (onError, which does
 * nothing unless overridden). It is Picasso's callback, handed on to Picasso as it is.
 */
public abstract class ImageLoadCallback implements Callback {

    @Override
    public void onError() {
    }
}
