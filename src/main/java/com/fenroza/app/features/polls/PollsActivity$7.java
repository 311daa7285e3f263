package com.fenroza.app.features.polls;

import android.view.View;

import com.google.gson.JsonArray;
import com.fenroza.app.PollsAdapter;
import com.fenroza.app.UserPreferences;
import com.rove.travel.app.R;

final class PollsActivity$7 implements View.OnClickListener {
	final PollsActivity activity;

	PollsActivity$7(PollsActivity pollsActivity) {
        this.activity = pollsActivity;
    }

	/**
	 * Done saves the selection, empties the list and restarts paging with the new topics. It shows
	 * the applied filter icon when any topic is selected, then shows loading and closes the popup.
	 */
	@Override
	public void onClick(View v) {
        if (this.activity.adapter != null) {
            PollsAdapter adapter = this.activity.adapter;
            adapter.items = new JsonArray();
            adapter.notifyDataSetChanged();
        }
        UserPreferences.saveFilterTopicIds(this.activity.selectedTopics);
        // pageNumber 0 makes loadPolls remove the loading footer and request page 1.
        this.activity.pageNumber = 0;
        this.activity.loadPolls();
        this.activity.filterApplied = false;
        if (this.activity.selectedTopics.size() > 0) {
            this.activity.filterApplied = true;
        }
        if (this.activity.filterApplied) {
            this.activity.filterIcon.setImageResource(R.drawable.footer_filter_applied);
        } else {
            this.activity.filterIcon.setImageResource(R.drawable.footer_filter);
        }
        this.activity.findViewById(R.id.loading).setVisibility(View.VISIBLE);
        this.activity.filterPopup.dismiss();
    }
}
