package com.fenroza.app.features.polls;

import android.support.v7.widget.LinearLayoutManager;

import com.fenroza.app.EndlessRecyclerScrollListener;

/**
 * Fetches the next page of polls whenever the endless-scroll listener asks for more.
 */
final class PollsActivity$11 extends EndlessRecyclerScrollListener {
	final PollsActivity activity;

	PollsActivity$11(PollsActivity pollsActivity, LinearLayoutManager layoutManager) {
		super(layoutManager);
		this.activity = pollsActivity;
	}

	@Override
	public void onLoadMore() {
		this.activity.loadPolls();
	}
}
