/*
 * Draws a three-position switch and cycles its position on each click. performClick advances the
 * state and redraws before the parent's click handling runs, so a click listener that reads
 * getSwitchState sees the new position. onDraw draws a rounded track over the middle half of the
 * height and a thumb centred in the third of the width that matches the state.
 */
package com.fenroza.app.custom.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Switch with three positions (all, male, female). Each click moves the thumb to the next
 * position, before the click listener runs.
 */
public class ThreeSwitch extends View {
    public static final int STATE_ALL = 0;
    public static final int STATE_MALE = 1;
    public static final int STATE_FEMALE = 2;

    /**
     * Used directly as the thumb's slot index in onDraw, so values from 0 to 2 are expected.
     */
    private int switchState = STATE_ALL;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public ThreeSwitch(Context context) {
        this(context, null);
    }

    public ThreeSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(Color.parseColor("#cfd8dc"));
        thumbPaint.setColor(Color.parseColor("#7e0cc4"));
        setClickable(true);
    }

    public int getSwitchState() {
        return switchState;
    }

    public void setSwitchState(int switchState) {
        this.switchState = switchState;
        invalidate();
    }

    @Override
    public boolean performClick() {
        // Cycles 0, 1, 2, 0: from STATE_FEMALE, (2 + 1) % 3 gives STATE_ALL.
        setSwitchState((switchState + 1) % 3);
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight();
        float third = getWidth() / 3f;
        rect.set(0, h / 4, getWidth(), h * 3 / 4);
        canvas.drawRoundRect(rect, h / 4, h / 4, trackPaint);
        // The thumb is centred in slot switchState: in a 300 px wide view third is 100, so
        // STATE_MALE puts it at x 150, and a radius of half the smaller of height and slot width
        // keeps it inside both.
        canvas.drawCircle(third * switchState + third / 2, h / 2, Math.min(h, third) / 2, thumbPaint);
    }
}
