package com.fenroza.app.custom.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Scales its image to fill the view's width or height, whichever needs the larger scale, and
 * crops from the top: cropOffset is the share of the cut-off height that is skipped above.
 */
public class TopCropImageView extends ImageView {
    private float cropOffset = 0f;

    public TopCropImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public TopCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public void setCropOffset(float cropOffset) {
        this.cropOffset = cropOffset;
        requestLayout();
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        Drawable d = getDrawable();
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            int vw = r - l - getPaddingLeft() - getPaddingRight();
            int vh = b - t - getPaddingTop() - getPaddingBottom();
            float scale = Math.max(vw / (float) d.getIntrinsicWidth(), vh / (float) d.getIntrinsicHeight());
            float extraHeight = d.getIntrinsicHeight() * scale - vh;
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            matrix.postTranslate((vw - d.getIntrinsicWidth() * scale) / 2f, -extraHeight * cropOffset);
            setImageMatrix(matrix);
        }
        return changed;
    }
}
