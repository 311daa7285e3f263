/*
 * Image span that draws a drawable resource as a square of size pixels and makes the text line
 * tall enough to hold it. getDrawable loads the resource once and keeps it. getSize reaches that
 * drawable through a weak reference and rewrites the font metrics to fit it.
 */
package com.fenroza.app;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import java.lang.ref.WeakReference;

public class EmojiImageSpan extends ImageSpan {
    private final Context context;
    private final int resourceId;
    private final int size;
    private WeakReference<Drawable> cachedDrawable;
    private Drawable drawable;

    public EmojiImageSpan(Context context, int resourceId, int size) {
        super(context, resourceId);
        this.context = context;
        this.resourceId = resourceId;
        this.size = size;
    }

    @Override
    public Drawable getDrawable() {
        if (drawable == null) {
            try {
                drawable = context.getResources().getDrawable(resourceId);
                drawable.setBounds(0, 0, size, size);
            } catch (Exception e) {
                // On failure drawable stays null, so the next call tries the load again.
                e.printStackTrace();
            }
        }

        return drawable;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // Reuse the cached drawable while it is still available.
        Drawable d = cachedDrawable != null ? cachedDrawable.get() : null;
        if (d == null) {
            d = getDrawable();
            cachedDrawable = new WeakReference<Drawable>(d);
        }
        Rect rect = d.getBounds();
        if (fm != null) {
            int textSize = fm.descent - fm.ascent;
            // Example: size 40 with ascent -30 and descent 8 gives textSize 38 and pad 2. Descent
            // becomes 9 and ascent -31, so the line spans exactly 40 pixels.
            int pad = rect.bottom - textSize >= 0 ? rect.bottom - textSize : 0;
            fm.descent = pad / 2 + (rect.bottom - textSize >= 0 ? fm.descent : 0);
            fm.bottom = fm.descent;
            fm.ascent = -rect.bottom + fm.descent;
            fm.top = fm.ascent;
        }
        // The width is the square's side, size.
        return rect.right;
    }
}
