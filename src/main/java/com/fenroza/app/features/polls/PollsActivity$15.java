package com.fenroza.app.features.polls;

import android.content.Intent;
import android.view.View;

import com.fenroza.app.features.tabscreen.TabScreenActivity;

final class PollsActivity$15 implements View.OnClickListener {
	final PollsActivity activity;

	PollsActivity$15(PollsActivity pollsActivity) {
		this.activity = pollsActivity;
	}

	@Override
	public void onClick(View v) {
		// See all opens the discovery tab (index 1), where matched people are listed.
		Intent intent = new Intent(this.activity, TabScreenActivity.class);
		intent.putExtra("keyWhichTab", 1);
		this.activity.startActivity(intent);
	}
}
