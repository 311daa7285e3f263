/*
 * Shows a loader icon that spins without end inside a FrameLayout. setupLoader adds the icon and
 * starts its rotation animator as soon as the view is constructed. Detaching the view from a
 * window cancels the animator, and attaching it again restarts the animator if it is not running.
 */
package com.fenroza.app.custom.widgets;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rove.travel.app.R;

public class FenrozaLoaderView extends FrameLayout {
    ImageView loaderIcon;
    ObjectAnimator rotationAnimator;

    public FenrozaLoaderView(Context context) {
        super(context);
        setupLoader( context );
    }

    public FenrozaLoaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupLoader( context );
    }

    public FenrozaLoaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupLoader( context );
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The running check avoids restarting an animation that the constructor already started
        // before the first attach.
        if( rotationAnimator != null && !rotationAnimator.isRunning() ) {
            rotationAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if( rotationAnimator != null ) {
            rotationAnimator.cancel();
        }
    }

    private void setupLoader( Context context ) {
        loaderIcon = new ImageView( context );
        loaderIcon.setImageResource( R.drawable.purple_loader_icon );
        addView( loaderIcon );
        // Animates the icon's rotation property from 0 to 360 degrees over 1200 ms. The
        // accelerate-decelerate interpolator makes each turn speed up and then slow down, and
        // RESTART with INFINITE repeats begins every turn again at 0.
        rotationAnimator = ObjectAnimator.ofFloat( loaderIcon, "rotation", 0, 360 ).setDuration( 1200 );
        rotationAnimator.setInterpolator( new AccelerateDecelerateInterpolator() );
        rotationAnimator.setRepeatCount( ObjectAnimator.INFINITE );
        rotationAnimator.setRepeatMode( ObjectAnimator.RESTART );
        rotationAnimator.start();
    }
}
