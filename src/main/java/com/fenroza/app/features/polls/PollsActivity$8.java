package com.fenroza.app.features.polls;

import android.view.View;

final class PollsActivity$8 implements View.OnClickListener {
	final PollsActivity activity;

	PollsActivity$8(PollsActivity pollsActivity) {
        this.activity = pollsActivity;
    }

	@Override
	public void onClick(View v) {
		// Closes without reloading. Toggles already made remain in selectedTopics and are used by
		// later page requests.
		this.activity.filterPopup.dismiss();
	}
}
