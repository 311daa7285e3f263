/*
 * Makes #hashtags in text tappable: findHashtags finds the ranges that spans of this class can
 * cover, and a tap on one reads its covered text back from the TextView and opens SearchActivity
 * with that text as the query.
 */
package com.fenroza.app;

import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.fenroza.app.features.search.SearchActivity;
import com.rove.travel.app.R;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Link over a #hashtag; a tap searches for it. A highlighted span (the tag that was searched for)
 * is drawn bold.
 */
public final class HashtagSpan extends ClickableSpan {
    /**
     * \w matches only ASCII letters, digits and underscore, so "#trip_2!" yields "#trip_2" and
     * "#café" yields "#caf"; a lone "#" matches nothing, and no boundary is needed before "#", so
     * "a#b" yields "#b".
     */
    private static final Pattern HASHTAG = Pattern.compile("#\\w+");

    private final Context context;
    /**
     * Set only through the two-argument constructor; it decides whether updateDrawState draws the
     * link in bold.
     */
    private final boolean highlighted;

    public HashtagSpan(Context context) {
        this(context, false);
    }

    public HashtagSpan(Context context, boolean highlighted) {
        this.context = context;
        this.highlighted = highlighted;
    }

    /**
     * Start and end (exclusive) of each hashtag in text: "hi #food #trip" gives [3, 8] and [9, 14].
     */
    public static ArrayList<int[]> findHashtags(String text) {
        ArrayList<int[]> ranges = new ArrayList<>();
        Matcher matcher = HASHTAG.matcher(text);
        while (matcher.find()) {
            ranges.add(new int[]{matcher.start(), matcher.end()});
        }
        return ranges;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(context.getResources().getColor(R.color.link_blue));
        ds.setUnderlineText(false);
        ds.setFakeBoldText(highlighted);
    }

    @Override
    public void onClick(View widget) {
        CharSequence text = ((TextView) widget).getText();
        // Only Spanned text can tell where this span lies; with any other text the tap does
        // nothing.
        if (!(text instanceof Spanned)) return;
        Spanned spanned = (Spanned) text;
        // The query keeps its leading "#", because the span covers the whole match: a span at [3,
        // 8] of "hi #food" gives "#food".
        String hashtag = spanned.subSequence(spanned.getSpanStart(this), spanned.getSpanEnd(this)).toString();
        Intent intent = new Intent(context, SearchActivity.class);
        // SINGLE_TOP reuses a SearchActivity already on top of the task instead of stacking a
        // second one on it.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("argQuery", hashtag);
        context.startActivity(intent);
    }
}
