/*
 * Displays a text bubble with a pointing arrow beside a view of the host activity, and removes it
 * on a timer or on request. The inner layout's constructor finds the anchor view. Attaching the
 * layout to a window reads the enclosing object's styling fields, inflates the text view and arms
 * the timer. The first layout with changed bounds picks a side, positions the bubble, starts any
 * animation and reports the message as shown, so styling fields must be set before attachment. The
 * chosen side and a shared point tie the placement code to the drawable that outlines the bubble.
 */
package com.fenroza.app;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shows and hides an inline message anchored to a view of the host activity.
 */
final class InlineMessage implements Monitor {
    /**
     * The layout built in the constructor; stop and isRunning both hide through it.
     */
    InlineLayout view;
    String tag;
    ViewGroup decorView;
    /**
     * Read on attach: TOP, BOTTOM, LEFT or RIGHT pick the preferred side, and any other value
     * falls back to TOP.
     */
    String position;
    /**
     * Length in milliseconds of one swing of the bounce or cycle animation.
     */
    int animationDuration = 400;
    /**
     * Color strings go through Color.parseColor; a null fill or stroke color means that part of
     * the outline is not drawn.
     */
    String fillColor;
    String strokeColor;
    /**
     * Passed as pixels to Paint.setStrokeWidth for the outline.
     */
    int strokeWidth;
    String fontFamily;
    String textColor;
    /**
     * Text size, font style, font family and text color each apply only when not empty; the size
     * string is parsed as a float and handed to setTextSize, which treats it as scaled pixels.
     */
    String textSize;
    String fontStyle;
    /**
     * When set, cornerRadius replaces the drawable's default corner radius of 12 pixels.
     */
    boolean customRadius;
    float cornerRadius;
    /**
     * Animation runs only when animated is set and animationType is not empty; the recognised
     * types are bounce, cycle and blink.
     */
    boolean animated;
    String animationType;
    /**
     * Applied to the message view only when in the range (0, 1]; zero, negatives and values above
     * one leave its alpha unchanged.
     */
    double alpha;
    /**
     * Margin and padding values are in dp and are scaled by densityDpi / 160 on attach; each group
     * applies only when its flag is set.
     */
    boolean marginsEnabled = false;
    double marginLeft;
    double marginTop;
    double marginRight;
    double marginBottom;
    boolean paddingEnabled = false;
    double paddingLeft;
    double paddingTop;
    double paddingRight;
    double paddingBottom;
    /**
     * Full-size overlay that holds the inflated message view and moves it by translation to sit
     * next to the anchor; its own measured size is the space the parent offers, not the size of
     * the text.
     */
    @SuppressLint("ViewConstructor")
    final class InlineLayout extends RelativeLayout {
        /**
         * Infinite bounce or cycle animator, cancelled before a new one is made and on hide.
         */
        private ValueAnimator animator;
        /**
         * Shared scratch point: placeBubble writes the arrow tip here, the drawable copies it in
         * setTipPoint, then updatePath overwrites it with the clamped tip.
         */
        private Point arrowPoint = new Point();
        private long autoHideDelay = 0L;
        private BubbleDrawable bubble;
        private Rect bubbleBounds = new Rect();
        private Context context;
        /**
         * Anchor rectangle in screen coordinates, used on attach for the viewport check and the
         * text width limit.
         */
        private Rect anchorBounds = new Rect();
        private Rect hitBounds = new Rect();
        private Handler handler = new Handler(Looper.getMainLooper());
        private Runnable hideTask = new Runnable() {
            @Override
            public void run() {
                hide();
            }
        };
        private int[] location = new int[2];
        /**
         * Side currently tried or chosen; placeBubble overwrites it and the drawable reads it to
         * decide which edge gets the arrow notch.
         */
        private Alignment side = Alignment.TOP;
        /**
         * Side taken from the owner's position, tried first on every placement.
         */
        private Alignment configuredSide;
        /**
         * 10 dp in pixels; a bubble must lie this far inside the display to pass clampBubble's
         * containment test unchanged.
         */
        private int edgeInset;
        private boolean portrait;
        private int screenWidth;
        private String message;
        /**
         * Default text padding in pixels, also used as the drawable's inset between its bounds and
         * the drawn outline and as the arrow tip offset.
         */
        private int padding = 30;
        /**
         * Half the width of the arrow notch's base, in pixels.
         */
        private int arrowSize = 18;
        /**
         * Every side in a fixed fallback order; sideOrder is rebuilt from it with the configured
         * side moved to the front, so BOTTOM gives BOTTOM, LEFT, RIGHT, TOP, CENTER.
         */
        private final List<Alignment> allSides = new ArrayList<>(Arrays.asList(
                Alignment.LEFT, Alignment.RIGHT,
                Alignment.TOP, Alignment.BOTTOM,
                Alignment.CENTER));
        private final List<Alignment> sideOrder = new ArrayList<>(allSides);
        private View anchorView;
        private View messageView;
        /**
         * Cleared by the constructor when no visible anchor is found.
         */
        boolean anchorVisible = true;
        /**
         * Guards the shown report and count increment so they run once per layout instance.
         */
        private boolean shownTracked;
        /**
         * Anchor rectangle in screen coordinates, recomputed on each changed layout pass and used
         * for placement.
         */
        private Rect targetBounds = new Rect();
        /**
         * Display size from getRectSize, with its top-left at zero; placement keeps the bubble
         * inside it.
         */
        private Rect windowBounds = new Rect();
        InlineMessage owner;
        private Typeface typeface;

