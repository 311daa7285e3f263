/*
 * Plain mutable holder of text styling values: text, gravity, alignment, size, spacing, colors,
 * shadow, stroke flag and bitmap, with no behavior of its own.
 */
package com.fenroza.app;

import android.graphics.Bitmap;
import android.text.Layout;

public final class TextLayoutParams {

	public CharSequence text;
	public int gravity;
	public Layout.Alignment alignment;
	public float textSize;
	public float lineSpacing;
	public int textColor;
	public int backgroundColor;
	public float shadowRadius;
	public float shadowOffset;
	public int shadowColor;
	public boolean hasStroke;
	public Bitmap bitmap;
}
