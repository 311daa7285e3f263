/*
 * Gives the app its own on/off switch type, taking all behaviour from SwitchCompat and adding only
 * the code and layout-inflation constructors.
 */
package com.fenroza.app.custom.widgets;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

/**
 * The app's on/off switch.
 */
public class Switch extends SwitchCompat {

    public Switch(Context context) {
        super(context);
    }

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
