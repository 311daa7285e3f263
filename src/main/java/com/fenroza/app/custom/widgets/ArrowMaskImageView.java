/*
 * An ImageView subclass whose constructors pass straight through to ImageView; its onDraw override
 * neither calls the parent nor draws anything, so no image set on it is ever shown.
 */
package com.fenroza.app.custom.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ArrowMaskImageView extends ImageView {

    public ArrowMaskImageView(Context context) {
        super(context);
    }

    public ArrowMaskImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArrowMaskImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas) {
    }

}
