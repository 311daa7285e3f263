package com.fenroza.app.features.polls;

import android.content.Intent;
import android.view.View;

import com.fenroza.app.features.userprofile.UserProfileActivity;

/**
 * Opens the profile of the second matched user in the popup on the default tab. argUserID carries
 * the server's id string.
 */
final class PollsActivity$17 implements View.OnClickListener {
	final PollsActivity activity;
	final String userAccount;

	PollsActivity$17(PollsActivity pollsActivity, String str) {
		this.activity = pollsActivity;
		this.userAccount = str;
	}

	@Override
	public void onClick(View v) {
		Intent myIntent = new Intent(this.activity, UserProfileActivity.class);
		myIntent.putExtra("argUserID", this.userAccount);
		myIntent.putExtra("whichTab", UserProfileActivity.defaultTab);
		this.activity.startActivity(myIntent);
	}
}
