/*
 * Draws a set of pulses as filled circles, one per child view, each covering the layout and
 * sharing one centre, radius and paint. A single AnimatorSet scales every pulse from startScale to
 * endScale and fades it from initAlpha to zero. Each pulse gets its own start delay, so the pulses
 * follow one another. The constructor reads attributes and then builds the pulses and animators in
 * initAnimators; setters that change an animation parameter call rebuild, which tears these down
 * and builds them again. onMeasure computes the centre and radius that each pulse's onDraw uses.
 * The listener's animating flag and the paused flag, set by startPulses and stopPulses, decide
 * whether starting, stopping or reattaching has any effect.
 */
package com.fenroza.app.custom.widgets;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BaseInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import com.fenroza.app.StyleableAttrs;

import java.util.ArrayList;
import java.util.List;

/**
 * RelativeLayout with animated pulses
 */
public class PulsarLayout extends RelativeLayout {

    /**
     * Colour used when the colour attribute is absent.
     */
    private static final int DEFAULT_COLOR = Color.parseColor("#ff4081");

    private Paint paint;
    private int count;
    private int duration;
    private int color;
    private int interpolatorType;

    /**
     * Keeps animating in step with the set's lifecycle, because startPulses, stopPulses and
     * rebuild all decide from it.
     */
    private final Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        @Override
        public final void onAnimationStart(Animator animation) {
            animating = true;
        }

        @Override
        public final void onAnimationEnd(Animator animation) {
            animating = false;
        }

        @Override
        public final void onAnimationCancel(Animator animation) {
            animating = false;
        }

