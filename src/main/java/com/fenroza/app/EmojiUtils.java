package com.fenroza.app;

import android.content.Context;
import android.text.Spannable;

/**
 * Puts an EmojiImageSpan over each emoji of a text for which the app has a picture, a drawable
 * named emoji_ and the code point in hex (emoji_1f600). Emojis without one are drawn by the font.
 */
public final class EmojiUtils {

    private EmojiUtils() {
    }

    /**
     * maxCount limits how many emojis get spans; -1 means no limit. alignment is the vertical
     * alignment the caller asks for; EmojiImageSpan centres on the text line.
     */
    public static void addEmojis(Context context, Spannable text, int emojiSize, int alignment, int maxCount) {
        if (text == null) return;
        int count = 0;
        int length = text.length();
        for (int i = 0; i < length && (maxCount == -1 || count < maxCount); ) {
            int codePoint = Character.codePointAt(text, i);
            int charCount = Character.charCount(codePoint);
            if (codePoint > 0xFF) {
                int resId = context.getResources().getIdentifier("emoji_" + Integer.toHexString(codePoint), "drawable", context.getPackageName());
                if (resId != 0) {
                    if (text.getSpans(i, i + charCount, EmojiImageSpan.class).length == 0) {
                        text.setSpan(new EmojiImageSpan(context, resId, emojiSize), i, i + charCount, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    count++;
                }
            }
            i += charCount;
        }
    }
}
