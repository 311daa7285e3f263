/*
 * Image button that flips between an emoji mode and a soft-keyboard mode on each click, starting
 * in soft-keyboard mode. Each flip first notifies the registered listener, which receives no mode
 * argument, and then swaps the icon. resetToSoftKeyboard changes the mode and icon without
 * notifying anyone.
 */
package com.fenroza.app.custom.emoji;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.rove.travel.app.R;

/**
 button for switching between emojicons and keyboard
 */
public class KeyBoardSwitchButton extends ImageView implements View.OnClickListener {


	public enum KeyBoardSwitchMode {EMOJICONS, SOFTKEYBOARD}

	private KeyBoardSwitchMode currentMode = KeyBoardSwitchMode.SOFTKEYBOARD;
	private OnKeyBoardChangedListener keyBoardChangedListener;

	public KeyBoardSwitchButton(Context context) {
		super(context);
		init();
	}

	public KeyBoardSwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@Override public void onClick(View v) {
		if (currentMode == KeyBoardSwitchMode.EMOJICONS) {
			currentMode = KeyBoardSwitchMode.SOFTKEYBOARD;
		} else {
			currentMode = KeyBoardSwitchMode.EMOJICONS;
		}
		// The listener may be unset; the mode still flips and the icon still changes.
		if (keyBoardChangedListener != null) {
			keyBoardChangedListener.onKeyBoardChanged();
		}
		setDrawable(currentMode);
	}

	private void init() {
		setOnClickListener(this);
		setDrawable(currentMode);
	}

	private void setDrawable(KeyBoardSwitchMode mode) {
		// The icon shows the target of the next click: the keyboard image in emoji mode and the
		// emoji tab image in keyboard mode.
		setImageResource(mode == KeyBoardSwitchMode.EMOJICONS ? R.drawable.keyboard_switch : R.drawable.emoji_tab);
	}

	public void setKeyBoardChangedListener(OnKeyBoardChangedListener listener) {
		this.keyBoardChangedListener = listener;
	}

	public final void resetToSoftKeyboard() {
		currentMode = KeyBoardSwitchMode.SOFTKEYBOARD;
		setDrawable(currentMode);
	}

	/**
	 * Callback interface that notifies client when KeyBoard changes
	 */
	public interface OnKeyBoardChangedListener {
		void onKeyBoardChanged();
	}
}