        @Override
        public final void onAnimationRepeat(Animator animation) {
        }
    };
    private float radius;
    private float centerX;
    private float centerY;
    private boolean animating;
    private float initAlpha = 1f;
    private float startScale = 0f;
    private float endScale = 1f;
    private int pulseOverlap = 0;
    /**
     * Zero means repeat forever; see the mapping in initAnimators.
     */
    private int repeatCount;
    private long cycleDelay = 0;
    private boolean syncStart;
    private AnimatorSet animatorSet;
    private final List<View> pulses = new ArrayList<>();
    /**
     * Starts true, so attaching to a window does not start pulses until startPulses is called.
     */
    boolean paused = true;

    public PulsarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        Resources.Theme theme = context.getTheme();
        TypedArray a = theme.obtainStyledAttributes(attrs, StyleableAttrs.AnimeListViewStyleable.PulsarLayout, 0, 0);

        // Defaults are assigned first, so each read falls back to them when the attribute is
        // absent.
        count = 4;
        duration = 1000;
        repeatCount = 0;
        syncStart = true;
        color = DEFAULT_COLOR;
        interpolatorType = 0;
        // An exception here leaves the fields not yet read at their defaults, while values read
        // earlier are kept.
        try {
            count = a.getInteger(1, count);
            duration = a.getInteger(2, duration);
            pulseOverlap = a.getInteger(6, pulseOverlap);
            repeatCount = a.getInteger(7, repeatCount);
            syncStart = a.getBoolean(8, syncStart);
            color = a.getColor(0, color);
            interpolatorType = a.getInteger(3, interpolatorType);

            initAlpha = a.getFloat(9, initAlpha);
            startScale = a.getFloat(5, startScale);
            endScale = a.getFloat(4, endScale);
        } catch (final Exception e) {
            // Ignore
        } finally {
            a.recycle();
        }

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);

        // Runs only after count, duration, scales and alpha are set, because initAnimators reads
        // all of them.
        initAnimators();
    }

    public final synchronized void startPulses() {
        // Returns without effect when the set is already running, so repeated calls do not restart
        // it.
        if (animatorSet == null || animating) {
            return;
        }
        paused = false;
        animatorSet.start();
        // Without syncStart, each child animator loses its delay and jumps ahead. Example:
        // duration 1000 and count 4 give delays 0, 250, 500 and 750, which become play times 1000,
        // 750, 500 and 250, so the pulses appear already staggered.
        if (!syncStart) {
            AnimatorSet animatorSet = this.animatorSet;
            for (Animator animation : animatorSet.getChildAnimations()) {
                ObjectAnimator objectAnimator = (ObjectAnimator) animation;
                long startDelay = objectAnimator.getStartDelay();
                objectAnimator.setStartDelay(0l);
                objectAnimator.setCurrentPlayTime(duration - startDelay);
            }
        }

    }

    /**
     * Stop animation if view was animated.
     */
    public final synchronized void stopPulses() {
        // Ending the set makes the listener clear animating; paused is set so that a later attach
        // does not restart the pulses.
        if (animatorSet == null || !animating) {
            return;
        }
        paused = true;
        animatorSet.end();
    }

    private synchronized boolean isAnimating() {
        return animatorSet != null && animating;
    }

    public PulsarLayout(Context context) {
        this(context, null);
    }

    public PulsarLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizes exclude padding. Example: 200 by 100 with no padding gives centre (100, 50) and
        // radius 50.
        int w = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int h = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();

        centerX = 0.5f * w;
        centerY = 0.5f * h;
        radius = 0.5f * Math.min(w, h);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts after reattachment only when startPulses was called and stopPulses has not been
        // called since.
        if (animatorSet != null && !paused && !animatorSet.isRunning()) {
            animatorSet.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching stops the set but leaves paused unchanged, which lets onAttachedToWindow
        // resume the pulses later.
        if (animatorSet != null) {
            animatorSet.end();
            animatorSet.cancel();
        }
    }

    private void initAnimators() {
        // One MATCH_PARENT params object is shared by every pulse, so each pulse covers the layout
        // and draws the same circle.
        RelativeLayout.LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // Maps a repeat count of zero to INFINITE.
        int repeat = repeatCount == 0 ? ValueAnimator.INFINITE : repeatCount;

        List<Animator> animators = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            PulseView view = new PulseView(getContext());
            view.setScaleX(startScale);
            view.setScaleY(startScale);
            view.setAlpha(initAlpha);

            // Pulses are inserted at indices 0 to count minus 1, ahead of other children, so they
            // are drawn beneath them.
            addView(view, i, layoutParams);

            pulses.add(view);

            // Integer arithmetic. Example: duration 1000, count 4 and overlap 50 give a delay of
            // 400 for i = 2. With a count of zero the loop never runs, so there is no division by
            // zero.
            long delay = (duration / count) * i - (i * pulseOverlap);

            ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(view, "ScaleX", startScale, endScale);
            scaleXAnim.setRepeatCount(repeat);
            scaleXAnim.setRepeatMode(ValueAnimator.RESTART);
            scaleXAnim.setStartDelay(delay);
            animators.add(scaleXAnim);

            ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(view, "ScaleY", startScale, endScale);
            scaleYAnim.setRepeatCount(repeat);
            scaleYAnim.setRepeatMode(ValueAnimator.RESTART);
            scaleYAnim.setStartDelay(delay);
            animators.add(scaleYAnim);

            ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(view, "Alpha", initAlpha, 0f);
            alphaAnim.setRepeatCount(repeat);
            alphaAnim.setRepeatMode(ValueAnimator.RESTART);
            alphaAnim.setStartDelay(delay);
            animators.add(alphaAnim);
        }

        // The set holds three animators per pulse, all played together.
        animatorSet = new AnimatorSet();
        animatorSet.playTogether(animators);

        // set interpolator
        BaseInterpolator interpolator;
        // Zero and any unknown value select a linear interpolator.
        switch (interpolatorType) {
            case 1:
                interpolator = new AccelerateInterpolator();
                break;
            case 2:
                interpolator = new DecelerateInterpolator();
                break;
            case 3:
                interpolator = new AccelerateDecelerateInterpolator();
                break;
            case 0:
            default:
                interpolator = new LinearInterpolator();
        }

        animatorSet.setInterpolator(interpolator);
        // The set's duration and interpolator apply to every child animator.
        animatorSet.setDuration(duration);
        animatorSet.addListener(animatorListener);

    }

    private void rebuild() {
        // Stop the animations and remove current pulses
        final boolean animating = isAnimating();
        stopPulses();
        // Only pulse views are removed; other children stay.
        for (View pulse : pulses) {
            removeView(pulse);
        }
        pulses.clear();

        // Re-init animators and start them if they were previously started
        initAnimators();
        if (animating) {
            startPulses();
        }
    }

    public void setCount(int count) {
        // Each of these setters rejects negative values and rebuilds only when the value actually
        // changes.
        if (count < 0) {
            throw new IllegalArgumentException("Count cannot be negative");
        }
        if (count != this.count) {
            this.count = count;
            rebuild();
            invalidate();
        }
    }

    public void setPulseOverlap(int overlap) {
        if (overlap < 0) {
            throw new IllegalArgumentException("overlap cannot be negative");
        }
        if (this.pulseOverlap != overlap) {
            this.pulseOverlap = overlap;
            rebuild();
            invalidate();
        }
    }

    public void setInitAlpha(float alpha) {
        if (alpha < 0) {
            throw new IllegalArgumentException("alpha cannot be negative");
        }
        if (this.initAlpha != alpha) {
            this.initAlpha = alpha;
            rebuild();
            invalidate();
        }
    }

    public void setCycleDelay(long delay) {
        if (delay < 0) {
            throw new IllegalArgumentException("delay cannot be negative");
        }
        if (this.cycleDelay != delay) {
            this.cycleDelay = delay;
            rebuild();
            invalidate();
        }
    }

    public void setDuration(int duration) {
        if (duration < 0) {
            throw new IllegalArgumentException("Duration cannot be negative");
        }
        if (duration != this.duration) {
            this.duration = duration;
            rebuild();
            invalidate();
        }
    }

    public void setColor(int color) {
        // Only the shared paint changes, with no rebuild, so the new colour appears the next time
        // the pulses draw.
        if (color != this.color) {
            this.color = color;
            if (this.paint != null) {
                this.paint.setColor(color);
            }
        }
    }


    public void setInterpolator(int interpolator) {
        if (interpolator != this.interpolatorType) {
            this.interpolatorType = interpolator;
            rebuild();
            invalidate();
        }
    }

    /**
     * Reads the outer centre, radius and paint, so every pulse draws an identical circle; pulses
     * differ only in their animated scale and alpha.
     */
    final class PulseView extends View {

        public PulseView(Context context) {
            super(context);
        }

        @Override
        protected final void onDraw(Canvas canvas) {
            canvas.drawCircle(centerX, centerY, radius, paint);
        }
    }

}
