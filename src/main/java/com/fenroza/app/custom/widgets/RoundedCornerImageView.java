package com.fenroza.app.custom.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.fenroza.app.StyleableAttrs;

public class RoundedCornerImageView extends ImageView {
    public RoundedCornerImageView(Context context) {
        super(context);
    }

    /**
     * Only this constructor reads the radius. The one-argument constructor leaves it 0, which
     * disables rounding.
     */
    public RoundedCornerImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, StyleableAttrs.AnimeListViewStyleable.RoundedCornerImageView);
        if (styledAttrs != null) {
            cornerRadius = styledAttrs.getDimension(0, 5.0f);
            styledAttrs.recycle();
        }


    }

    private float cornerRadius;

    /**
     * Rounding applies only to BitmapDrawable with a positive radius. Everything else is drawn by
     * ImageView unchanged.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable instanceof BitmapDrawable && cornerRadius > 0) {
            // This is the drawable's own paint. Its xfermode is restored after drawing so later
            // draws are not masked.
            Paint paint = ((BitmapDrawable) drawable).getPaint();
            final int color = 0xff000000;
            Rect bitmapBounds = drawable.getBounds();
            final RectF rectF = new RectF(bitmapBounds);

            // Create an off-screen bitmap to the PorterDuff alpha blending to work right
            int saveCount = canvas.saveLayer(null, null, Canvas.ALL_SAVE_FLAG);

            // Resize the rounded rect we'll clip the bitmap to
            getImageMatrix().mapRect(rectF);
            // ImageView draws the image inside the padding, so the rounded rect moves with it.
            rectF.offset(getPaddingLeft(), getPaddingTop());

            paint.setAntiAlias(true);
            // Clears the layer to transparent so only the rounded rect is opaque before masking.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
            Xfermode xfermode = paint.getXfermode();
            // This mode only keeps the pixels that are already in the dst layer
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            // The bitmap is drawn through the SRC_IN paint, so only pixels inside the rounded rect
            // survive.
            super.onDraw(canvas);
            paint.setXfermode(xfermode);

            canvas.restoreToCount(saveCount);
        } else {
            super.onDraw(canvas);
        }

    }

    /**
     * Does not invalidate, so the new radius shows on the next draw.
     */
    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
    }
}