        /**
         * Looks the anchor up first by treating resId as an id resource name, then as a view tag;
         * if neither lookup yields a VISIBLE view, anchorView stays null, which makes
         * onAttachedToWindow return early. The layout is built on the application context rather
         * than the activity.
         */
        public InlineLayout(InlineMessage owner, Activity hostActivity, String resId, String text, long timeout) {
            super(hostActivity.getApplicationContext());
            this.owner = owner;
            context = hostActivity.getApplicationContext();
            message = text;
            autoHideDelay = timeout;
            int resourceId = hostActivity.getResources().getIdentifier(resId, "id", hostActivity.getPackageName());
            anchorView = hostActivity.getWindow().getDecorView().findViewById(resourceId);
            if ((anchorView == null || anchorView.getVisibility() != View.VISIBLE)) {
                anchorView = hostActivity.getWindow().getDecorView().findViewWithTag(resId);
                if (anchorView == null || anchorView.getVisibility() != View.VISIBLE) {
                    Logger.log("InlineMessageLayout", "View is not visible yet");
                    anchorView = null;
                    anchorVisible = false;
                    ApxController.getInstance().setActive("IN_LINE", false);
                    return;
                }
            }
            // Lets this view's own draw pass run; a layout without an anchor returns before
            // reaching this.
            setWillNotDraw(false);
        }

