/*
 * Foreground-color span that tags mention text with a user id and keeps the mention length given
 * when it was attached.
 */
package com.fenroza.app.custom.mention;

import android.text.Editable;
import android.text.style.ForegroundColorSpan;

final class MentionEditTextSpan extends ForegroundColorSpan {

	final String userId;
	int mentionLength;



	public MentionEditTextSpan(String userId, int mentionLength, int color) {
		super(color);
		this.userId = userId;
		this.mentionLength = mentionLength;
	}

	/**
	 * Inclusive index of the last character by the stored length, for example start 6 and length 4
	 * give 9, even after the text shrinks.
	 */
	public final int getEndOffset(Editable editable) {
		return editable.getSpanStart(this) + mentionLength - 1;
	}

}
