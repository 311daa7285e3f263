/*
 * Draws the view's image cropped to a circle inside a stroked border, and can also draw a coloured
 * wedge around it whose size and colour come from a match value. Each image setter turns its input
 * into a Bitmap and calls updateShader. updateShader builds a centre-crop BitmapShader plus the
 * outer and inner radii from the current view size, and onDraw paints with them. Because
 * ImageView's constructor can call the setters before this class's fields are set up, the
 * initialized and updatePending flags defer the first shader build until init() runs.
 */
package com.fenroza.app.custom.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.fenroza.app.UserPreferences;
import com.rove.travel.app.R;

public class CircularImageView extends ImageView {

    private static final ScaleType defaultScaleType = ScaleType.CENTER_CROP;
    private static final Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
    /**
     * Read once per instance from the user info map as Float; setCircumferenceParameters compares
     * match values against them to pick one of three colour bands.
     */
    float matchThreshold1, matchThreshold2;

    private final Matrix shaderMatrix = new Matrix();
    private final RectF innerBounds = new RectF();
    private final RectF outerBounds = new RectF();
    protected Bitmap bitmap;
    private BitmapShader shader;
    private float outerRadius;
    /**
     * Wedge angle in degrees, 180 until setCircumferenceParameters sets it.
     */
    private float innerRadius, sweepAngle = 180f;
    private int borderWidth = 2, bitmapWidth, bitmapHeight;
    private int borderColor = Color.WHITE;
    private boolean initialized;
    private boolean updatePending;
    private Paint imagePaint = new Paint(), borderPaint = new Paint();
    /**
     * Stays null until setCircumferenceParameters runs; null selects the plain border-only drawing
     * branch in onDraw.
     */
    private String circleColor = null;

    public CircularImageView(Context context) {
        super(context);
        matchThreshold1 = (Float) UserPreferences.getUserInfo().get("user_match_threshold_1");
        matchThreshold2 = (Float) UserPreferences.getUserInfo().get("user_match_threshold_2");
        init();
    }

