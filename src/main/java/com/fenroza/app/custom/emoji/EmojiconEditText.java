/*
 * Mention-aware edit field that keeps emoji spans in its text by rerunning EmojiUtils.addEmojis
 * over the editable on every text change. The emoji size comes from a styled attribute or the text
 * size.
 */
package com.fenroza.app.custom.emoji;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.fenroza.app.EmojiUtils;
import com.fenroza.app.StyleableAttrs;
import com.fenroza.app.custom.mention.MentionEditText;

/**
 Custom Edit text view to support emojis
 */
public class EmojiconEditText extends MentionEditText {
	private int emojiconSize;

	public EmojiconEditText(Context context) {
		super(context);
		emojiconSize = (int) getTextSize();
	}

	public EmojiconEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs == null) {
			emojiconSize = (int) getTextSize();
		} else {
			TypedArray ta = getContext().obtainStyledAttributes(attrs, StyleableAttrs.AnimeListViewStyleable.Emojicon);
			// Index 1 of the Emojicon styleable array. When it is absent, the current text size is
			// used, truncated to whole pixels.
			emojiconSize = (int) ta.getDimension(1, getTextSize());
			ta.recycle();
		}
		// Re-sets the current text once the size is known, so the change callback runs with it.
		setText(getText());
	}

	@Override protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		EmojiUtils.addEmojis(getContext(), getText(), emojiconSize, 0, -1);
	}


	/**
	 * Set the size of emojicon in pixels.
	 */
	public void setEmojiconSize(int pixels) {
		emojiconSize = pixels;
	}
}
