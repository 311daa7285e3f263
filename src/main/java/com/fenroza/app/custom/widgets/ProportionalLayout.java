/*
 * Sizes a single child so that one of its sides follows from the other through a ratio, then lays
 * that child over the whole container. onMeasure first measures the child with the parent's specs
 * and takes the driving side from it. It derives the other side by multiplying by ratio, then
 * measures the child again at exactly that size. Direction chooses which side drives; a null
 * direction takes the height-to-width path. Only the width-to-height path applies the min and max
 * height bounds, which the setters take in dp and store in pixels.
 */
package com.fenroza.app.custom.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.fenroza.app.StyleableAttrs;

/**
 * A container that adapts its height to a proportion of its width.
 */
public class ProportionalLayout extends ViewGroup {

	/**
	 * Multiplier from the driving side to the derived side. It is public so that it can be written
	 * directly and followed by requestLayout, as the animator listener in this package does.
	 */
	public float ratio;
	/**
	 * Pixel bounds on the derived height, where zero means no bound; they are used only when width
	 * drives height.
	 */
	private int minHeight;
	private int maxHeight;
	private Direction direction;

	public enum Direction {
		widthToHeight("widthToHeight"),
		heightToWidth("heightToWidth");

		Direction(String label) {
			this.label = label;
		}

		public final String label;
	}

	public ProportionalLayout(Context context) {
		super(context);
	}

	public ProportionalLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	public ProportionalLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
	}    

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Both measure and layout throw unless there is exactly one child, so an empty container
		// fails as well.
		if (getChildCount() != 1) {
			throw new IllegalStateException("ProportionalLayout requires exactly one child");
		}

		View child = getChildAt(0);

		measureChild(child, widthMeasureSpec, heightMeasureSpec);

		int childWidth = child.getMeasuredWidth();
		int childHeight = child.getMeasuredHeight();

		int width;
		int height;

		// Example: child width 300 and ratio 0.5 give height 150, before any clamp to the min or
		// max height.
		if (direction == Direction.widthToHeight) {
			width = childWidth;
			height = computeHeightFromWidthAndRatio(childWidth);
		} else {
			height = childHeight;
			width = computeWidthFromHeightAndRatio(childHeight);
		}

		// Child MUST be the same size as the container
		measureChild(child, MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

		// But the container might be even bigger...
		setMeasuredDimension(
				resolveSize(width, widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (getChildCount() != 1) {
			throw new IllegalStateException("ProportionalLayout requires exactly one child");
		}
		View child = getChildAt(0);

		// Our measurements will guarantee that the child occupies the whole layout 
		child.layout(0, 0, r - l, b - t);
	}

	/**
	 * The direction attribute must be exactly an enum constant name. A missing attribute leaves
	 * direction null; Enum.valueOf throws on any other string.
	 */
	private void readAttributes(Context context, AttributeSet attrs) {
		// Index 0 of this styleable holds the direction name and index 1 holds the ratio.
		TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.AnimeListViewStyleable.ProportionalLayout);

		String directionName = a.getString(0);
		direction = directionName == null ? null : Direction.valueOf(directionName);
		// Without the attribute the ratio defaults to 1.0, which gives a square.
		ratio = a.getFloat(1, 1.0f);

		a.recycle();
	}

	public void setMaxHeight(int maxHeight) {
		// Converts dp to pixels with the display density, truncating the result; for example, 100
		// at density 2 stores 200.
		this.maxHeight = (int) (maxHeight * Float.valueOf(getResources().getDisplayMetrics().density));
	}

	public void setMinHeight(int minHeight) {
		this.minHeight = (int) (minHeight * Float.valueOf(getResources().getDisplayMetrics().density));
	}

	public void setDirection(Direction direction) {
		this.direction = direction;
	}

	public void setRatio(float ratio) {
		this.ratio = ratio;
	}

	private int computeHeightFromWidthAndRatio(int width) {
		// The max bound is tested first. Example: width 300, ratio 0.5 and maxHeight 120 round to
		// 150, so 120 is returned.
		int height = Math.round(width * ratio);

		if(maxHeight != 0 && height > maxHeight)
			return maxHeight;

		if(minHeight != 0 && height < minHeight)
			return minHeight;

		return height;
	}

	private int computeWidthFromHeightAndRatio(int height) {
		// Unlike the height path, this result is not clamped to any bound.
		return Math.round(height * ratio);
	}
}