    public CircularImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        matchThreshold1 = (Float) UserPreferences.getUserInfo().get("user_match_threshold_1");
        matchThreshold2 = (Float) UserPreferences.getUserInfo().get("user_match_threshold_2");
        init();
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        bitmap = drawableToBitmap(getDrawable());
        updateShader();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        bitmap = drawableToBitmap(getDrawable());
        updateShader();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        bitmap = drawableToBitmap(drawable);
        updateShader();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        bitmap = bm;
        updateShader();
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas) {
        // No bitmap means no shader exists yet, so nothing is drawn, not even the border.
        if (bitmap == null)
            return;
        int x = getWidth() / 2;
        int y = getHeight() / 2;
        // With a match colour set, onDraw paints a grey disc, then a pie wedge starting at 12
        // o'clock (-90 degrees) that sweeps clockwise by sweepAngle, then the border and image
        // shrunk by 6 px so a ring of the wedge shows around them.
        if (circleColor != null) {
            Paint circlepaint = new Paint();
            Paint backgroundPaint = new Paint();
            circlepaint.setColor(Color.parseColor(circleColor));
            circlepaint.setAntiAlias(true);
            backgroundPaint.setAntiAlias(true);
            backgroundPaint.setColor(Color.parseColor("#E9E9E9"));
            canvas.drawCircle(x, y, outerRadius, backgroundPaint);
            // This overwrites the bounds that updateShader computed, which is harmless because
            // updateShader resets them before it uses them.
            outerBounds.set(borderWidth, borderWidth, (outerRadius * 2), (outerRadius * 2));
            canvas.drawArc(outerBounds, -90, sweepAngle, true, circlepaint);
            canvas.drawCircle(x, y, outerRadius - 6, borderPaint);
            canvas.drawCircle(x, y, innerRadius - 6, imagePaint);
        } else {
            // Without a match colour, the border and image are inset by only 4 px.
            canvas.drawCircle(x, y, outerRadius - 4, borderPaint);
            canvas.drawCircle(x, y, innerRadius - 4, imagePaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Both radii and the crop matrix depend on getWidth and getHeight, so they must be rebuilt
        // whenever the size changes.
        updateShader();
    }

    /**
     * Runs after the field initializers, so it is the first point where imagePaint and borderPaint
     * exist. Any image that arrived during the super constructor left updatePending set and is
     * applied here.
     */
    private void init() {
        super.setScaleType(defaultScaleType);
        initialized = true;
        if (updatePending) {
            updateShader();
            updatePending = false;
        }
    }

    private void updateShader() {
        // Before init this only records that a rebuild is owed; the bitmap field keeps what the
        // setter stored, since it has no initializer to wipe it.
        if (!initialized) {
            updatePending = true;
            return;
        }

        if (bitmap == null)
            return;

        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP,
                Shader.TileMode.CLAMP);

        imagePaint.setAntiAlias(true);
        imagePaint.setShader(shader);

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(borderWidth);

        bitmapHeight = this.bitmap.getHeight();
        bitmapWidth = this.bitmap.getWidth();

        outerBounds.set(0, 0, getWidth(), getHeight());
        // For a 100x100 view with borderWidth 2: outerRadius = min(98/2, 98/2) = 49, innerBounds =
        // (2,2,98,98), so innerRadius = 48.
        outerRadius = Math.min((outerBounds.height() - borderWidth) / 2,
                (outerBounds.width() - borderWidth) / 2);
        innerBounds.set(borderWidth, borderWidth, outerBounds.width()
                - borderWidth, outerBounds.height() - borderWidth);
        innerRadius = Math.min(innerBounds.height() / 2, innerBounds.width() / 2);

        // This resets the shadow to grey on every rebuild, replacing any colour set earlier with
        // setShadowColor.
        borderPaint.setShadowLayer(1f, 0, 0, Color.GRAY);
        setClickable(true);
        float scale;
        float dx = 0;
        float dy = 0;

        shaderMatrix.set(null);

        // Compares aspect ratios by cross-multiplying instead of dividing. A relatively wider
        // bitmap is scaled to the inner height and shifted left; otherwise it is scaled to the
        // inner width and shifted up, which gives a centre crop.
        if (bitmapWidth * innerBounds.height() > innerBounds.width() * bitmapHeight) {
            scale = innerBounds.height() / (float) bitmapHeight;
            dx = (innerBounds.width() - bitmapWidth * scale) * 0.5f;
        } else {
            scale = innerBounds.width() / (float) bitmapWidth;
            dy = (innerBounds.height() - bitmapHeight * scale) * 0.5f;
        }

        shaderMatrix.setScale(scale, scale);
        // The offsets are rounded to whole pixels and pushed in by borderWidth. A 200x100 bitmap
        // in the 96x96 inner box gets scale 0.96 and dx = -48, so it is translated by (-45, 2).
        shaderMatrix.postTranslate((int) (dx + 0.5f) + borderWidth,
                (int) (dy + 0.5f) + borderWidth);

        shader.setLocalMatrix(shaderMatrix);

        invalidate();
    }

    private static Bitmap drawableToBitmap(Drawable drawable) {
        // A null drawable gives a null bitmap, which makes onDraw draw nothing; a BitmapDrawable's
        // own bitmap is used without rendering.
        if (drawable == null) {
            return null;
        } else if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        try {
            Bitmap bitmap;

            if (drawable instanceof ColorDrawable || drawable.getIntrinsicWidth() <= 0
                    || drawable.getIntrinsicHeight() <= 0) {
                // A ColorDrawable or any drawable without intrinsic size is drawn into a 2x2 bitmap.
                bitmap = Bitmap.createBitmap(2, 2, bitmapConfig);
            } else {
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                        drawable.getIntrinsicHeight(), bitmapConfig);
            }

            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    public void setBorderWidth(int borderWidth) {
        // An unchanged width returns early to avoid rebuilding the shader.
        if (borderWidth == this.borderWidth)
            return;
        this.borderWidth = borderWidth;
        updateShader();
    }

    public void setBorderColor(int borderColor) {
        if (borderColor == this.borderColor)
            return;

        this.borderColor = borderColor;
        borderPaint.setColor(this.borderColor);
        updateShader();
    }

    public final void setShadowColor(int shadowColor) {

        // Changes only the paint and redraws; the colour lasts until the next updateShader call
        // puts grey back.
        borderPaint.setShadowLayer(1f, 0, 0, shadowColor);
        invalidate();
    }

    public void setCircumferenceParameters(float match) {
        // With thresholds 0.8 and 0.5, a match of 0.9 takes colour 1, 0.6 takes colour 2 and 0.3
        // takes colour 3.
        if (match >= matchThreshold1) {
            circleColor = getResources().getString(R.string.profile_picture_circle_color_threshold_1);
        } else if (match < matchThreshold1 && match >= matchThreshold2) {
            circleColor = getResources().getString(R.string.profile_picture_circle_color_threshold_2);
        } else {
            circleColor = getResources().getString(R.string.profile_picture_circle_color_threshold_3);
        }
        // The match is treated as a fraction of a full turn, so 0.25 gives a 90 degree wedge.
        // Nothing here redraws the view, so the new values show on its next draw.
        sweepAngle = (360 * match);
    }
}
