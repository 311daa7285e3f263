/*
 * Holds a Window together with a title and message; all three start null.
 */
package com.fenroza.app;

import android.view.Window;

public final class WindowHolder {

    public Window window;
    String title;
    String message;

    public WindowHolder() {
        window = null;
        title = null;
        message = null;
    }
}