        /**
         * Runs the setup that needs the view attached: screen geometry, the viewport check,
         * inflation and styling of the message, and the auto-hide timer. Without an anchor it
         * reports the message inactive and adds nothing.
         */
        @Override
        public void onAttachedToWindow() {
            if (anchorView == null) {
                Logger.log("InlineMessageLayout", "View is not visible");
                ApxController.getInstance().setActive("IN_LINE", false);
                return;
            }
            super.onAttachedToWindow();
            // The hit rect gives the size in parent coordinates; offsetting it to
            // getLocationOnScreen moves it into screen coordinates so it can be compared with the
            // display rectangle.
            anchorView.getHitRect(anchorBounds);
            anchorView.getLocationOnScreen(location);
            anchorBounds.set(anchorBounds);
            anchorBounds.offsetTo(location[0], location[1]);
            switch (owner.position) {
                case "TOP": {
                    side = Alignment.TOP;
                    break;
                }
                case "BOTTOM": {
                    side = Alignment.BOTTOM;
                    break;
                }
                case "LEFT": {
                    side = Alignment.LEFT;
                    break;
                }
                case "RIGHT": {
                    side = Alignment.RIGHT;
                    break;
                }
                default: {
                    side = Alignment.TOP;
                }
            }
            configuredSide = side;
            edgeInset = (int) (getResources().getDisplayMetrics().density * 10);
            screenWidth = getResources().getDisplayMetrics().widthPixels;
            portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            Display windowManager = ((WindowManager) getContext().
                    getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            windowManager.getRectSize(windowBounds);
            // Any part of the anchor outside the display hides the layout and marks the message
            // inactive; no message view is inflated, so later layout passes skip placement.
            if (anchorBounds.top < windowBounds.top || anchorBounds.left < windowBounds.left ||
                    anchorBounds.bottom > windowBounds.bottom || anchorBounds.right > windowBounds.right) {
                Logger.log("InlineMessageLayout", "View is not in viewport");
                setVisibility(View.INVISIBLE);
                ApxController.getInstance().setActive("IN_LINE", false);
                return;
            }
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            messageView = LayoutInflater.from(context).inflate(
                    AppResources.LayoutResources.helper_layout, this, false);
            messageView.setLayoutParams(layoutParams);
            TextView tooltipText = messageView.findViewById(AppResources.IdResources.ixtelin_helper_text);
            tooltipText.setText(message);
            // Width is capped only in landscape or for a LEFT or RIGHT side. An anchor whose right
            // edge is past mid-screen gets the space to its left less 60, so a left edge of 600
            // gives 540; otherwise it gets the space to its right less 20, so screen 1080 and
            // right edge 300 give 760.
            if (!portrait || (!side.equals(Alignment.TOP) && !side.equals(Alignment.BOTTOM))) {
                if (anchorBounds.right > screenWidth / 2) {
                    tooltipText.setMaxWidth(anchorBounds.left - 60);
                } else {
                    tooltipText.setMaxWidth(screenWidth - anchorBounds.right - 20);
                }
            }
            if (!owner.textColor.isEmpty()) {
                tooltipText.setTextColor(Color.parseColor(owner.textColor));
            }
            if(!owner.textSize.isEmpty()) {
                tooltipText.setTextSize(Float.valueOf(owner.textSize));
            }
            // Unknown style strings fall back to NORMAL, like normal itself; the result also
            // supplies the style for a named font family below.
            if(!owner.fontStyle.isEmpty()) {
                switch (owner.fontStyle) {
                    case "bold": {
                        typeface = Typeface.defaultFromStyle(Typeface.BOLD);
                        break;
                    }
                    case "italic": {
                        typeface = Typeface.defaultFromStyle(Typeface.ITALIC);
                        break;
                    }
                    case "bold|italic": {
                        typeface = Typeface.defaultFromStyle(Typeface.BOLD_ITALIC);
                        break;
                    }
                    case "normal": {
                        typeface = Typeface.defaultFromStyle(Typeface.NORMAL);
                        break;
                    }
                    default: {
                        typeface = Typeface.defaultFromStyle(Typeface.NORMAL);
                    }
                }
                tooltipText.setTypeface(typeface);
            }
            if(!owner.fontFamily.isEmpty()) {
                if(typeface == null) {
                    typeface = Typeface.defaultFromStyle(Typeface.NORMAL);
                }
                Typeface fontFamily;
                // Values beginning with fonts are treated as asset paths; others are system family
                // names created with the chosen style. A failed asset load falls back to the style
                // typeface and logs the error.
                if (!owner.fontFamily.startsWith("fonts")) {
                    fontFamily = Typeface.create(owner.fontFamily, typeface.getStyle());
                } else {
                    try {
                        fontFamily = Typeface.createFromAsset(context.getAssets(), owner.fontFamily);
                    } catch (Exception e) {
                        fontFamily = typeface;
                        ApxController.getInstance().logError("ON_ATCH_TO_WND_TYPFC_INLINE", e);
                    }
                }
                tooltipText.setTypeface(fontFamily);
            }
            // The drawable is the text view's background, so it receives the text view's bounds;
            // its arrow tip is supplied later by placeBubble.
            bubble = new BubbleDrawable(owner);
            tooltipText.setBackgroundDrawable(bubble);
            // Default 30-pixel padding on all sides, replaced below when paddingEnabled is set.
            tooltipText.setPadding(padding, padding, padding, padding);
            if(owner.alpha > 0.0 && owner.alpha <= 1.0) {
                messageView.setAlpha((float) owner.alpha);
            }
            // scale dp values to pixels using the screen density
            double mult = getContext().getResources().getDisplayMetrics().densityDpi / 160.0;
            // At 480 dpi mult is 3, so a padding of 8 becomes 24 pixels; the int cast drops
            // fractions.
            if(paddingEnabled) {
                tooltipText.setPadding((int) (paddingLeft * mult), (int) ( paddingTop  * mult), (int) (paddingRight  * mult), (int) (paddingBottom * mult));
            }
            if (marginsEnabled) {
                // Margins go on the text view inside the inflated layout, as FrameLayout
                // parameters.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.setMargins((int) (marginLeft * mult), (int) ( marginTop  * mult), (int) (marginRight  * mult), (int) (marginBottom * mult));
                tooltipText.setLayoutParams(params);
            }
            addView(messageView);
            // Removing any pending hide first keeps a single timer if the layout is attached
            // again; a timeout of zero or less never hides automatically.
            if (autoHideDelay > 0) {
                handler.removeCallbacks(hideTask);
                handler.postDelayed(hideTask, autoHideDelay);
            }
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            if (widthMode == MeasureSpec.UNSPECIFIED) {
                widthSize = 0;
            }
            if (heightMode == MeasureSpec.UNSPECIFIED) {
                heightSize = 0;
            }
            if (messageView != null) {
                if (messageView.getVisibility() != GONE) {
                    int wSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST);
                    int hSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST);
                    messageView.measure(wSpec, hSpec);
                } else {
                    widthSize = heightSize = 0;
                }
            }
            setMeasuredDimension(widthSize, heightSize);
        }

