/*
 * Converts density-independent pixels to screen pixels for a context, by delegating to ViewUtils.
 */
package com.fenroza.app;

import android.content.Context;

/**
 * Sizes on the screen.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    public static int dpToPx(Context context, int dp) {
        return ViewUtils.dpToPx(context.getResources(), dp);
    }
}
