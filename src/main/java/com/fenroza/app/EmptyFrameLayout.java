/*
 * A FrameLayout subclass that adds no members beyond its protected constructor.
 */
package com.fenroza.app;

import android.widget.FrameLayout;

public final class EmptyFrameLayout extends FrameLayout {

    /**
     * Empty placeholder layout.
     */
    protected EmptyFrameLayout() {
        super(null);
    }

}
