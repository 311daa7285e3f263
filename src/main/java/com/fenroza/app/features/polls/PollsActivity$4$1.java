package com.fenroza.app.features.polls;

import android.view.View;

final class PollsActivity$4$1 implements View.OnClickListener {
	final PollsActivity$4 callback;

	PollsActivity$4$1(PollsActivity$4 pollsActivity$4) {
		this.callback = pollsActivity$4;
	}

	@Override
	public void onClick(View v) {
		PollsActivity.toggleTopic(this.callback.activity, v);
	}
}
