/*
 * Draws a gray track, a colored segment between the two selected values, and a circle at each of
 * them. valueToX turns values into x positions and xToValue turns touches back into values.
 * ACTION_DOWN picks a thumb and stores it in pressedThumb, each move drags it, and up or cancel
 * releases it. The setters clamp, so as long as the range has min <= max, absoluteMin <=
 * selectedMin <= selectedMax <= absoluteMax holds after each call. setRangeValues resets the
 * selection to the whole range.
 */
package com.fenroza.app.custom.rangeseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Seek bar with two thumbs on a range of whole numbers. Dragging a thumb changes the selected
 * minimum or maximum; the listener gets both values when the drag ends, or on every move when
 * notifyWhileDragging is set. A locked bar ignores touches.
 */
public class RangeSeekBar<T extends Number> extends View {
    /**
     * Public flag read at the start of each touch event; returning false there lets the touch go
     * to other views.
     */
    public boolean locked;

    private int absoluteMin = 0;
    private int absoluteMax = 100;
    private int selectedMin = 0;
    private int selectedMax = 100;
    private boolean notifyWhileDragging;
    private OnRangeSeekBarChangeListener listener;
    private int pressedThumb; // 0 none, 1 min, 2 max
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 12 dp in pixels. It also sets the stroke width (a third of it), the inset at each end of the
     * track, and the preferred height (three times it). At density 2 this gives a 24 px radius, 8
     * px lines and a 72 px height.
     */
    private final float thumbRadius;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbRadius = 12 * getResources().getDisplayMetrics().density;
        linePaint.setColor(Color.LTGRAY);
        linePaint.setStrokeWidth(thumbRadius / 3);
        rangePaint.setColor(Color.parseColor("#7e0cc4"));
        rangePaint.setStrokeWidth(thumbRadius / 3);
        thumbPaint.setColor(Color.parseColor("#7e0cc4"));
    }

    /**
     * Sets the range and selects all of it.
     */
    public void setRangeValues(int min, int max) {
        absoluteMin = min;
        absoluteMax = max;
        selectedMin = min;
        selectedMax = max;
        invalidate();
    }

    public void setSelectedMinValue(int value) {
        // Clamps to absoluteMin below and to the current selectedMax above, so the thumbs cannot
        // cross. With range 0..100, max at 40 and value 55, the result is 40.
        selectedMin = Math.max(absoluteMin, Math.min(value, selectedMax));
        invalidate();
    }

    public void setSelectedMaxValue(int value) {
        // Mirror of the min setter: clamped to selectedMin below and absoluteMax above, so with
        // min at 30 a value of 10 gives 30.
        selectedMax = Math.min(absoluteMax, Math.max(value, selectedMin));
        invalidate();
    }

    /**
     * The int is autoboxed to Integer.
     */
    public Integer getSelectedMinValue() {
        return selectedMin;
    }

    public Integer getSelectedMaxValue() {
        return selectedMax;
    }

    public void setNotifyWhileDragging(boolean notifyWhileDragging) {
        this.notifyWhileDragging = notifyWhileDragging;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Maps a value linearly onto the track between the two insets. With width 248 and radius 24
     * the track is 200 px, and in range 0..100 the value 25 gives 24 + 50 = 74. A zero span puts
     * every value at the left inset instead of dividing by zero.
     */
    private float valueToX(int value) {
        float width = getWidth() - 2 * thumbRadius;
        int span = absoluteMax - absoluteMin;
        return thumbRadius + (span == 0 ? 0 : width * (value - absoluteMin) / span);
    }

    /**
     * Inverse of valueToX. The share is clamped to 0..1, so drags past either end stop at the
     * bounds, and the result is rounded to a whole value. Same numbers: x 75 gives share 0.255,
     * then 25.5, which rounds to 26. Before layout the width is zero or less and absoluteMin is
     * returned.
     */
    private int xToValue(float x) {
        float width = getWidth() - 2 * thumbRadius;
        if (width <= 0) return absoluteMin;
        float share = Math.max(0f, Math.min(1f, (x - thumbRadius) / width));
        return absoluteMin + Math.round(share * (absoluteMax - absoluteMin));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false here means no thumb is taken, so later events of the gesture do not
        // reach this view.
        if (locked || !isEnabled()) return false;
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb is taken; on a tie, the max thumb unless the min thumb sits at the right end.
                float toMin = Math.abs(x - valueToX(selectedMin));
                // If both thumbs sit at absoluteMax, the max thumb could not move at all, because
                // it is clamped at or above selectedMin. Taking the min thumb lets the drag go
                // left. If both sit at absoluteMin, the max thumb is taken and can move right.
                float toMax = Math.abs(x - valueToX(selectedMax));
                pressedThumb = toMin < toMax || (toMin == toMax && selectedMin == absoluteMax) ? 1 : 2;
                // Stops scrolling parents from taking the gesture away mid-drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through: the thumb jumps to the touch
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb == 1) setSelectedMinValue(xToValue(x));
                else if (pressedThumb == 2) setSelectedMaxValue(xToValue(x));
                // Without the flag, the listener hears only once, when the finger lifts or the
                // gesture is cancelled.
                if (notifyWhileDragging) notifyListener();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Notifies once per drag even if the values did not change; an up or cancel with
                // no thumb taken sends nothing.
                if (pressedThumb != 0) {
                    pressedThumb = 0;
                    notifyListener();
                }
                return true;
            default:
                return true;
        }
    }

    private void notifyListener() {
        if (listener != null) listener.onRangeSeekBarValuesChanged(selectedMin, selectedMax);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width follows the default sizing; height asks for three thumb radii, limited by the
        // parent's spec.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (thumbRadius * 3), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawn in order: track, selected segment, then both thumbs on top, all centered
        // vertically.
        float cy = getHeight() / 2f;
        canvas.drawLine(thumbRadius, cy, getWidth() - thumbRadius, cy, linePaint);
        canvas.drawLine(valueToX(selectedMin), cy, valueToX(selectedMax), cy, rangePaint);
        canvas.drawCircle(valueToX(selectedMin), cy, thumbRadius, thumbPaint);
        canvas.drawCircle(valueToX(selectedMax), cy, thumbRadius, thumbPaint);
    }

    public interface OnRangeSeekBarChangeListener {
        /**
         * Values are passed as ints boxed to Integer.
         */
        void onRangeSeekBarValuesChanged(Number minValue, Number maxValue);
    }
}
