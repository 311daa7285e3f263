package com.fenroza.app.features.polls;

import java.util.ArrayList;

import com.fenroza.app.ApiClient;
import com.fenroza.app.AppPreferences;
import com.fenroza.app.MatchFilterType;
import com.fenroza.app.PollsAdapter;

/**
 * Vote listener handed to the adapter. Only onUnvote acts: it marks an opinion as submitted and
 * raises the stored opinion count by one.
 */
final class PollsActivity$10 implements PollsAdapter.VoteListener {
	final PollsActivity activity;

	PollsActivity$10(PollsActivity pollsActivity) {
        this.activity = pollsActivity;
    }

	@Override
	public void onVote(Long pollID) {
	}

	@Override
	public void onUnvote(Long unvoteCallCount) {
        this.activity.opinionSubmitted = true;
        Long count = Long.valueOf(AppPreferences.getPreferences().getLong(
                "KEY_OPINION_COUNT", 0) + 1);
        AppPreferences.editor.putLong("KEY_OPINION_COUNT",
                count);
        AppPreferences.editor.commit();
        // When the new count is in refreshIntervals (for example the 15th), refreshes matches and
        // fetches page 1 of users by percentage match for the popup.
        if (PollsActivity.refreshIntervals.contains(count)) {
            ApiClient.getMainService().refreshMatches(
                    new PollsActivity$12(this.activity));
            ApiClient.getMainService().getMatchedUsers(MatchFilterType.percentageMatch,
                    new ArrayList<>(), 1,
                    new PollsActivity$13(this.activity));
        }
    }
}
