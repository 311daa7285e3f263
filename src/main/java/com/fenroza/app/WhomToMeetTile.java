/*
 * A selectable name tile that inflates its card layout, shows a suggestion's name, and switches
 * its background and text color by its chosen state. bind copies the suggestion's name and
 * following flag into the tile. A tap plays a short scale pop and then reports the current chosen
 * state to the abstract onSelectionChanged; changing that state is left to the subclass or the
 * caller. The size and spacing setters replace the tile layout's params, and setColors overrides
 * the four style values.
 */
package com.fenroza.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenroza.app.datamodel.SuggestionToMeet;
import com.rove.travel.app.R;

public abstract class WhomToMeetTile extends FrameLayout implements View.OnClickListener {
    /**
     * Static, so every tile construction overwrites it with 4 dp converted to pixels; for example,
     * density 2.0 gives 8.
     */
    static float edgePaddingPx;

    private View itemView;
    private View tileLayout;
    private TextView nameView;

    private boolean chosen = false;
    /**
     * Style defaults; setColors replaces all four and restyles at once.
     */
    private int selectedBackground = R.drawable.whom_to_tile_bg_selected;
    private int unselectedBackground = R.drawable.whom_to_meet_tile_unselected;
    private int selectedTextColor = Color.parseColor("#4a434e");
    private int unselectedTextColor = Color.parseColor("#ccffffff");
    /**
     * Card height in pixels, kept so that setSpacing can rebuild the layout params with the same
     * height.
     */
    private int cardHeightPx;
    private boolean disabled = false;
    private SuggestionToMeet suggestion;

    public WhomToMeetTile(Context context) {
        super(context);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
        edgePaddingPx = 4 * displayMetrics.density;

        itemView = LayoutInflater.from(context).inflate(R.layout.cardview_whomtomeet_tile, this);
        tileLayout = itemView.findViewById(R.id.linearlayout_whom_to_meet_tile);
        nameView = (TextView) itemView.findViewById(R.id.textview_who_to_meet_tile_name);
        tileLayout.setOnClickListener(this);

    /* Set default card height */
        cardHeightPx = (int) (32 * getContext().getResources().getDisplayMetrics().density);

    /* Choose correct tile background and text view color */
        refreshStyle();
    }

    public abstract void onSelectionChanged(WhomToMeetTile tappedTile, boolean isChosen);

    @Override
    public void onClick(final View view) {
        final float minScale = 0.9f;
        final float maxScale = 1.0f;
        final float growFactor = edgePaddingPx;

        // Centered pivots make the scale grow and shrink evenly on all sides.
        view.setPivotX(view.getWidth() / 2);
        view.setPivotY(view.getHeight() / 2);

        // Keyframes run 1.0, a peak, 0.9, then back to 1.0. The peak widens the view by the edge
        // padding on each side and is capped at 1.15; for example, width 200 and padding 8 give
        // (16 + 200) / 200 = 1.08.
        ValueAnimator popIn = ValueAnimator.ofFloat(maxScale,
                (float) Math.min(1.15, (growFactor * 2 + view.getWidth()) / view.getWidth()),
                minScale, maxScale);
        popIn.setDuration(250);
        popIn.setInterpolator(new DecelerateInterpolator());
        popIn.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float value = (float) valueAnimator.getAnimatedValue();
                view.setScaleX(value);
                view.setScaleY(value);
            }
        });
        popIn.start();
        // Called right away, not when the animation ends, and with the unchanged chosen value.
        onSelectionChanged(this, chosen);
    }

    private void refreshStyle() {
        tileLayout.setBackgroundResource(chosen ? selectedBackground : unselectedBackground);
        nameView.setTextColor(chosen ? selectedTextColor : unselectedTextColor);

    }

    /**
     * The chosen state follows isFollowing, so the tile's style is refreshed on every bind.
     */
    public final void bind(SuggestionToMeet suggestion) {
        this.suggestion = suggestion;
        nameView.setText(suggestion.name);
        setIsChosen(suggestion.isFollowing);
    }

    public boolean getIsChosen() {
        return chosen;
    }

    public void setIsChosen(boolean isChosen) {
        this.chosen = isChosen;
        refreshStyle();
    }

    public SuggestionToMeet getSuggestionToMeet() {
        return suggestion;
    }

    public final void setColors(int selectedBackground, int unselectedBackground, int selectedTextColor, int unselectedTextColor) {
        this.selectedBackground = selectedBackground;
        this.unselectedBackground = unselectedBackground;
        this.selectedTextColor = selectedTextColor;
        this.unselectedTextColor = unselectedTextColor;
        refreshStyle();
    }

    /**
     * Only the inner tile layout stops taking clicks and focus. The flag itself is only stored.
     */
    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
        if (this.disabled) {
            tileLayout.setClickable(false);
            tileLayout.setFocusable(false);
        } else {
            tileLayout.setClickable(true);
            tileLayout.setFocusable(true);
        }
    }

    public void setCardHeight(int heightPx) {
        // The argument is in dp and converted here; for example, 40 at density 2.0 gives 80 px,
        // with the width left to wrap its content.
        this.cardHeightPx = (int) (heightPx * getContext().getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, cardHeightPx);

        tileLayout.setLayoutParams(params);
    }

    public void setTextSize(int spSize) {
        this.nameView.setTextSize(spSize);
    }

    /**
     * Spacing is applied as raw pixels, unlike setCardHeight. These new params replace the ones
     * from setCardHeight but keep the stored height.
     */
    public void setSpacing(int spacingPx) {
        FrameLayout.LayoutParams params = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                cardHeightPx);
        params.setMargins(spacingPx, spacingPx, spacingPx, spacingPx);
        tileLayout.setLayoutParams(params);
    }
}
