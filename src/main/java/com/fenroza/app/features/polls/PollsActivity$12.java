package com.fenroza.app.features.polls;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Answer to the match refresh started at an opinion-count threshold. It is ignored either way.
 */
final class PollsActivity$12 implements Callback {
	final PollsActivity activity;

	PollsActivity$12(PollsActivity pollsActivity) {
		this.activity = pollsActivity;
	}

	@Override
	public void success(Object o, Response response) {
	}

	@Override
	public void failure(RetrofitError error) {
	}
}
