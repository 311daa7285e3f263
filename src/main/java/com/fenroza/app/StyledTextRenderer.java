/*
 * Draws a prepared StaticLayout onto a Canvas with an optional highlight box, per-line rounded
 * backgrounds and one of several outline or shadow styles, or draws a stored bitmap instead. The
 * constructor reads the theme's line spacing attributes and derives one density-scaled size that
 * serves as corner radius, stroke width, shadow size and shadow offset. Callers fill the public
 * fields, such as layout, colors, padding and translation, before drawText reads them.
 */
package com.fenroza.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;

public final class StyledTextRenderer {

	public final TextPaint textPaint;
	public Bitmap bitmap;
	public boolean hasBitmap;

	private final float strokeWidthPx;
	private final float shadowSize;
	private final float shadowOffsetPx;

	public StaticLayout layout;
	public Layout.Alignment alignment;
	public int backgroundColor;
	public int shadowColor;
	public int maxLines;
	public float width;
	public float height;
	public int paddingX;
	public float cornerRadius;
	public int gravity;
	public int textColor;
	public int highlightColor;
	public int offsetX;
	public int offsetY;
	public Rect bitmapBounds;
	public boolean visible;
	public final float lineSpacingMultiplier;
	public final float lineSpacingExtra;
	public int styleType;
	public float textScale;
	public int marginLeft;
	public int marginTop;
	public CharSequence text;
	public float scaleX;
	public float scaleY;
	public int translateX;
	public int translateY;
	private final float roundRadius;
	private final RectF lineRect = new RectF();
	public int shadowRadius;
	private final Paint fillPaint;

	public StyledTextRenderer( Context context ) {
		// With a null AttributeSet only theme values are read; indexes 0 and 1 follow the order of
		// the attribute array.
		final TypedArray typedArray = context.obtainStyledAttributes( null, new int[] { android.R.attr.lineSpacingExtra, android.R.attr.lineSpacingMultiplier }, 0, 0 );
		lineSpacingExtra = typedArray.getDimensionPixelSize( 0, 0 );
		lineSpacingMultiplier = typedArray.getFloat( 1, 1.0F );
		typedArray.recycle();
		final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		// 2 dp rounded to whole pixels: densityDpi 480 gives 6 px and 160 gives 2 px.
		roundRadius = (float) Math.round( 2.0F * (float) displayMetrics.densityDpi / 160.0F );
		strokeWidthPx = roundRadius;
		shadowSize = strokeWidthPx;
		shadowOffsetPx = shadowSize;
		textPaint = new TextPaint();
		textPaint.setAntiAlias( true );
		textPaint.setSubpixelText( true );
		fillPaint = new Paint();
		fillPaint.setAntiAlias( true );
		fillPaint.setStyle( Paint.Style.FILL );
	}

	/**
	 * When drawText is false, the bitmap is drawn scaled from its full size into bitmapBounds, and
	 * it must be non-null.
	 */
	public final void drawText( Canvas canvas, boolean drawText )
	{
		if ( drawText )
		{
			if ( layout == null )
			{
				return;
			}
			// The saved count lets restoreToCount undo the translate once drawing is finished.
			final int stateCount = canvas.save();
			canvas.translate( (float) translateX, (float) translateY );
			// A highlight with alpha 0 is skipped; otherwise it spans the whole layout box,
			// widened by paddingX on each side.
			if ( Color.alpha( highlightColor ) > 0 )
			{
				fillPaint.setColor( highlightColor );
				canvas.drawRect( (float) (-paddingX), 0.0F, (float) ( paddingX + layout.getWidth() ),
						(float) layout.getHeight(), fillPaint );
			}
			if ( Color.alpha( backgroundColor ) > 0 )
			{
				fillPaint.setColor( backgroundColor );
				// Each line's box starts where the previous one ended, so rounded boxes stack
				// without vertical gaps while each width follows that line's own text extent plus
				// paddingX.
				float lineTop = (float) layout.getLineTop( 0 );
				for ( int i = 0, lineCount = layout.getLineCount(); i < lineCount; i++ )
				{
					lineRect.left = layout.getLineLeft( i ) - (float) paddingX;
					lineRect.right = layout.getLineRight( i ) + (float) paddingX;
					lineRect.top = lineTop;
					lineRect.bottom = (float) layout.getLineBottom( i );
					lineTop = lineRect.bottom;
					canvas.drawRoundRect( lineRect, roundRadius, roundRadius, fillPaint );
				}
			}
			// Style 1 first paints a rounded, stroked and filled outline in shadowColor; the final
			// pass then paints textColor on top of it.
			if ( styleType == 1 )
			{
				textPaint.setStrokeJoin( Paint.Join.ROUND );
				textPaint.setStrokeWidth( strokeWidthPx );
				textPaint.setColor( shadowColor );
				textPaint.setStyle( Paint.Style.FILL_AND_STROKE );
				layout.draw( canvas );
			}
			else if ( styleType == 2 )
			{
				// Style 2 only sets a shadow, so the single final pass draws the text with it.
				textPaint.setShadowLayer( shadowSize, shadowOffsetPx, shadowOffsetPx, shadowColor );
			}
			else if ( styleType == 3 || styleType == 4 )
			{
				// Styles 3 and 4 draw two shadows offset by half the shadow size in opposite
				// directions: style 3 puts white up-left and shadowColor down-right, style 4 the
				// reverse; a shadow size of 6 gives offsets of ±3.
				boolean startingWithWhite = ( styleType == 3 );
				int firstShadowColor = startingWithWhite ? Color.WHITE : shadowColor;
				int secondShadowColor = startingWithWhite ? shadowColor : Color.WHITE;
				float centeredOffset = shadowSize / 2.0F;
				textPaint.setColor( textColor );
				textPaint.setStyle( Paint.Style.FILL );
				textPaint.setShadowLayer( shadowSize, -centeredOffset, -centeredOffset, firstShadowColor );
				layout.draw( canvas );
				textPaint.setShadowLayer( shadowSize, centeredOffset, centeredOffset, secondShadowColor );
			}
			// The final pass always paints filled textColor over anything drawn before it.
			textPaint.setColor( textColor );
			textPaint.setStyle( Paint.Style.FILL );
			layout.draw( canvas );
			// Clears the shadow layer so that later draws with textPaint start without one.
			textPaint.setShadowLayer( 0.0F, 0.0F, 0.0F, 0 );
			canvas.restoreToCount( stateCount );
		}
		else
		{
			canvas.drawBitmap( bitmap, null, bitmapBounds, null );
		}
	}
}
