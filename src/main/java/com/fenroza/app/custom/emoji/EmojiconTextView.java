/*
 * Text view that routes every setText through EmojiUtils.addEmojis, then relayouts and redraws.
 * The text is first copied into a SpannableStringBuilder. Size, alignment and a max count come
 * from styled attributes, with the text size, 0 and -1 as defaults.
 */
package com.fenroza.app.custom.emoji;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.widget.TextView;

import com.fenroza.app.EmojiUtils;
import com.fenroza.app.StyleableAttrs;

public class EmojiconTextView extends AppCompatTextView {
	private int emojiconSize;
	private int emojiAlignment = 0;
	private int emojiMaxCount = -1;

	public EmojiconTextView(Context context) {
		this(context, null);
	}

	public EmojiconTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs == null) {
			emojiconSize = (int) getTextSize();
		} else {
			TypedArray ta = getContext().obtainStyledAttributes(attrs, StyleableAttrs.AnimeListViewStyleable.Emojicon);
			emojiconSize = (int) ta.getDimension(1, getTextSize());
			emojiAlignment = ta.getInteger(3, 0);
			emojiMaxCount = ta.getInteger(2, -1);
			ta.recycle();
		}
		// Text set by the superclass constructor was processed before these fields were read, so
		// it is set again with the configured values.
		setText(getText());
	}

	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		// A null text becomes empty, so addEmojis always gets a builder.
		SpannableStringBuilder builder = new SpannableStringBuilder(text == null ? "" : text);

		EmojiUtils.addEmojis(getContext(), builder, emojiconSize, emojiAlignment, emojiMaxCount);

		super.setText(builder, type);
		requestLayout();
		invalidate();
	}

	/**
	 * Set the size of emojicon in pixels.
	 */
	public void setEmojiconSize(int pixels) {
		emojiconSize = pixels;
		super.setText(getText());
	}

}
