package com.fenroza.app.features.polls;

import android.view.View;
import android.widget.PopupWindow;

final class PollsActivity$14 implements View.OnClickListener {
	final PollsActivity activity;
	final PopupWindow popupWindow;

	PollsActivity$14(PollsActivity pollsActivity, PopupWindow window) {
		this.activity = pollsActivity;
		this.popupWindow = window;
	}

	@Override
	public void onClick(View v) {
		// Continue closes the match popup; its dismiss listener hides the back drop.
		this.popupWindow.dismiss();
	}
}
