package com.fenroza.app.features.posts.details;

import com.fenroza.app.LocationHeaderActivity;

/**
 * Splits a keyboard visibility change into a shown and a hidden callback.
 */
abstract class KeyboardChangeListener implements LocationHeaderActivity.KeyboardVisibilityListener {

    public abstract void onKeyboardShown();

    public abstract void onKeyboardHidden();

    @Override
    public final void onKeyboardVisibilityChanged(boolean visible) {
        if (visible) {
            onKeyboardShown();
        } else {
            onKeyboardHidden();
        }
    }
}
