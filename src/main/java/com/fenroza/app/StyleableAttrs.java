package com.fenroza.app;

import com.rove.travel.app.R;

/**
 * The attribute sets that the custom views read with obtainStyledAttributes (res/values/attrs.xml).
 * Each view reads its values by position in its array.
 */
public final class StyleableAttrs {

    private StyleableAttrs() {
    }

    public static final class AnimeListViewStyleable {
        /** 0 enabled, 1 size, 2 max count, 3 alignment. */
        public static final int[] Emojicon = {R.attr.emojiconEnabled, R.attr.emojiconSize, R.attr.emojiconSpanMax, R.attr.emojiconVerticalAlign};
        /** 0 mention detection on. */
        public static final int[] MentionEditText = {R.attr.mentionDetectEnabled};
        /** 0 direction, 1 ratio. */
        public static final int[] ProportionalLayout = {R.attr.proportionDirection, R.attr.proportionRatio};
        /** 0 corner radius. */
        public static final int[] RoundedCornerImageView = {R.attr.roundedCornerRadius};
        /** 0 color, 1 count, 2 duration, 3 interpolator, 4 end scale, 5 start scale, 6 overlap, 7 repeat, 8 sync start, 9 initial alpha. */
        public static final int[] PulsarLayout = {R.attr.pulseColor, R.attr.pulseCount, R.attr.pulseDuration, R.attr.pulseInterpolator,
                R.attr.pulseMaxScale, R.attr.pulseMinScale, R.attr.pulseOverlap, R.attr.pulseRepeat, R.attr.pulseSync, R.attr.pulseVisibleAlpha};

        private AnimeListViewStyleable() {
        }
    }

    public static final class Styleable {
        /** 0 style, 1 speed threshold, 2 only on fling, 3 only once, 4 children. */
        public static final int[] AnimeListView = {R.attr.alvAnimation, R.attr.alvBrakeSpeed, R.attr.alvFlingOnly, R.attr.alvOnce, R.attr.alvWithChildren};

        private Styleable() {
        }
    }
}
