package com.fenroza.app;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.features.userprofile.UserProfileActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rove.travel.app.R;

import java.util.HashMap;

/**
 * Turns the user_mentions of a post, comment or meetup comment into links over the names in its
 * text; a tap opens the mentioned user's profile.
 */
public final class MentionSpanBuilder {

    private MentionSpanBuilder() {
    }

    /**
     * Each mention is {id, offset, length}; mentions that fall outside the text are skipped.
     * source names where the text is shown (" post ", " post comment ", " meetup comment ") and
     * itemId the item, for the analytics event of a tap.
     */
    public static SpannableString build(final Context context, SpannableString text, final String source, final String itemId, JsonArray mentions) {
        if (mentions == null) return text;
        for (JsonElement element : mentions) {
            JsonObject mention = element.getAsJsonObject();
            final String userId = mention.get("id").getAsString();
            int start = mention.get("offset").getAsInt();
            int end = start + mention.get("length").getAsInt();
            if (start < 0 || end > text.length() || start >= end) continue;
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    HashMap<String, String> attributes = new HashMap<>();
                    attributes.put("id", itemId);
                    FenrozaApp.trackEvent("Mention clicked in" + source, attributes);
                    Intent intent = new Intent(context, UserProfileActivity.class);
                    intent.putExtra("argUserID", userId);
                    context.startActivity(intent);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(context.getResources().getColor(R.color.link_blue));
                    ds.setUnderlineText(false);
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }
}
