package com.fenroza.app.features.polls;

import android.view.View;
import android.widget.PopupWindow;

final class PollsActivity$3 implements PopupWindow.OnDismissListener {
	final PollsActivity activity;
	final View backDrop;

	PollsActivity$3(PollsActivity pollsActivity, View view) {
		this.activity = pollsActivity;
		this.backDrop = view;
	}

	@Override
	public void onDismiss() {
		// Hides the back drop that the match popup turned on.
		this.backDrop.setVisibility(View.GONE);
	}
}