        @Override
        public void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            if (messageView != null) {
                // The on-screen position comes from the translation set in placeBubble, not from
                // this layout call.
                messageView.layout(messageView.getLeft(), messageView.getTop(), messageView.getMeasuredWidth(), messageView.getMeasuredHeight());
            }
            // Runs on every layout pass whose bounds changed; the shown event and the count
            // increment fire only on the first such pass.
            if (changed) {
                if (anchorView != null) {
                    // Re-reads the anchor in screen coordinates, since it may have moved after
                    // attach.
                    anchorView.getHitRect(hitBounds);
                    anchorView.getLocationOnScreen(location);
                    hitBounds.offsetTo(location[0], location[1]);
                    targetBounds.set(hitBounds);
                }
                if (messageView != null) {
                    // placeBubble consumes the list it is given, so the list is rebuilt on every
                    // changed pass.
                    sideOrder.clear();
                    sideOrder.addAll(allSides);
                    sideOrder.remove(configuredSide);
                    sideOrder.add(0, configuredSide);
                    placeBubble(sideOrder);
                    if (!shownTracked) {
                        shownTracked = true;
                        ApxController.getInstance().trackInAppShown(false, tag);
                        ApxController.getInstance().incrementMessageCount(tag);
                    }
                }
            }
        }

        /**
         * Tries sides in list order. TOP, BOTTOM, LEFT and RIGHT each centre the bubble on the
         * matching anchor edge and run clampBubble; a rejected side recurses with the rest of the
         * list. The accepted bounds become the message view's translation, the arrow tip is
         * computed relative to them, and any animation is restarted. Width and height are the
         * view's laid-out size.
         */
        private void placeBubble(List<Alignment> order) {
            int w = messageView.getWidth();
            int h = messageView.getHeight();
            // Upper limit for the bubble's top edge: the display top.
            int floor = windowBounds.top;
            if (order.size() <= 0) {
                return;
            }
            // Pops the side being tried, so the list shrinks on each retry and the recursion ends
            // once it is empty. This local shadows the side field and is copied into it, so the
            // arrow tip, the animation axis and the drawable's notch all follow the side tried.
            Alignment side = order.remove(0);
            this.side = side;
            // An anchor at (100,500)-(300,560) with a 200 by 80 bubble gives (100,420)-(300,500),
            // ending at the anchor's top edge.
            if (side == Alignment.TOP) {
                bubbleBounds.set(targetBounds.centerX() - w / 2, targetBounds.top - h,
                        targetBounds.centerX() + w / 2, targetBounds.top);
                if (clampBubble(floor)) {
                    placeBubble(order);
                    return;
                }
            } else if (side == Alignment.BOTTOM) {
                // Starts 5 pixels above the anchor's bottom edge, overlapping it slightly.
                bubbleBounds.set(targetBounds.centerX() - w / 2, targetBounds.bottom - 5,
                        targetBounds.centerX() + w / 2, targetBounds.bottom + h);
                if (clampBubble(floor)) {
                    placeBubble(order);
                    return;
                }
            } else if (side == Alignment.LEFT) {
                bubbleBounds.set(targetBounds.left - w, targetBounds.centerY() - h / 2,
                        targetBounds.left, targetBounds.centerY() + h / 2);
                if (clampBubble(floor)) {
                    placeBubble(order);
                    return;
                }
            } else if (side == Alignment.RIGHT) {
                bubbleBounds.set(targetBounds.right, targetBounds.centerY() - h / 2,
                        targetBounds.right + w, targetBounds.centerY() + h / 2);
                if (clampBubble(floor)) {
                    placeBubble(order);
                    return;
                }
            }
            // CENTER has no branch, so it is never rejected and reuses whatever bounds the last
            // rejected try left. Every list built in onLayout ends with CENTER, so placement from
            // there always reaches this translation.
            messageView.setTranslationX(bubbleBounds.left);
            messageView.setTranslationY(bubbleBounds.top);
            if (bubble != null) {
                // Aliases arrowPoint rather than copying it; setTipPoint makes its own copy before
                // updatePath reuses the field.
                Point arrowTip = arrowPoint;
                if (side == Alignment.BOTTOM) {
                    arrowTip.x = targetBounds.centerX();
                    arrowTip.y = targetBounds.bottom + 20;
                } else if (side == Alignment.TOP) {
                    arrowTip.x = targetBounds.centerX();
                    arrowTip.y = targetBounds.top - 20;
                } else if (side == Alignment.RIGHT) {
                    arrowTip.x = targetBounds.right + 20;
                    arrowTip.y = targetBounds.centerY();
                } else if (side == Alignment.LEFT) {
                    arrowTip.x = targetBounds.left - 20;
                    arrowTip.y = targetBounds.centerY();
                } else if (side == Alignment.CENTER) {
                    arrowTip.x = targetBounds.centerX();
                    arrowTip.y = targetBounds.centerY();
                }
                // Converts to coordinates relative to the bubble, then shifts by half the padding:
                // in the TOP example the tip (200,480) becomes (100,60) and then has x 85.
                arrowTip.x -= bubbleBounds.left;
                arrowTip.y -= bubbleBounds.top;
                if (side == Alignment.LEFT || side == Alignment.RIGHT) {
                    arrowTip.y -= padding / 2;
                } else if (side == Alignment.TOP || side == Alignment.BOTTOM) {
                    arrowTip.x -= (padding / 2);
                }
                // Handing the tip over rebuilds the path at once if the drawable already has
                // bounds.
                bubble.setTipPoint(arrowTip);
            }
            if(owner.animated && !owner.animationType.isEmpty()) {
                if (animator != null) {
                    animator.cancel();
                }
                // The swing runs along the axis toward the anchor: vertical for TOP and BOTTOM,
                // horizontal otherwise, including CENTER. It moves this layout, so it adds to the
                // message view's own translation.
                String propertyName = (this.side == Alignment.TOP || this.side == Alignment.BOTTOM) ?
                        "translationY" : "translationX";
                switch (owner.animationType) {
                    // bounce and cycle build the same animator: a 4-pixel swing either way that
                    // reverses forever.
                    case "bounce": {
                        animator = ObjectAnimator.ofFloat(this, propertyName, -4f, 4f);
                        animator.setDuration(owner.animationDuration);
                        animator.setInterpolator(new AccelerateDecelerateInterpolator());
                        animator.setRepeatMode(ValueAnimator.REVERSE);
                        animator.setRepeatCount(ValueAnimator.INFINITE);
                        animator.start();
                        break;
                    }
                    case "cycle": {
                        animator = ObjectAnimator.ofFloat(this, propertyName, -4f, 4f);
                        animator.setDuration(owner.animationDuration);
                        animator.setInterpolator(new AccelerateDecelerateInterpolator());
                        animator.setRepeatMode(ValueAnimator.REVERSE);
                        animator.setRepeatCount(ValueAnimator.INFINITE);
                        animator.start();
                        break;
                    }
                    case "blink": {
                        // blink sets a layout animation from resources instead of an animator, so
                        // it is not held in animator.
                        setLayoutAnimation(AnimationUtils.loadLayoutAnimation(context, AppResources.AnimResources.blink_lo));
                        break;
                    }
                }
            }
        }

        /**
         * Returns true to reject the side. Bounds that still fit the display when shrunk by
         * edgeInset pass untouched. Otherwise the bubble is shifted back inside horizontally,
         * rejected if its bottom is below the display, and pushed down to floor if its top is
         * above it. With a 1080-wide display and a 30-pixel inset, (1000,420)-(1200,500) fails
         * containment, is shifted left 120 to (880,420)-(1080,500), and is accepted.
         */
        private boolean clampBubble(int floor) {
            int inset = edgeInset;
            if (!windowBounds.contains(bubbleBounds.left + inset, bubbleBounds.top + inset,
                    bubbleBounds.right - inset, bubbleBounds.bottom - inset)) {
                if (bubbleBounds.right > windowBounds.right) {
                    bubbleBounds.offset(windowBounds.right - bubbleBounds.right, 0);
                } else if (bubbleBounds.left < windowBounds.left) {
                    // Shifts the bubble to x zero, which is the display's left edge from
                    // getRectSize.
                    bubbleBounds.offset(-bubbleBounds.left, 0);
                }
                if (bubbleBounds.bottom > windowBounds.bottom) {
                    return true;
                }
                if (bubbleBounds.top < floor) {
                    bubbleBounds.offset(0, floor - bubbleBounds.top);
                }
                return false;
            }
            return false;
        }

        @Override
        public void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
        }

        /**
         * Cancels the timer and animation, hides the layout, detaches it from its parent and
         * reports the message inactive. A second call finds no parent and repeats only the
         * cancelling and the report.
         */
        public final void hide() {
            handler.removeCallbacks(hideTask);
            if (animator != null) {
                animator.cancel();
            }
            setVisibility(INVISIBLE);
            ViewParent parent = getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(InlineLayout.this);
            }
            ApxController.getInstance().setActive("IN_LINE", false);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return false;
        }

        /**
         * Draws a rounded rectangle inset by arrowInset from its bounds, with a triangular notch
         * on the edge facing the anchor whose point reaches the edge of the bounds; which edge
         * carries the notch depends on the enclosing layout's side field.
         */
        final class BubbleDrawable extends Drawable {
            private float radius = 12f;
            private Paint fillPaint, strokePaint;
            BubbleDrawable(InlineMessage owner) {
                // A missing color leaves its paint null and draw skips it, so with neither color
                // nothing is drawn.
                if (owner.fillColor != null) {
                    fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    fillPaint.setColor(Color.parseColor(owner.fillColor));
                    fillPaint.setStyle(Paint.Style.FILL);
                }
                if (owner.strokeColor != null) {
                    strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    strokePaint.setColor(Color.parseColor(owner.strokeColor));
                    strokePaint.setStyle(Paint.Style.STROKE);
                    strokePaint.setStrokeWidth(owner.strokeWidth);
                }
                if(owner.customRadius) {
                    radius = owner.cornerRadius;
                }
                path = new Path();
            }
            @Override
            public void draw(Canvas canvas) {
                if (fillPaint != null) {
                    canvas.drawPath(path, fillPaint);
                }
                if (strokePaint != null) {
                    canvas.drawPath(path, strokePaint);
                }
            }
            /**
             * Alpha and color filters are ignored here; the layout applies the owner's alpha to
             * the whole message view instead.
             */
            @Override
            public void setAlpha(int alpha) {}
            @Override
            public void setColorFilter(ColorFilter colorFilter) {}
            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
            int arrowInset;
            Point arrowTip;
            private Path path = new Path();
            /**
             * Stores a copy of the tip, since the point passed in is arrowPoint, which updatePath
             * overwrites. The path is rebuilt now only if bounds exist; otherwise onBoundsChange
             * builds it later. A null tip keeps the previous one.
             */
            void setTipPoint(Point tipPoint) {
                arrowInset = padding;
                if (tipPoint != null) {
                    arrowTip = new Point(tipPoint);
                }
                if (!getBounds().isEmpty()) {
                    updatePath(getBounds());
                    invalidateSelf();
                }
            }
            @Override
            public void onBoundsChange(Rect bounds) {
                super.onBoundsChange(bounds);
                updatePath(bounds);
            }
            /**
             * Clamps the tip into the inset rectangle, then traces the outline clockwise from the
             * top-left corner and adds the notch to one edge, offsetting the tip by l or t. TOP
             * example with bounds (0,0)-(200,80) and inset 30: l 30, r 170, t 30, b 50; the tip
             * (85,60) clamps to (85,50), and the notch runs from x 133 to 97 along b, with its
             * point at (115,80).
             */
            void updatePath(Rect rect) {
                int inset = arrowInset;
                int l = rect.left + inset, r = rect.right - inset;
                int t = rect.top + inset, b = rect.bottom - inset;
                arrowPoint.set(arrowTip.x, arrowTip.y);
                if (arrowPoint.x < l) {
                    arrowPoint.x = l;
                }
                if (arrowPoint.x > r) {
                    arrowPoint.x = r;
                }
                if (arrowPoint.y < t) {
                    arrowPoint.y = t;
                }
                if (arrowPoint.y > b) {
                    arrowPoint.y = b;
                }
                path.reset();
                // Corners are quadratic curves, and each straight edge stops radius pixels short
                // of them.
                path.moveTo(l + radius, t);
                // A bubble below the anchor gets a notch on its top edge pointing up to rect.top.
                if (side == Alignment.BOTTOM) {
                    path.lineTo(arrowPoint.x + l - arrowSize, t);
                    path.lineTo(arrowPoint.x + l, rect.top);
                    path.lineTo(arrowPoint.x + l + arrowSize, t);
                }
                path.lineTo(r - radius, t);
                path.quadTo(r, t, r, t + radius);
                // A bubble left of the anchor gets a notch on its right edge pointing to
                // rect.right.
                if (side == Alignment.LEFT) {
                    path.lineTo(r, arrowPoint.y + t - arrowSize);
                    path.lineTo(rect.right, arrowPoint.y + t);
                    path.lineTo(r, arrowPoint.y + t + arrowSize);
                }
                path.lineTo(r, b - radius);
                path.quadTo(r, b, r - radius, b);
                // A bubble above the anchor gets a notch on its bottom edge pointing down to
                // rect.bottom.
                if (side == Alignment.TOP) {
                    path.lineTo(arrowPoint.x + (l + arrowSize), b);
                    path.lineTo(arrowPoint.x + l, rect.bottom);
                    path.lineTo((l + arrowPoint.x - arrowSize), b);
                }
                path.lineTo(l + radius, b);
                path.quadTo(l, b, l, b - radius);
                // A bubble right of the anchor gets a notch on its left edge pointing to
                // rect.left.
                if (side == Alignment.RIGHT) {
                    path.lineTo(l, arrowPoint.y + t + arrowSize);
                    path.lineTo(rect.left, arrowPoint.y + t);
                    path.lineTo(l, (t + arrowPoint.y - arrowSize));
                }
                path.lineTo(l, t + radius);
                path.quadTo(l, t, l + radius, t);
            }
        }
    }
    private boolean locked = false;
    /**
     * When set, isRunning hides the message and returns true.
     */
    private boolean dismissible = true;
    /**
     * Builds the layout at once, which looks up the anchor, and keeps the activity's decor view.
     * The layout reads styling fields only when attached, so they may be set after this
     * constructor runs.
     */
    InlineMessage(String tag, String resId, String text, long timeOut, Activity activity) {
        this.tag = tag;
        view = new InlineLayout(this, activity, resId, text, timeOut);
        decorView = (ViewGroup) activity.getWindow().getDecorView();
    }

    /**
     * Hides through the layout, which also reports the message inactive.
     */
    @Override
    public final void stop() {
        view.hide();
    }
    /**
     * Hides the message and returns true when dismissible is set; otherwise returns false and
     * leaves it shown.
     */
    @Override
    public final boolean isRunning() {
        if (dismissible) {
            view.hide();
            return true;
        }
        return false;
    }
}
