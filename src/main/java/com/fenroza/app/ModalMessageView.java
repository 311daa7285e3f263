/*
 * ModalMessageView owns a ModalMessageContent layout and the decor view of its activity, and both
 * Monitor methods can end the message through content.dismiss. The content looks up its anchor
 * when built, first by resource id name and then by tag, and marks itself not visible when none is
 * showing. Its style fields are read only in onAttachedToWindow, so they must be set before it is
 * added to a window. That method applies colour, opacity, gravity, text style, padding and margins
 * to the inflated helper layout and reports the message as shown. dismiss cancels the timer,
 * detaches the view and clears the IN_LINE active flag.
 */
package com.fenroza.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A coach-mark message: a full-window overlay in the message's background colour that points out
 * a view of the activity with the message text beside it, until it is dismissed, times out or the
 * activity pauses.
 */
final class ModalMessageView implements Monitor {
    final String tag;
    final ModalMessageContent content;
    final ViewGroup decorView;
    long autoDismissDuration;
    boolean hasRipple;
    boolean hasArrow;
    int arrowStrokeWidth;
    String arrowColor;

    ModalMessageView(String tag, String viewId, String text, Activity activity) {
        this.tag = tag;
        decorView = (ViewGroup) activity.getWindow().getDecorView();
        content = new ModalMessageContent(this, activity, viewId, text);
    }

    @Override
    public final void stop() {
        content.dismiss();
    }

    @Override
    public final boolean isRunning() {
        // When outside touches may dismiss, asking isRunning dismisses the message and answers
        // true; otherwise it answers false and leaves the message up.
        if (content.dismissOutsideTouch) {
            content.dismiss();
            return true;
        }
        return false;
    }

    @SuppressLint("ViewConstructor")
    static final class ModalMessageContent extends RelativeLayout {
        final ModalMessageView owner;
        String coachMarkType;
        /**
         * Centred by default; parsePosition turns TOP, BOTTOM, LEFT or RIGHT into the matching
         * edge gravity.
         */
        int position = Gravity.CENTER;
        String bgColor;
        String textSize;
        String textStyle;
        String textColor;
        String fontFamily;
        /**
         * Applied only inside (0, 1]; the default 0 leaves the view fully opaque.
         */
        float opacity;
        boolean hasTextConfig;
        boolean dismissOutsideTouch;
        boolean marginsEnabled;
        double marginTop;
        double marginLeft;
        double marginBottom;
        double marginRight;
        boolean paddingEnabled;
        double paddingTop;
        double paddingLeft;
        double paddingBottom;
        double paddingRight;
        /** False when the view to point out is missing or hidden: nothing is shown then. */
        boolean visible = true;
        Handler handler;
        /**
         * A single Runnable instance, so removeCallbacks in dismiss can find and cancel exactly
         * the posted timer.
         */
        final Runnable dismissRunnable = new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        };
        private final String message;
        private View anchorView;

        ModalMessageContent(ModalMessageView owner, Activity activity, String viewId, String text) {
            super(activity);
            this.owner = owner;
            this.message = text;
            View decor = activity.getWindow().getDecorView();
            if (viewId != null) {
                // getIdentifier gives 0 for a name that is not an id resource; when the id lookup
                // finds nothing, the tag search below is the fallback.
                anchorView = decor.findViewById(activity.getResources().getIdentifier(viewId, "id", activity.getPackageName()));
                if (anchorView == null) {
                    anchorView = decor.findViewWithTag(viewId);
                }
            }
            if (anchorView == null || anchorView.getVisibility() != View.VISIBLE) {
                visible = false;
                // With no visible anchor, the IN_LINE active flag is cleared at once, just as
                // dismiss would clear it.
                ApxController.getInstance().setActive("IN_LINE", false);
            }
        }

        /** TOP, BOTTOM, LEFT or RIGHT of the window; anything else centres the message. */
        static int parsePosition(String position) {
            if ("TOP".equals(position)) {
                return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            } else if ("BOTTOM".equals(position)) {
                return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            } else if ("LEFT".equals(position)) {
                return Gravity.LEFT | Gravity.CENTER_VERTICAL;
            } else if ("RIGHT".equals(position)) {
                return Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            }
            return Gravity.CENTER;
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (bgColor != null && !bgColor.isEmpty()) {
                // Color.parseColor throws IllegalArgumentException on a string it cannot read, so
                // a bad bgColor or textColor stops the attach here.
                setBackgroundColor(Color.parseColor(bgColor));
            }
            if (opacity > 0f && opacity <= 1f) {
                setAlpha(opacity);
            }
            setGravity(position);
            View messageView = LayoutInflater.from(getContext()).inflate(AppResources.LayoutResources.helper_layout, this, false);
            TextView text = messageView.findViewById(AppResources.IdResources.ixtelin_helper_text);
            text.setText(message);
            if (hasTextConfig) {
                if (textColor != null && !textColor.isEmpty()) {
                    text.setTextColor(Color.parseColor(textColor));
                }
                if (textSize != null && !textSize.isEmpty()) {
                    // Float.valueOf throws NumberFormatException on non-numeric text; the value is
                    // taken in sp, the unit setTextSize uses by default.
                    text.setTextSize(Float.valueOf(textSize));
                }
                if (fontFamily != null && !fontFamily.isEmpty()) {
                    // Any textStyle other than "bold" gives normal weight, and the style takes
                    // effect only together with a font family.
                    text.setTypeface(Typeface.create(fontFamily, "bold".equals(textStyle) ? Typeface.BOLD : Typeface.NORMAL));
                }
            }
            // densityDpi / 160 is the dp-to-px factor: at 480 dpi it is 3.0, so a padding of 10
            // becomes 30 px, with the int cast dropping any fraction.
            double mult = getResources().getDisplayMetrics().densityDpi / 160.0;
            if (paddingEnabled) {
                text.setPadding((int) (paddingLeft * mult), (int) (paddingTop * mult), (int) (paddingRight * mult), (int) (paddingBottom * mult));
            }
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            if (marginsEnabled) {
                params.setMargins((int) (marginLeft * mult), (int) (marginTop * mult), (int) (marginRight * mult), (int) (marginBottom * mult));
            }
            addView(messageView, params);
            // Shown is tracked and counted on every attach, so adding the same view again counts
            // it again.
            ApxController.getInstance().trackInAppShown(false, owner.tag);
            ApxController.getInstance().incrementMessageCount(owner.tag);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The overlay consumes every touch, so the activity below gets none; only a release
            // ends it, and only when dismissOutsideTouch is set.
            if (dismissOutsideTouch && event.getAction() == MotionEvent.ACTION_UP) {
                dismiss();
            }
            return true;
        }

        final void dismiss() {
            // handler stays null unless assigned from outside, so dismiss also works when no timer
            // was ever posted.
            if (handler != null) {
                handler.removeCallbacks(dismissRunnable);
            }
            // Removal happens only when the parent is a ViewGroup, so a second dismiss, or one
            // before attach, skips it; the IN_LINE flag is still cleared each time.
            ViewParent parent = getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(this);
            }
            ApxController.getInstance().setActive("IN_LINE", false);
        }
    }
}
